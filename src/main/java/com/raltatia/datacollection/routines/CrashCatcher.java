package com.raltatia.datacollection.routines;

import com.raltatia.datacollection.utils.PreferenceManager;

/**
 * Turns the SDK off when it crashes the app, so that it does not crash it again on the next
 * start. The crash itself still reaches the handler that was installed before.
 */
public class CrashCatcher {

    private static boolean installed;

    public static synchronized void init() {
        // Without this guard, a second init would wrap this handler around itself and check each
        // crash twice.
        if (installed) {
            return;
        }
        installed = true;
        // Kept so the crash still reaches the earlier handler, such as the platform's default.
        final Thread.UncaughtExceptionHandler previous =
                Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                // Any failure while disabling is swallowed, so the previous handler is always
                // reached.
                try {
                    if (isFromSdk(throwable)) {
                        PreferenceManager.setSdkEnabled(false);
                    }
                } catch (Exception ignored) {
                }
                // previous is null when no handler was set; the crash then ends here.
                if (previous != null) {
                    previous.uncaughtException(thread, throwable);
                }
            }
        });
    }

    private static boolean isFromSdk(Throwable throwable) {
        // Walks the whole cause chain, so a wrapped SDK exception also counts. Any frame under the
        // package prefix matches, even when app code called from the SDK threw.
        for (Throwable cause = throwable; cause != null; cause = cause.getCause()) {
            for (StackTraceElement element : cause.getStackTrace()) {
                if (element.getClassName().startsWith("com.raltatia.datacollection.")) {
                    return true;
                }
            }
        }
        return false;
    }
}
