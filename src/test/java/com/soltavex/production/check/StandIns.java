package com.soltavex.production.check;

import java.lang.reflect.Field;

import standin.oss.OssStandIn;
import standin.server.ServerStandIn;

/** The server and OSS stand-ins that AppHost started, for tests that read or change their records. */
public final class StandIns {
    private StandIns() {
    }

    public static ServerStandIn server() {
        return (ServerStandIn) field("server");
    }

    public static OssStandIn oss() {
        return (OssStandIn) field("oss");
    }

    private static Object field(String name) {
        try {
            Field f = AppHost.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
