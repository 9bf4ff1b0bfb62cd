/*
 * Wraps android.util.Log so that every call first checks LOGGING_ENABLED_FLAG. The Object
 * overloads build the tag from the caller's class. The String overloads pass the given tag through
 * unchanged.
 */
package com.orange.njumobile.utils;

public final class Log {
    private static final String LOG_PREFIX = "ID/";
    /**
     * Pass this from static methods, which have no this. Its tag becomes "ID/StaticContext".
     */
    public static final Object STATIC_CTX = new StaticContext();
    private static boolean LOGGING_ENABLED_FLAG;

    private Log() {

    }

    /**
     * For example, Log.d(this, msg) inside FileDownloader logs under the tag "ID/FileDownloader".
     */
    public static void d(Object context, String msg) {
        if (LOGGING_ENABLED_FLAG) {
            android.util.Log.d(Tag(context), msg);
        }
    }

    public static void d(Object context, String msg, Throwable tr) {
        if (LOGGING_ENABLED_FLAG) {
            android.util.Log.d(Tag(context), msg, tr);
        }
    }

    public static void i(Object context, String msg) {
        if (LOGGING_ENABLED_FLAG) {
            android.util.Log.i(Tag(context), msg);
        }
    }

    public static void i(Object context, String msg, Throwable tr) {
        if (LOGGING_ENABLED_FLAG) {
            android.util.Log.i(Tag(context), msg, tr);
        }
    }

    public static void w(Object context, String msg) {
        if (LOGGING_ENABLED_FLAG) {
            android.util.Log.w(Tag(context), msg);
        }
    }

    public static void w(Object context, String msg, Throwable tr) {
        if (LOGGING_ENABLED_FLAG) {
            android.util.Log.w(Tag(context), msg, tr);
        }
    }

    public static void e(Object context, String msg) {
        if (LOGGING_ENABLED_FLAG) {
            android.util.Log.e(Tag(context), msg);
        }
    }

    public static void e(Object context, String msg, Throwable tr) {
        if (LOGGING_ENABLED_FLAG) {
            android.util.Log.e(Tag(context), msg, tr);
        }
    }

    public static void v(Object context, String msg) {
        if (LOGGING_ENABLED_FLAG) {
            android.util.Log.v(Tag(context), msg);
        }
    }

    public static void v(Object context, String msg, Throwable tr) {
        if (LOGGING_ENABLED_FLAG) {
            android.util.Log.v(Tag(context), msg, tr);
        }
    }

    /**
     * A String first argument selects this overload rather than the Object one. Log.d("Net", msg)
     * logs under "Net", with no "ID/" prefix and not "ID/String".
     */
    public static void d(String tag, String msg) {
        if (LOGGING_ENABLED_FLAG) {
            android.util.Log.d(tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        if (LOGGING_ENABLED_FLAG) {
            android.util.Log.i(tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        if (LOGGING_ENABLED_FLAG) {
            android.util.Log.w(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (LOGGING_ENABLED_FLAG) {
            android.util.Log.e(tag, msg);
        }
    }

    public static void v(String tag, String msg) {
        if (LOGGING_ENABLED_FLAG) {
            android.util.Log.v(tag, msg);
        }
    }

    /**
     * A null context gives the tag "ID/null" rather than throwing.
     */
    private static String Tag(Object context) {
        if (context == null) {
            return LOG_PREFIX + "null";
        } else {
            return LOG_PREFIX + context.getClass().getSimpleName();
        }
    }

    /**
     * This class has no members; it exists only so that its simple class name supplies the tag for
     * STATIC_CTX.
     */
    private static class StaticContext {
    }
}
