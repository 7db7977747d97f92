/*
 * Fixed resource-name constants for theme packages: full names in the form type/name, for
 * drawables or colors, three bare name prefixes, and arrays that group the names for iteration.
 * Every field in an interface is implicitly public static final, so constants declared without
 * public are exactly as visible as those declared with it.
 */
package net.elrivo.butterfly.launcher.themeservice;

/**
 * .thm 파일 안의 테마 구성 리소스 이름들과
 * 시스템테마에서 사용하는 리소스 이름들의 프리픽스
 *
 */
public interface ThemeElement {
	/**
	 * These prefixes have no type/ part, unlike the element names below, so they are not full
	 * resource entries on their own and only form names once text is appended.
	 */
	public static final String APPICON_PREFIX = "elrivo_appicon_";
	public static final String APPICON_BACK_PREFIX = "elrivo_appback_";
	public static final String SYSTEM_ICONBACK_PREFIX = "system_iconback_";

	// theme elements.
	final static String THEME_PACKAGE_IMG_WALLPAPER					    = "drawable/img_wallpaper";
	/**
	 * Preview images come in five variants; together with the wallpaper they lead the full
	 * drawable array below.
	 */
	final static String THEME_PACKAGE_IMG_PREVIEW					    = "drawable/theme_preview";
	final static String THEME_PACKAGE_IMG_PREVIEW_MENU				    = "drawable/theme_preview_menu";
	final static String THEME_PACKAGE_IMG_PREVIEW_THUMBNAIL			    = "drawable/theme_preview_thumbnail";
	final static String THEME_PACKAGE_IMG_PREVIEW_THUMBNAIL_WIDE	    = "drawable/theme_preview_thumbnail_wide";
	final static String THEME_PACKAGE_IMG_PREVIEW_WORKSPACE			    = "drawable/theme_preview_workspace";
	final static String THEME_PACKAGE_DRAWABLE_MAINMENU_BG			    = "drawable/mainmenu_bg";
	/**
	 * These two names are explicitly public, which changes nothing inside an interface; they are
	 * also listed in the full drawable array like the rest.
	 */
	public final static String THEME_PACKAGE_DRAWABLE_SHORTCUT_MAINMENU_BG		= "drawable/shortcut_mainmenu_bg";
	public final static String THEME_PACKAGE_DRAWABLE_SHORTCUT_WORKSPACE_BG		= "drawable/shortcut_workspace_bg";
	/**
	 * Named after the menu's switch-applications icon; it has a single image with no pressed
	 * variant.
	 */
	final static String THEME_PACKAGE_DRAWABLE_MENU_SWITCH_APPLICATIONS_ICON = "drawable/menu_switch_applications_icon";

	/**
	 * Page indicator images form a focus, normal and more triple for the workspace and a second
	 * triple for the main menu, six names in all.
	 */
	final static String THEME_PACKAGE_DRAWABLE_PAGEINDICATOR_FOCUS_WORKSPACE	= "drawable/pageindicator_focus_workspace";
	final static String THEME_PACKAGE_DRAWABLE_PAGEINDICATOR_NORMAL_WORKSPACE	= "drawable/pageindicator_normal_workspace";
	final static String THEME_PACKAGE_DRAWABLE_PAGEINDICATOR_MORE_WORKSPACE		= "drawable/pageindicator_more_workspace";
	final static String THEME_PACKAGE_DRAWABLE_PAGEINDICATOR_FOCUS_MAINMENU		= "drawable/pageindicator_focus_mainmenu";
	final static String THEME_PACKAGE_DRAWABLE_PAGEINDICATOR_NORMAL_MAINMENU	= "drawable/pageindicator_normal_mainmenu";
	final static String THEME_PACKAGE_DRAWABLE_PAGEINDICATOR_MORE_MAINMENU		= "drawable/pageindicator_more_mainmenu";

	/**
	 * The dock bar has four single images with no state variants.
	 */
	final static String THEME_PACKAGE_DRAWABLE_DOCKBAR_APPS_BG				= "drawable/dockbar_apps_bg";
	final static String THEME_PACKAGE_DRAWABLE_DOCKBAR_MENU					= "drawable/dockbar_menu";
	final static String THEME_PACKAGE_DRAWABLE_DOCKBAR_EMPTY				= "drawable/dockbar_empty";
	final static String THEME_PACKAGE_DRAWABLE_DOCKBAR_SEPARATOR			= "drawable/dockbar_separator";

	/**
	 * Each all-apps button has a normal and a pressed image, which gives three pairs.
	 */
	final static String THEME_PACKAGE_DRAWABLE_ALLAPPS_HOME_NORMAL			= "drawable/allapps_home_normal";
	final static String THEME_PACKAGE_DRAWABLE_ALLAPPS_HOME_PRESSED			= "drawable/allapps_home_pressed";
	final static String THEME_PACKAGE_DRAWABLE_ALLAPPS_RUNNING_NORMAL		= "drawable/allapps_running_normal";
	final static String THEME_PACKAGE_DRAWABLE_ALLAPPS_RUNNING_PRESSED		= "drawable/allapps_running_pressed";
	final static String THEME_PACKAGE_DRAWABLE_ALLAPPS_ALL_NORMAL			= "drawable/allapps_all_normal";
	final static String THEME_PACKAGE_DRAWABLE_ALLAPPS_ALL_PRESSED			= "drawable/allapps_all_pressed";

