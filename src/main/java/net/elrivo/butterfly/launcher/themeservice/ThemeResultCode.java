/*
 * Integer outcome codes for theme apply, backup and open operations.
 */
package net.elrivo.butterfly.launcher.themeservice;

public interface ThemeResultCode {
    public static final int THEME_RESULT_APPLY_OK = 0;
    public static final int THEME_RESULT_APPLY_UNKNOWN_ERR = 1;
    public static final int THEME_RESULT_APPLY_INSUFFICIENT_INTERNAL_STORAGE_ERR = 2;
    public static final int THEME_RESULT_APPLY_BACKUP_FAIL_ERR = 3;
    public static final int THEME_RESULT_APPLY_MALFORMED_INTERNAL_FILE_ERR = 4;
    public static final int THEME_RESULT_APPLY_MALFORMED_EXTERNAL_FILE_ERR = 5;

    /**
     * Shares 0 with THEME_RESULT_APPLY_OK, so a bare 0 doesn't say which operation succeeded.
     */
    public static final int THEME_RESULT_BACKUP_OK = 0;

    public static final int THEME_RESULT_APPLY_OPEN_FAIL = 6;
}
