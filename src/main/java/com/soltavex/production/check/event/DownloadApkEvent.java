package com.soltavex.production.check.event;

/**
 * Posted on EventBus by DownloadService when the new app is downloaded; apkUrl is the path of the
 * saved file.
 */
public class DownloadApkEvent {
    private final String apkUrl;

    public DownloadApkEvent(String apkUrl) {
        this.apkUrl = apkUrl;
    }

    public String getApkUrl() {
        return apkUrl;
    }
}
