// Stand-in for the metrica library's helper (not served): looks a system service up and applies a
// function to it; any failure (no service, no permission) gives null.
package com.yandex.metrica.impl.subscription;

import android.content.Context;
import android.os.Build;
import android.util.Log;

public final class SystemServiceHelper {

    public interface ServiceFunction<S, R> {
        R apply(S service) throws Throwable;
    }

    private SystemServiceHelper() {
    }

    @SuppressWarnings("unchecked")
    public static <S, R> R getSystemService(ServiceFunction<S, R> function, Context context, String serviceName,
                                            String whileDoing, String serviceType) {
        try {
            S service = (S) context.getSystemService(serviceName);
            if (service == null) {
                return null;
            }
            return function.apply(service);
        } catch (Throwable t) {
            Log.w("SystemServiceHelper", "Exception while " + whileDoing + " (" + serviceType + ")", t);
            return null;
        }
    }

    public static boolean isApiLevelAtLeast(int level) {
        return Build.VERSION.SDK_INT >= level;
    }
}
