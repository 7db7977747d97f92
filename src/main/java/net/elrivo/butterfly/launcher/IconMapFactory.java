/*
 * Holds a fixed lookup table that pairs an app's package name, and for some entries one activity
 * class name inside it, with the id of a drawable from this app's own resources. The table is
 * built once, as a static array, when the class is initialised, and is handed out unchanged
 * through a single static getter. No matching logic lives here, so whoever reads the table decides
 * how package and class names are compared against each entry. Many different packages point at
 * the same drawable id, so one replacement icon is shared across several equivalent apps; for
 * example com.lge.clock, com.android.alarmclock, com.android.deskclock,
 * com.google.android.deskclock and com.sec.android.app.clockpackage all map to the same
 * clockpackage drawable.
 */
package net.elrivo.butterfly.launcher;

/**
 * Has only static members and declares no constructor, so instances hold no state of their own and
 * everything is reached through the class itself.
 */
public class IconMapFactory {

    /**
     * Each entry is a package name, a class name or null, and a drawable resource id; null fills
     * the class slot where an entry names only a package. Several entries share a package and
     * differ only by class, e.g. nine entries for com.android.contacts and four for
     * com.google.android.apps.maps, while com.android.camera appears once with the class
     * CameraEntry and again, further down, with null. The array keeps the order written here, so a
     * caller scanning from index 0 meets the class-specific camera entry before the package-only
     * one.
     */
    final static IconMap[] sIconMap = {

        // Basics
        new IconMap("com.android.browser",  null,                         R.drawable.elrivo_appicon_com_android_browser_browseractivity),
        new IconMap("com.google.android.calendar", null,                  R.drawable.elrivo_appicon_com_android_calendar_launchactivity),
        new IconMap("com.android.contacts", 
                    "com.android.contacts.DialtactsContactsEntryActivity",R.drawable.elrivo_appicon_com_android_contacts_dialtactscontactsentryactivity),
        new IconMap("com.android.contacts",  
                    "com.android.contacts.DialtactsActivity",             R.drawable.elrivo_appicon_com_sec_android_app_dialertab_dialertabactivity),
        new IconMap("com.android.contacts", 
                    "com.android.contacts.activities.PeopleActivity",     R.drawable.elrivo_appicon_com_android_contacts_dialtactscontactsentryactivity),
        new IconMap("com.android.contacts",  
                    "com.android.contacts.activities.DialtactsActivity",  R.drawable.elrivo_appicon_com_sec_android_app_dialertab_dialertabactivity),
        new IconMap("com.google.android.music",  null,                     R.drawable.elrivo_appicon_com_android_music),
        new IconMap("com.android.settings",  null,                        R.drawable.elrivo_appicon_com_android_settings_settings),
        new IconMap("com.android.vending", null,                          R.drawable.elrivo_appicon_com_android_vending_assetbrowseractivity),
        new IconMap("com.google.android.gallery3d",   null,               R.drawable.elrivo_appicon_com_cooliris_media_gallery),
        new IconMap("com.google.android.apps.genie",   null,              R.drawable.elrivo_appicon_com_google_android_apps_genie_geniewidget_activities_newsactivity),
        
        // Google
        new IconMap("com.google.android.gm",  null,                       R.drawable.elrivo_appicon_com_google_android_gm_conversationlistactivitygmail),
        new IconMap("com.google.android.email", null,                     R.drawable.elrivo_appicon_com_android_email_activity_welcome),
        new IconMap("com.google.android.googlequicksearchbox",  null,     R.drawable.elrivo_appicon_com_google_android_googlequicksearchbox_searchactivity),
        new IconMap("com.google.android.apps.maps",
                    "com.google.android.maps.driveabout.app.DestinationActivity",
                                                                          R.drawable.elrivo_appicon_com_google_android_maps_driveabout_app_destinationactivity),
        new IconMap("com.google.android.apps.maps",
                    "com.google.android.maps.MapsActivity",               R.drawable.elrivo_appicon_com_google_android_maps_mapsactivity),
        new IconMap("com.google.android.apps.maps",   
                    "com.google.android.maps.LatitudeActivity",           R.drawable.elrivo_appicon_com_google_android_maps_latitudeactivity),
        new IconMap("com.google.android.apps.maps",  
                    "com.google.android.maps.PlacesActivity",             R.drawable.elrivo_appicon_com_google_android_maps_placesactivity),
        new IconMap("com.google.android.talk",   null,                    R.drawable.elrivo_appicon_com_google_android_talk_signinginactivity),
        new IconMap("com.google.android.voicesearch",  null,              R.drawable.elrivo_appicon_com_google_android_voicesearch_recognitionactivity),
        new IconMap("com.google.android.youtube",   null,                 R.drawable.elrivo_appicon_com_google_android_youtube_homeactivity),
        new IconMap("com.google.android.camera",  null,                   R.drawable.elrivo_appicon_com_sec_android_app_camera_camera),
        new IconMap("com.android.calculator2", null,                      R.drawable.elrivo_appicon_com_sec_android_app_calculator_calculator),
        new IconMap("com.google.android.deskclock",  null,                R.drawable.elrivo_appicon_com_sec_android_app_clockpackage_clockpackage),
       
        // S.S.K
        new IconMap("com.android.contacts",  
                    "com.sec.android.app.contacts.PhoneBookTopMenuActivity", 
                                                                          R.drawable.elrivo_appicon_com_sec_android_app_contacts_phonebooktopmenuactivity),
        new IconMap("com.sec.android.app.dialertab", 
                    "com.sec.android.app.dialertab.DialerTabActivity",    R.drawable.elrivo_appicon_com_sec_android_app_dialertab_dialertabactivity),
        new IconMap("com.android.contacts", 
                    "com.sec.android.app.contacts.DialerEntryActivity",   R.drawable.elrivo_appicon_com_sec_android_app_dialertab_dialertabactivity),
        new IconMap("com.android.contacts", 
                    "com.sec.android.app.contacts.ContactsEntryActivity", R.drawable.elrivo_appicon_com_sec_android_app_contacts_phonebooktopmenuactivity),
        new IconMap("com.android.contacts", 
                    "com.android.contacts.PhoneContactsActivity",         R.drawable.elrivo_appicon_com_sec_android_app_dialertab_dialertabactivity),
        new IconMap("com.android.contacts", 
                    "com.sec.android.app.contacts.PhoneBookSplitTopMenuActivity",         
                                                                          R.drawable.elrivo_appicon_com_sec_android_app_contacts_phonebooktopmenuactivity),
        new IconMap("kr.co.rightbrain.scalculator",  null,                R.drawable.elrivo_appicon_com_sec_android_app_calculator_calculator),

        // Pantech
        new IconMap("com.sec.android.app.dialertop",  
                    "com.sec.android.app.dialertop.TwelveKeyDialer",      R.drawable.elrivo_appicon_com_sec_android_app_dialertop_twelvekeydialer),

        new IconMap("com.android.htccontacts",  
        		    "com.android.htccontacts.ContactsTabActivity",        R.drawable.elrivo_appicon_com_android_contacts_dialtactscontactsentryactivity),

        new IconMap("com.android.htcdialer",   null,                      R.drawable.elrivo_appicon_com_sec_android_app_dialertab_dialertabactivity),

        // S.S.K
        new IconMap("com.sec.android.app.calculator",  null,              R.drawable.elrivo_appicon_com_sec_android_app_calculator_calculator),
        new IconMap("com.sec.android.app.camera",  null,                 R.drawable.elrivo_appicon_com_sec_android_app_camera_camera),
        new IconMap("com.sec.android.app.clockpackage",   null,          R.drawable.elrivo_appicon_com_sec_android_app_clockpackage_clockpackage),
        new IconMap("com.sec.android.app.dmb",  null,                    R.drawable.elrivo_appicon_com_sec_android_app_dmb),
        new IconMap("com.sec.android.app.music",   null,                 R.drawable.elrivo_appicon_com_sec_android_app_music),
        new IconMap("com.sec.mms",   null,                               R.drawable.elrivo_appicon_com_sec_mms_mms),
        new IconMap("com.android.mms",  null,                            R.drawable.elrivo_appicon_com_sec_mms_mms),
        new IconMap("com.sec.android.mms.kor",  null,                    R.drawable.elrivo_appicon_com_sec_mms_mms),

        // Galaxy
        new IconMap("com.cooliris.media",  null,                          R.drawable.elrivo_appicon_com_cooliris_media_gallery),
        new IconMap("com.sec.android.gallery3d",  null,                   R.drawable.elrivo_appicon_com_cooliris_media_gallery),

        // HTC
        new IconMap("com.htc.music",  null,                              R.drawable.elrivo_appicon_com_android_music),
        new IconMap("com.htc.android.mail",  null,                        R.drawable.elrivo_appicon_com_android_email_activity_welcome),
        new IconMap("com.htc.calendar",  null,                            R.drawable.elrivo_appicon_com_android_calendar_launchactivity),
        new IconMap("com.android.camera", "com.android.camera.CameraEntry",R.drawable.elrivo_appicon_com_sec_android_app_camera_camera),
        new IconMap("com.htc.album",  null,                              R.drawable.elrivo_appicon_com_cooliris_media_gallery),
        new IconMap("com.android.camera", null,                          R.drawable.elrivo_appicon_com_sec_android_app_camera_camera),
        new IconMap("com.lge.camera",  null,                             R.drawable.elrivo_appicon_com_sec_android_app_camera_camera),
        new IconMap("com.android.calendar",   null,                      R.drawable.elrivo_appicon_com_android_calendar_launchactivity),
        new IconMap("com.android.email",   null,                         R.drawable.elrivo_appicon_com_android_email_activity_welcome),
        new IconMap("com.android.deskclock",  null,                      R.drawable.elrivo_appicon_com_sec_android_app_clockpackage_clockpackage),
        new IconMap("com.lge.clock",  null,                              R.drawable.elrivo_appicon_com_sec_android_app_clockpackage_clockpackage),
        new IconMap("com.android.music",  null,                          R.drawable.elrivo_appicon_com_android_music),
        new IconMap("com.lge.tdmb",  null,                               R.drawable.elrivo_appicon_com_sec_android_app_dmb),
        new IconMap("com.btb.ums",  null,                                 R.drawable.elrivo_appicon_com_sec_mms_mms),
        new IconMap("com.lge.message",  null,                             R.drawable.elrivo_appicon_com_sec_mms_mms),
        new IconMap("com.lge.email",  null,                               R.drawable.elrivo_appicon_com_android_email_activity_welcome),
        new IconMap("com.android.lgecamera",   null,                      R.drawable.elrivo_appicon_com_sec_android_app_camera_camera),
        new IconMap("com.lge.sizechangable.weather",   null,             R.drawable.elrivo_appicon_com_google_android_apps_genie_geniewidget_activities_newsactivity),

        // Pantech.
        new IconMap("com.pantech.app.camera",  null,                      R.drawable.elrivo_appicon_com_sec_android_app_camera_camera),
        new IconMap("com.pantech.app.mms.skt",  null,                     R.drawable.elrivo_appicon_com_sec_mms_mms),
        new IconMap("com.pantech.app.mms",  null,                         R.drawable.elrivo_appicon_com_sec_mms_mms),
        new IconMap("com.kt.mmsclient",   null,                           R.drawable.elrivo_appicon_com_sec_mms_mms),
        new IconMap("com.android.alarmclock",   null,                     R.drawable.elrivo_appicon_com_sec_android_app_clockpackage_clockpackage),
        new IconMap("com.pantech.app.tdmb_ef12.skt",  null,               R.drawable.elrivo_appicon_com_sec_android_app_dmb),
        new IconMap("com.pantech.app.tdmb",  null,                        R.drawable.elrivo_appicon_com_sec_android_app_dmb),
        new IconMap("com.pantech.app.skyengcalculator",   null,           R.drawable.elrivo_appicon_com_sec_android_app_calculator_calculator),
        new IconMap("com.pantech.app.skysettings",   null,                R.drawable.elrivo_appicon_com_android_settings_settings),
        new IconMap("com.pantech.app.music.lgu",   null,                  R.drawable.elrivo_appicon_com_android_music),        
        new IconMap("com.htc.album.allvideos",   null,                   R.drawable.elrivo_appicon_com_videoplayer),
        new IconMap("com.lge.media",   null,                             R.drawable.elrivo_appicon_com_videoplayer),
        new IconMap("com.lge.videoplayer",   null,                       R.drawable.elrivo_appicon_com_videoplayer),
        new IconMap("com.pantech.app.smartplayer",   null,               R.drawable.elrivo_appicon_com_videoplayer),
        new IconMap("com.pantech.app.skymovie.lgu",   null,              R.drawable.elrivo_appicon_com_videoplayer),
        new IconMap("com.sec.android.app.videoplayer",   null,           R.drawable.elrivo_appicon_com_videoplayer)
    };

    /**
     * Returns the static array itself rather than a copy, so every caller sees the same instance.
     * The IconMap elements cannot change because their fields are final, but the array slots can,
     * so assigning into the returned array alters the table for every later reader in the process.
     */
    public static IconMap[] getIconMap() {
        // No allocation or copying happens per call, and the length stays whatever the initializer
        // above produced.
        return sIconMap;
    }
}
