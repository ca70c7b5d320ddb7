package com.soltavex.production.check.bean;

/**
 * A newer version of the app (or of the QR file) offered by the server.
 */
public class VersionBean {

    private String url;
    private String content;
    private int required;
    private int versionCode;

    public String getUrl() {
        return url;
    }

    public String getContent() {
        return content;
    }

    public int getRequired() {
        return required;
    }

    public int getVersionCode() {
        return versionCode;
    }
}
