/*
 * Stand-in for the passport sign-in SDK's session (com.baidu.sapi2), which cannot be had: the
 * signed-in account's BDUSS and user name.
 */
package com.baidu.sapi2;

public class SapiAccount
{
    public String bduss;
    public String username;
}