	/**
	 * The folder title has normal and pressed states, while the body and the icon background are
	 * single images.
	 */
	final static String THEME_PACKAGE_DRAWABLE_FOLDER_TITLE_NORMAL = "drawable/folder_title_normal";
	final static String THEME_PACKAGE_DRAWABLE_FOLDER_TITLE_PRESSED = "drawable/folder_title_pressed";
	final static String THEME_PACKAGE_DRAWABLE_FOLDER_BODY = "drawable/folder_body";
	final static String THEME_PACKAGE_DRAWABLE_FOLDER_ICON_BG = "drawable/folder_icon_bg";

	/**
	 * The three numbered shortcut icons are left out of the full drawable array and kept in their
	 * own array at the end.
	 */
	final static String THEME_PACKAGE_DRAWABLE_SHORTCUT_ICON_1 = "drawable/shortcut_icon_1";
	final static String THEME_PACKAGE_DRAWABLE_SHORTCUT_ICON_2 = "drawable/shortcut_icon_2";
	final static String THEME_PACKAGE_DRAWABLE_SHORTCUT_ICON_3 = "drawable/shortcut_icon_3";


	/**
	 * Holds all 30 drawable names except the numbered shortcut icons, in declaration order. A new
	 * drawable constant is not picked up by code that iterates this array unless it is also added
	 * here.
	 */
	public static final String[] ALL_THEME_PACKAGE_DRAWABLE_NAMES = {
		THEME_PACKAGE_IMG_WALLPAPER,
		THEME_PACKAGE_IMG_PREVIEW,
		THEME_PACKAGE_IMG_PREVIEW_MENU,
		THEME_PACKAGE_IMG_PREVIEW_THUMBNAIL,
		THEME_PACKAGE_IMG_PREVIEW_THUMBNAIL_WIDE,
		THEME_PACKAGE_IMG_PREVIEW_WORKSPACE,
		THEME_PACKAGE_DRAWABLE_MAINMENU_BG,
		THEME_PACKAGE_DRAWABLE_SHORTCUT_MAINMENU_BG,
		THEME_PACKAGE_DRAWABLE_SHORTCUT_WORKSPACE_BG,
		THEME_PACKAGE_DRAWABLE_MENU_SWITCH_APPLICATIONS_ICON,
		THEME_PACKAGE_DRAWABLE_PAGEINDICATOR_FOCUS_WORKSPACE,
		THEME_PACKAGE_DRAWABLE_PAGEINDICATOR_NORMAL_WORKSPACE,
		THEME_PACKAGE_DRAWABLE_PAGEINDICATOR_MORE_WORKSPACE,
		THEME_PACKAGE_DRAWABLE_PAGEINDICATOR_FOCUS_MAINMENU,
		THEME_PACKAGE_DRAWABLE_PAGEINDICATOR_NORMAL_MAINMENU,
		THEME_PACKAGE_DRAWABLE_PAGEINDICATOR_MORE_MAINMENU,
		THEME_PACKAGE_DRAWABLE_DOCKBAR_APPS_BG,
		THEME_PACKAGE_DRAWABLE_DOCKBAR_MENU,
		THEME_PACKAGE_DRAWABLE_DOCKBAR_EMPTY,
		THEME_PACKAGE_DRAWABLE_DOCKBAR_SEPARATOR,
		THEME_PACKAGE_DRAWABLE_ALLAPPS_HOME_NORMAL,
		THEME_PACKAGE_DRAWABLE_ALLAPPS_HOME_PRESSED,
		THEME_PACKAGE_DRAWABLE_ALLAPPS_RUNNING_NORMAL,
		THEME_PACKAGE_DRAWABLE_ALLAPPS_RUNNING_PRESSED,
		THEME_PACKAGE_DRAWABLE_ALLAPPS_ALL_NORMAL,
		THEME_PACKAGE_DRAWABLE_ALLAPPS_ALL_PRESSED,
		THEME_PACKAGE_DRAWABLE_FOLDER_TITLE_NORMAL,
		THEME_PACKAGE_DRAWABLE_FOLDER_TITLE_PRESSED,
		THEME_PACKAGE_DRAWABLE_FOLDER_BODY,
		THEME_PACKAGE_DRAWABLE_FOLDER_ICON_BG
	};


	/**
	 * Colors use the color/ type instead of drawable/ and are grouped in their own array.
	 */
	public static final String THEME_PACKAGE_COLOR_MAINMENU_ICON_TEXT_COLOR = "color/mainmenu_icon_text_color";
	public static final String THEME_PACKAGE_COLOR_MAINMENU_ICON_TEXT_SHADOW_COLOR = "color/mainmenu_icon_text_shadow_color";

	/**
	 * Holds both color names, text color first and shadow color second.
	 */
	public static final String[] ALL_THEME_PACKAGE_COLOR_NAMES = {
		THEME_PACKAGE_COLOR_MAINMENU_ICON_TEXT_COLOR,
		THEME_PACKAGE_COLOR_MAINMENU_ICON_TEXT_SHADOW_COLOR
	};

	/**
	 * Ordered so that index 0 is shortcut_icon_1 and index 2 is shortcut_icon_3; the trailing
	 * comma is legal and adds no element.
	 */
	public static final String[] ALL_THEME_PACKAGE_DRAWABLE_SHORTCUT_ICONS = {
		THEME_PACKAGE_DRAWABLE_SHORTCUT_ICON_1,
		THEME_PACKAGE_DRAWABLE_SHORTCUT_ICON_2,
		THEME_PACKAGE_DRAWABLE_SHORTCUT_ICON_3,
	};

}
