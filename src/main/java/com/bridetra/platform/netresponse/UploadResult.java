package com.bridetra.platform.netresponse;

/**
 * The reply to a picture upload.
 */
public class UploadResult extends BaseResult {
}
