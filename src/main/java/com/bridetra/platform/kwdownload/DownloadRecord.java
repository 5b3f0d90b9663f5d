/*
 * Holds one game download: the identity given to the constructor, which never changes, and the
 * progress fields that the download code sets as it runs. toJson and fromJson turn a record into a
 * JSON object and back. The download speed is left out of the JSON, so a restored record reports a
 * speed of 0 until it is set again.
 */
package com.bridetra.platform.kwdownload;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One game download. Status: 0 waiting, 1 downloading, 2 paused, 3 finished, 4 failed.
 */
public class DownloadRecord {
    private long mGameId;
    private String mPackageName;
    private String mGameName;
    private String mIconUrl;
    private String mDownloadUrl;
    private String mFileDestPath;
    private String mSignature;
    /**
     * Not set by the constructor, so a new record starts at 0, waiting.
     */
    private int mStatus;
    private long mFileLength;
    private long mDownloadedLength;
    private long mDownloadSpeed;
    /**
     * Not a constructor argument; stays 0 until setVersionCode is called.
     */
    private long mVersionCode;

    /** signature: the file's MD5 as the page gave it, or empty. */
    public DownloadRecord(long gameId, String packageName, String gameName, String iconUrl, String downloadUrl,
            String fileDestPath, String signature) {
        mGameId = gameId;
        mPackageName = packageName;
        mGameName = gameName;
        mIconUrl = iconUrl;
        mDownloadUrl = downloadUrl;
        mFileDestPath = fileDestPath;
        mSignature = signature;
    }

    public long getGameId() {
        return mGameId;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public String getGameName() {
        return mGameName;
    }

    /** null when unknown. */
    public String getIconUrl() {
        return mIconUrl;
    }

    public String getDownloadUrl() {
        return mDownloadUrl;
    }

    public String getFileDestPath() {
        return mFileDestPath;
    }

    public String getSignature() {
        return mSignature;
    }

    public int getStatus() {
        return mStatus;
    }

    public void setStatus(int status) {
        mStatus = status;
    }

    public long getFileLength() {
        return mFileLength;
    }

    public void setFileLength(long fileLength) {
        mFileLength = fileLength;
    }

    public long getDownloadedLength() {
        return mDownloadedLength;
    }

    public void setDownloadedLength(long downloadedLength) {
        mDownloadedLength = downloadedLength;
    }

    public long getDownloadSpeed() {
        return mDownloadSpeed;
    }

    public void setDownloadSpeed(long downloadSpeed) {
        mDownloadSpeed = downloadSpeed;
    }

    public long getVersionCode() {
        return mVersionCode;
    }

    public void setVersionCode(long versionCode) {
        mVersionCode = versionCode;
    }

    /** The record as the download service saves it. */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("gameId", mGameId);
        json.put("packageName", mPackageName);
        json.put("gameName", mGameName);
        // org.json drops a key whose value is null, so a null icon URL leaves no iconUrl key;
        // fromJson's isNull check, which is true for a missing key, turns that back into null.
        json.put("iconUrl", mIconUrl);
        json.put("downloadUrl", mDownloadUrl);
        json.put("fileDestPath", mFileDestPath);
        json.put("signature", mSignature);
        json.put("status", mStatus);
        json.put("fileLength", mFileLength);
        json.put("downloadedLength", mDownloadedLength);
        json.put("versionCode", mVersionCode);
        return json;
    }

    public static DownloadRecord fromJson(JSONObject json) {
        // Every key is read with opt calls, so a missing key gives 0 or an empty string instead of
        // an exception; a null package name, game name, URL, path or signature saved by toJson
        // therefore comes back as an empty string, and only the icon URL keeps null.
        DownloadRecord record = new DownloadRecord(json.optLong("gameId"), json.optString("packageName"),
                json.optString("gameName"), json.isNull("iconUrl") ? null : json.optString("iconUrl"),
                json.optString("downloadUrl"), json.optString("fileDestPath"), json.optString("signature"));
        record.mStatus = json.optInt("status");
        record.mFileLength = json.optLong("fileLength");
        record.mDownloadedLength = json.optLong("downloadedLength");
        record.mVersionCode = json.optLong("versionCode");
        return record;
    }
}
