/*
 * Holds constant strings for preference names: one preferences file and the setting keys stored
 * under it. The class has no state or behaviour of its own.
 */
package net.elrivo.butterfly.launcher;

public class Spare {

	/**
	 * Name of the preferences file; the other constants are keys within it.
	 */
	final static String LAUNCHER_SPARE_PREFERENCES = "launcher_spare";

	final static String WORKSPACE_PAGE_TOUCHED_OVERSCROLL_STYLE_PREF = "workspace_page_touched_overscroll";

	final static String ITEM_DRAG_EFFECT = "item_drag_effects";
	final static String FOLDER_ANIMATION_STYLE_PREF = "folder_animations";
	final static String MENUEDIT_ANIMATIONS_PREF = "menuedit_animations";

	final static String MENU_DRAW_ICON_BACKGROUND_PREF = "menu_draw_icon_background";
	final static String DRAG_REGION_MASK_PREF = "drag_region_mask";
	final static String BUBBLE_TEXT_USE_PREF  = "bubble_text_use";

	final static String USE_PRESSED_EFFECT_PREF  = "use_pressed_effect";
	final static String ICON_PRESSED_EFFECT_PREF  = "icon_pressed_effect";

	/**
	 * Whether menu edit animations run is set separately for alphabetical sort and for user sort.
	 */
	final static String MENUEDIT_ANIMATION_ENABLED_IN_ALPHABETSORT_PREF = "menuedit_animation_enabled_alphabetsort";
	final static String MENUEDIT_ANIMATION_ENABLED_IN_USERSORT_PREF = "menuedit_animation_enabled_usersort";

	final static String OVERBOUNDS_QUICKSETTINGZONE_ENABLED_PREF = "overbounds_quicksettingzone_enable_pref";

}
