/*
 * Gates Android info-level logging per subsystem: each log method writes to logcat under its own
 * tag only when both its own flag and the master LIVEBACK_DEBUG flag are true. The flags are
 * constants, so which output appears is fixed at build time; as set, only logScheme messages are
 * written and every other method does nothing.
 */
package net.elrivo.butterfly.launcher.liveback.common;

import android.util.Log;

public class DebugInfo {
    /**
     * Master switch, checked by every log method alongside its own flag; setting it false silences
     * all of them whatever the per-subsystem flags say.
     */
    public final static boolean LIVEBACK_DEBUG 			= true;
    public final static boolean LIVEBACK_SCHEME_DEBUG      = true;
    public final static boolean LIVEBACK_UPDATER_DEBUG 	= false;
    public final static boolean LIVEBACK_COMPONENT_DEBUG   = false;
    public final static boolean LIVEBACK_ACTION_DEBUG      = false;
    public final static boolean LIVEBACK_FUNCTION_DEBUG    = false;
    public final static boolean LIVEBACK_OBJ_DEBUG         = false;
    public final static boolean LIVEBACK_COMMON_DEBUG		= false;

    /**
     * Each tag is paired with the like-named log method; LIVEBACK_COMMON_TAG belongs to the plain
     * log method.
     */
    public final static String LIVEBACK_COMMON_TAG 		= "Liveback";
    public final static String LIVEBACK_SCHEME_TAG 		= "LivebackScheme";
    public final static String LIVEBACK_UPDATER_TAG 	    = "LivebackUpdater";
    public final static String LIVEBACK_COMPONENT_TAG 	    = "LivebackComponent";
    public final static String LIVEBACK_ACTION_TAG 	    = "LivebackAction";
    public final static String LIVEBACK_FUNCTION_TAG 	    = "LivebackFunction";
    public final static String LIVEBACK_OBJ_TAG 	        = "LivebackObject";

    /**
     * Uses LIVEBACK_COMMON_DEBUG, which is false, so these messages are dropped unless that flag
     * is turned on.
     */
    public static void log(String msg) {
        if (LIVEBACK_COMMON_DEBUG && LIVEBACK_DEBUG) {
            Log.i(LIVEBACK_COMMON_TAG, msg);
        }
    }

    public static void logScheme(String msg) {
        if (LIVEBACK_SCHEME_DEBUG && LIVEBACK_DEBUG) {
            Log.i(LIVEBACK_SCHEME_TAG, msg);
        }
    }

    public static void logUpdater(String msg) {
        if (LIVEBACK_UPDATER_DEBUG && LIVEBACK_DEBUG) {
            Log.i(LIVEBACK_UPDATER_TAG, msg);
        }
    }

    public static void logComponent(String msg) {
        if (LIVEBACK_COMPONENT_DEBUG && LIVEBACK_DEBUG) {
            Log.i(LIVEBACK_COMPONENT_TAG, msg);
        }
    }

    public static void logAction(String msg) {
        if (LIVEBACK_ACTION_DEBUG && LIVEBACK_DEBUG) {
            Log.i(LIVEBACK_ACTION_TAG, msg);
        }
    }

    public static void logFunction(String msg) {
        if (LIVEBACK_FUNCTION_DEBUG && LIVEBACK_DEBUG) {
            Log.i(LIVEBACK_FUNCTION_TAG, msg);
        }
    }

    public static void logObject(String msg) {
        if (LIVEBACK_OBJ_DEBUG && LIVEBACK_DEBUG) {
            Log.i(LIVEBACK_OBJ_TAG, msg);
        }
    }
}
