package com.soltavex.production.check.event;

/**
 * Posted on EventBus by DownloadService when the new app is downloaded; apkPath is the path of the
 * saved file.
 */
public class DownloadApkEvent {
    private final String apkPath;

    public DownloadApkEvent(String apkPath) {
        this.apkPath = apkPath;
    }

    public String getApkPath() {
        return apkPath;
    }
}
