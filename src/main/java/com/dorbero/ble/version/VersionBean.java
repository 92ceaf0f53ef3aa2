package com.dorbero.ble.version;

/**
 * The version server's answer, read and written by Gson under the JSON field names.
 */
public class VersionBean {
    private String version;
    private int force;
    private String download_url;
    private int checksum;

    public String getVersion() {
        return version;
    }

    public int getForce() {
        return force;
    }

    public String getDownloadUrl() {
        return download_url;
    }

    public int getChecksum() {
        return checksum;
    }
}
