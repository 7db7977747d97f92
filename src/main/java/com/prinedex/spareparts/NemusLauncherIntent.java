package com.prinedex.spareparts;

/**
 * Holds intent action names for the launcher preference broadcast.
 */
public class NemusLauncherIntent {
    /**
     * Broadcast intent action for notifying preference change.
     */
    public static final String ACTION_PREFERENCE_CHANGED = "com.prinedex.intent.action.PREFERENCE_CHANGED";
}
