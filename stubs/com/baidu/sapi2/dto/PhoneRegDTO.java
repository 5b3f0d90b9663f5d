/*
 * Stand-in for the passport sign-in SDK's phone registration request (com.baidu.sapi2), which
 * cannot be had.
 */
package com.baidu.sapi2.dto;

public class PhoneRegDTO
{
    /** Register without a password (the phone and its codes log in). */
    public boolean noPwd;
    public String phoneNumber;
    public String regCode;
}
