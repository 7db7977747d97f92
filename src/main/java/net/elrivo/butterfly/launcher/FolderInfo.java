package net.elrivo.butterfly.launcher;

/**
 * Represents a folder containing shortcuts or apps.
 */
class FolderInfo extends ItemInfo {

    /**
     * Whether this folder has been opened
     */
    boolean opened;

    /**
     * Kept as CharSequence, so styled text is accepted, not only String.
     */
    CharSequence title;
}
