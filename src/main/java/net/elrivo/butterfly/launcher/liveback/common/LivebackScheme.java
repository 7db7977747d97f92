/*
 * Defines the fixed vocabulary of a liveback scheme: the element names, the attribute names, lists
 * of accepted attribute values, bit masks for text alignment, and the error texts used to report a
 * bad scheme. Every member is static, so the class holds no state and no call order applies. The
 * schemeFail overloads let boolean checks report a failure and return false in one statement.
 * Nesting in the layout is visual only: Java sees every constant as a flat member of
 * LivebackScheme. Many constants share one string, such as "name", "src" or "type", so context
 * decides which meaning a string has.
 */
package net.elrivo.butterfly.launcher.liveback.common;

import android.util.Log;

/**
 * Has no declared constructor and no instance members, so creating an instance gives nothing that
 * the static members do not already give. The string constants are compile-time constants, so Java
 * copies their values into any class that uses them; changing a value takes effect in those
 * classes only after they are recompiled too.
 */
public class LivebackScheme {
    
    /**
     * Relative path ending in a slash, so a file name can be appended directly:
     * "metainfo/liveback/" + "scheme.xml" gives "metainfo/liveback/scheme.xml".
     */
    public static final String LIVEBACK_PATH                                    = "metainfo/liveback/";  
    
     /**
      * Error category texts meant as the errorMsg argument of schemeFail(String, String), where
      * each is joined to a detail with " : ". For example, SCHEME_FAIL_UNKNOWN_ELEMENT with "foo"
      * logs "unknown element : foo".
      */
     public static final String SCHEME_FAIL_UNKNOWN                             = "unknown error";
     public static final String SCHEME_FAIL_RESOURCE_NOT_FOUND                  = "resource not found";
     public static final String SCHEME_FAIL_INVALID_SCHEME                      = "invalid scheme";
     public static final String SCHEME_FAIL_UNKNOWN_ELEMENT                     = "unknown element";
     public static final String SCHEME_FAIL_UNKNOWN_ATTRIBUTE                   = "unknown attribute";
     public static final String SCHEME_FAIL_UNKNOWN_ATTRIBUTE_VALUE             = "unknown attribute value";
     public static final String SCHEME_FAIL_INVALID_ATTRIBUTE_VALUE             = "invalid attribute value";
     public static final String SCHEME_FAIL_INCORRECT_ATTRIBUTE_COUNT           = "incorrect attribute count";
     public static final String SCHEME_FAIL_SYNTAX_ERROR                        = "function or condition syntax error";
    
    /**
     * Prints the current thread's stack trace to standard error and returns false; nothing reaches
     * the Android log. A check can end with "return schemeFail();" so the trace shows which check
     * rejected the scheme.
     */
    public static boolean schemeFail()
    {
        Thread.dumpStack();
        return false;
    }
    
    /**
     * Same as the no-argument form, and also writes msg at error level under the tag
     * "LivebackScheme". It always returns false, so the message is the only thing that tells one
     * failure from another.
     */
    public static boolean schemeFail(String msg)
    {
        Thread.dumpStack();
        Log.e("LivebackScheme", msg);
        return false;
    }
    
    public static boolean schemeFail(String msg, int line)
    {
        Thread.dumpStack();
        Log.e("LivebackScheme", msg + " : line " + line);
        return false;
    }
    
    /**
     * Joins a category and a detail with " : ", so (SCHEME_FAIL_UNKNOWN_ATTRIBUTE, "colour") logs
     * "unknown attribute : colour". The stack trace is printed before the log line, and false is
     * returned as in the other overloads.
     */
    public static boolean schemeFail(String errorMsg, String msg)
    {
        Thread.dumpStack();
        Log.e("LivebackScheme", errorMsg + " : " + msg);
        return false;
    }

    /**
     * Name of the liveback element. The indented constants below it are visually grouped under it,
     * but Java gives them no nesting; each is a separate field of this class.
     */
    public static final String ELEMENT_LIVEBACK                                 = "liveback";
        /**
         * An int among string names, so it is a number to compare against, not a string to match
         * in scheme text.
         */
        public static final int     PROPERTY_LIVEBACK_COUNT                     = 1;
        public static final String  PROPERTY_LIVEBACK_TYPE                      = "type";
            public static final String PROPERTY_LIVEBACK_TYPE_VALUE_PAGE        = "page";
            public static final String PROPERTY_LIVEBACK_TYPE_VALUE_COMPLEX     = "complex";
            public static final String PROPERTY_LIVEBACK_TYPE_VALUE_OBJECT      = "object";
            public static final String PROPERTY_LIVEBACK_TYPE_VALUE_VIDEO       = "video";
            /**
             * Accepted values of the liveback type attribute, in the same order as the four
             * constants above, so index 0 is "page" and index 3 is "video". The final keyword
             * fixes only the array reference; its elements can still be overwritten, and every
             * reader shares this one array.
             */
            public static final String PROPERTY_LIVEBACK_TYPE_VALUE[] = {   PROPERTY_LIVEBACK_TYPE_VALUE_PAGE,
                                                                            PROPERTY_LIVEBACK_TYPE_VALUE_COMPLEX, 
                                                                            PROPERTY_LIVEBACK_TYPE_VALUE_OBJECT, 
                                                                            PROPERTY_LIVEBACK_TYPE_VALUE_VIDEO };
            
        /**
         * Wallpaper element with a single listed attribute, src, whose string equals
         * STRING_COMMON_SRC.
         */
        public static final String ELEMENT_WALLPAPER                            = "wallpaper";
            public static final int     PROPERTY_WALLPAPER_COUNT                = 1;
            public static final String  PROPERTY_WALLPAPER_SRC                  = "src";
    
        /**
         * The attribute string is "use24hourFormat", mixing lower case and capitals; a
         * case-sensitive String comparison must match it exactly.
         */
        public static final String ELEMENT_TEXTCLOCK                            = "textClock";
            public static final String  PROPERTY_TEXTCLOCK_USE24HOURFORMAT      = "use24hourFormat";
        
        public static final String ELEMENT_ANALOGCLOCK                          = "analogClock";
        
        public static final String ELEMENT_DIGITALCLOCK                         = "digitalClock";
        
        public static final String ELEMENT_TEXTDATE                             = "textDate"; 
            
        public static final String ELEMENT_TEXTBATTERY                          = "textBattery";
        
        public static final String ELEMENT_BATTERY                              = "battery";
        
        public static final String ELEMENT_BATTERY_TEXT                         = "batteryText";
            
        /**
         * Generic trigger element. Its attributes, such as type, interval, enable and name, are
         * declared further down under the PROPERTY_TRIGGER names.
         */
        public static final String ELEMENT_TRIGGER                              = "trigger";
            
        public static final String ELEMENT_DATE                                 = "date";     
        
        //LiveBack Transition
        public static final String ELEMENT_TRANSITION                           = "transition";
            /**
             * A number rather than an attribute name, as with the other COUNT fields.
             */
            public static final int     PROPERTY_TRANSITION_COUNT               = 2;
            /**
             * Same string as PROPERTY_LIVEBACK_TYPE, PROPERTY_SYSTEM_TRIGGER_TYPE,
             * PROPERTY_TRIGGER_TYPE and PROPERTY_OBJECT_TYPE, so "type" alone does not say which
             * value list applies; the enclosing element does.
             */
            public static final String  PROPERTY_TRANSITION_TYPE                = "type"; 
            public static final String  PROPERTY_TRANSITION_TYPE_VALUE_SLIDE    = "slide";
            public static final String  PROPERTY_TRANSITION_TYPE_VALUE_DISSOLVE = "dissolve";
            public static final String  PROPERTY_TRANSITION_TYPE_VALUE_ROTATE   = "rotate";
            public static final String  PROPERTY_TRANSITION_TYPE_VALUE_WIPE     = "wipe";
            public static final String  PROPERTY_TRANSITION_TYPE_VALUE_SWING    = "swing";
            public static final String  PROPERTY_TRANSITION_TYPE_VALUE_ZOOM     = "zoom";
            public static final String  PROPERTY_TRANSITION_TYPE_VALUE_NONE     = "none";
            /**
             * Lists the seven transition values in declaration order, so index 0 is "slide" and
             * index 6 is "none". "rotate" here is the same string as the element name
             * ELEMENT_ACTIONITEM_ROTATE.
             */
            public static final String  PROPERTY_TRANSITION_TYPE_VALUE[] = { PROPERTY_TRANSITION_TYPE_VALUE_SLIDE,
                                                                             PROPERTY_TRANSITION_TYPE_VALUE_DISSOLVE,
                                                                             PROPERTY_TRANSITION_TYPE_VALUE_ROTATE,
                                                                             PROPERTY_TRANSITION_TYPE_VALUE_WIPE,
                                                                             PROPERTY_TRANSITION_TYPE_VALUE_SWING,
                                                                             PROPERTY_TRANSITION_TYPE_VALUE_ZOOM,
                                                                             PROPERTY_TRANSITION_TYPE_VALUE_NONE };

        
        
    
    /**
     * Attribute names shared by several elements. Each string is repeated by element-specific
     * constants below, such as PROPERTY_IMAGE_NAME or PROPERTY_COMPONENT_LEFT. Both spellings are
     * equal strings, so a check may use either, and a value changed in one place leaves the
     * duplicates as they are.
     */
    public static final String  STRING_COMMON_NAME                              = "name";
    public static final String  STRING_COMMON_LEFT                              = "left";
    public static final String  STRING_COMMON_TOP                               = "top";
    public static final String  STRING_COMMON_SRC                               = "src";
    public static final String STRING_COMMON_WIDTH                              = "width";
    public static final String STRING_COMMON_HEIGHT                             = "height";
    public static final String STRING_COMMON_STATE                              = "state";
    public static final String STRING_COMMON_ANGLE                              = "angle";
    public static final String STRING_COMMON_SCALE                              = "scale";
    public static final String STRING_COMMON_ALPHA                              = "alpha";
    public static final String STRING_COMMON_TEXT_FONT                          = "textFont";
    public static final String STRING_COMMON_TEXT_COLOR                         = "textColor";
    public static final String STRING_COMMON_TEXT_SIZE                          = "textSize";
    public static final String STRING_COMMON_TEXT_ALIGN                         = "textAlign";
    public static final String STRING_COMMON_TEXT_STYLE                         = "textStyle";
    
    //Image 
    public static final String ELEMENT_IMAGE                                    = "image";
        /**
         * The image attributes repeat the common strings one for one; image has no left or top
         * constant of its own here.
         */
        public static final String PROPERTY_IMAGE_NAME                          = "name";
        public static final String PROPERTY_IMAGE_SRC                           = "src";
        public static final String PROPERTY_IMAGE_STATE                         = "state";
        public static final String PROPERTY_IMAGE_ANGLE                         = "angle";
        public static final String PROPERTY_IMAGE_SCALE                         = "scale";
        public static final String PROPERTY_IMAGE_ALPHA                         = "alpha";
        
    /**
     * The element and its attribute are both "text", so a text element carries an attribute named
     * text.
     */
    public static final String      ELEMENT_TEXT                                = "text";
        public static final String  PROPERTY_TEXT_TEXT                          = "text";
       
    //Date
    public static final String      ELEMENT_DATE_TEXT                           = "dateText";
    
    public static final String      ELEMENT_WEEK_TEXT                           = "weekText";
        
    public static final String      ELEMENT_DATE_TRIGGER                        = "dateTrigger";
        /**
         * Equal to PROPERTY_TIME_TRIGGER_FROM and PROPERTY_TIME_TRIGGER_TO, so the date trigger
         * and the time trigger spell their bounds the same way.
         */
        public static final String  PROPERTY_DATE_TRIGGER_FROM                  = "from";
        public static final String  PROPERTY_DATE_TRIGGER_TO                    = "to";
        
            
    //Text Defines
    public static final String  PROPERTY_TEXT_FONT                              = "textFont";
    public static final String  PROPERTY_TEXT_COLOR                             = "textColor";
    public static final String  PROPERTY_TEXT_SIZE                              = "textSize";
    public static final String  PROPERTY_TEXT_STYLE                             = "textStyle";
    /**
     * Two text style words. PROPERTY_TEXT_STYLE_VALUE below repeats them as literals rather than
     * referring to these constants, so a change here has to be made there too.
     */
    public static final String  PROPERTY_TEXT_STYLE_VALUE_BOLD                  = "bold";
    public static final String  PROPERTY_TEXT_STYLE_VALUE_ITALIC                = "italic";
    public static final String  PROPERTY_TEXT_ALIGN                             = "textAlign";
    public static final String  PROPERTY_TEXT_ALIGN_VALUE_LEFT                  = "left";
    public static final String  PROPERTY_TEXT_ALIGN_VALUE_RIGHT                 = "right";
    public static final String  PROPERTY_TEXT_ALIGN_VALUE_HCENTER               = "hcenter";
    public static final String  PROPERTY_TEXT_ALIGN_VALUE_TOP                   = "top";
    public static final String  PROPERTY_TEXT_ALIGN_VALUE_BOTTOM                = "bottom";
    public static final String  PROPERTY_TEXT_ALIGN_VALUE_VCENTER               = "vcenter";
    /**
     * Accepted textStyle values, index 0 "bold" and index 1 "italic", written as literals that
     * match the two constants above.
     */
    public static final String[]    PROPERTY_TEXT_STYLE_VALUE                   = { "bold", "italic"};
    /**
     * Accepted textAlign values, in the same order as MASK_TEXT_ALIGN_VALUE, so the index of a
     * match in this array selects its mask: "hcenter" is index 2 and maps to 4, "top" is index 3
     * and maps to 16.
     */
    public static final String[]    PROPERTY_TEXT_ALIGN_VALUE                   = { "left", "right", "hcenter", "top", "bottom", "vcenter"};
    /**
     * Horizontal alignment bits use bits 0 to 2 (values 1, 2, 4), so one horizontal choice can be
     * isolated with a mask of 7. Combined with a vertical bit, left and top give 1 | 16 = 17.
     */
    public static final byte MASK_TEXT_ALIGN_LEFT                               = 1 << 0;
    public static final byte MASK_TEXT_ALIGN_RIGHT                              = 1 << 1;
    public static final byte MASK_TEXT_ALIGN_HCENTER                            = 1 << 2;    
    /**
     * Bit 3 is skipped, so the vertical bits 4 to 6 (values 16, 32, 64) sit in the upper half of
     * the byte and can be isolated with a mask of 112.
     */
    public static final byte MASK_TEXT_ALIGN_TOP                                = 1 << 4;  
    public static final byte MASK_TEXT_ALIGN_BOTTOM                             = 1 << 5;
    /**
     * Bit 6 is the highest bit that fits a byte as a positive value; 1 << 7 is 128, beyond the
     * byte maximum of 127, and would not compile here without a cast.
     */
    public static final byte MASK_TEXT_ALIGN_VCENTER                            = 1 << 6; 
    /**
     * Index for index parallel to PROPERTY_TEXT_ALIGN_VALUE; both arrays hold six entries, and
     * reordering one without the other pairs names with the wrong bits.
     */
    public static final byte[] MASK_TEXT_ALIGN_VALUE                            = { MASK_TEXT_ALIGN_LEFT, 
                                                                                            MASK_TEXT_ALIGN_RIGHT, 
                                                                                            MASK_TEXT_ALIGN_HCENTER, 
                                                                                            MASK_TEXT_ALIGN_TOP, 
                                                                                            MASK_TEXT_ALIGN_BOTTOM, 
                                                                                            MASK_TEXT_ALIGN_VCENTER};
    //Page 
    public static final String ELEMENT_PAGE                                     = "page";
        /**
         * Page attributes repeat the common name, src and state strings. "page" itself also equals
         * PROPERTY_LIVEBACK_TYPE_VALUE_PAGE and PROPERTY_BACKGROUND_PAGE.
         */
        public static final String PROPERTY_PAGE_NAME                           = "name";
        public static final String PROPERTY_PAGE_SRC                            = "src";
        public static final String PROPERTY_PAGE_STATE                          = "state"; 
        
    //Complex Object
    public static final String ELEMENT_INSTANCE                                 = "instance";
        /**
         * Instance attributes have no src, unlike simpleObject below; the position constants carry
         * the common "left" and "top" strings.
         */
        public static final String PROPERTY_INSTANCE_NAME                       = "name";
        public static final String PROPERTY_INSTANCE_SCALE                      = "scale";
        public static final String PROPERTY_INSTANCE_STATE                      = "state"; 
        public static final String PROPERTY_INSTANCE_POS_LEFT                   = "left";
        public static final String PROPERTY_INSTANCE_POS_TOP                    = "top";
        public static final String PROPERTY_INSTANCE_ANGLE                      = "angle"; 
        public static final String PROPERTY_INSTANCE_ALPHA                      = "alpha";
        
    public static final String ELEMENT_SIMPLE_OBJECT                            = "simpleObject";
        public static final String PROPERTY_SIMPLE_OBJECT_NAME                  = "name";   
        public static final String PROPERTY_SIMPLE_OBJECT_SRC                   = "src";
        public static final String PROPERTY_SIMPLE_OBJECT_STATE                 = "state";  
        public static final String PROPERTY_SIMPLE_OBJECT_POS_LEFT              = "left";
        public static final String PROPERTY_SIMPLE_OBJECT_POS_TOP               = "top";
        /**
         * The only attribute of simpleObject with no common equivalent. Its string is
         * "onCreation", with a capital C.
         */
        public static final String PROPERTY_SIMPLE_OBJECT_ONCREATION            = "onCreation";   
        public static final String PROPERTY_SIMPLE_OBJECT_SCALE                 = "scale";
        public static final String PROPERTY_SIMPLE_OBJECT_ANGLE                 = "angle";
        public static final String PROPERTY_SIMPLE_OBJECT_ALPHA                 = "alpha";
        
    /**
     * Video uses "x" and "y" for position rather than the "left" and "top" strings that the other
     * positioned elements use.
     */
    public static final String ELEMENT_VIDEO                                    = "video";
        public static final String PROPERTY_VIDEO_POSX                          = "x";
        public static final String PROPERTY_VIDEO_POSY                          = "y";
        public static final String PROPERTY_VIDEO_SRC                           = "src";
        public static final String PROPERTY_VIDEO_WIDTH                         = "width";
        public static final String PROPERTY_VIDEO_HEIGHT                        = "height";
        
    //Background
    public static final String ELEMENT_BACKGROUND                               = "background";
        public static final String PROPERTY_BACKGROUND_SRC                      = "src";
        /**
         * The background attribute "page" is the same string as the page element name and the page
         * liveback type.
         */
        public static final String PROPERTY_BACKGROUND_PAGE                     = "page";
        
    //Clock    
    public static final String ELEMENT_HOURARROW                                = "hourArrow";
        public static final String PROPERTY_HOURARROW_SRC                       = "src";
        
    public static final String ELEMENT_MINARROW                                 = "minArrow";
        public static final String PROPERTY_MINARROW_SRC                        = "src";
        
    /**
     * Clock part elements; hour has a src constant of its own, while minute, separator and amPm
     * have none declared here.
     */
    public static final String ELEMENT_HOUR                                     = "hour";
        public static final String PROPERTY_HOUR_SRC                            = "src";
        
    public static final String ELEMENT_MINUTE                                   = "minute";
        
    public static final String ELEMENT_SEPARATOR                                = "separator";
        
    /**
     * "amPm" with a capital P, and "amPmText" below, are distinct strings under case-sensitive
     * comparison.
     */
    public static final String ELEMENT_AMPM                                     = "amPm";
    
    public static final String ELEMENT_HOUR_TEXT                                = "hourText";
    
    public static final String ELEMENT_MINUTE_TEXT                              = "minuteText";
    
    public static final String ELEMENT_AMPM_TEXT                                = "amPmText";
        
    /**
     * Shadow attributes are plain names: "color" here differs from PROPERTY_COMPONENT_COLOR, whose
     * string is "borderColor".
     */
    public static final String ELEMENT_SHADOW                                   = "shadow";
        public static final String PROPERTY_SHADOW_COLOR                        = "color";
        public static final String PROPERTY_SHADOW_RADIUS                       = "radius";
        public static final String PROPERTY_SHADOW_DX                           = "dx";
        public static final String PROPERTY_SHADOW_DY                           = "dy";
        
    //ComponentDefine
    public static final String PROPERTY_COMPONENT_NAME                          = "name";
    public static final String PROPERTY_COMPONENT_SRC                           = "src";
    public static final String PROPERTY_COMPONENT_STATE                         = "state";
    public static final String PROPERTY_COMPONENT_LEFT                          = "left";
    public static final String PROPERTY_COMPONENT_TOP                           = "top";
    public static final String PROPERTY_COMPONENT_WIDTH                         = "width";
    public static final String PROPERTY_COMPONENT_HEIGHT                        = "height";
    public static final String PROPERTY_COMPONENT_ANGLE                         = "angle";
    public static final String PROPERTY_COMPONENT_SCALE                         = "scale";
    public static final String PROPERTY_COMPONENT_ALPHA                         = "alpha";
    /**
     * Its string is "borderColor", not "color", so this constant and PROPERTY_SHADOW_COLOR match
     * different attribute text.
     */
    public static final String PROPERTY_COMPONENT_COLOR                         = "borderColor";
    public static final String PROPERTY_COMPONENT_DEBUG                         = "debug";
    
        
    public static final String  ELEMENT_SYSTEM_TRIGGER                          = "systemTrigger";
        public static final String PROPERTY_SYSTEM_TRIGGER_TYPE                 = "type";
        public static final String PROPERTY_SYSTEM_TRIGGER_TYPE_VALUE_POWER_CONNECTED       = "powerConnected";
        public static final String PROPERTY_SYSTEM_TRIGGER_TYPE_VALUE_POWER_DISCONNECTED    = "powerDisconnected";
        public static final String PROPERTY_SYSTEM_TRIGGER_TYPE_VALUE_BADGE                 = "badge";
        public static final String PROPERTY_SYSTEM_TRIGGER_TYPE_VALUE_BATTERY               = "battery";
        public static final String PROPERTY_SYSTEM_TRIGGER_TYPE_VALUE_SCREEN_ON             = "screenOn";
        public static final String PROPERTY_SYSTEM_TRIGGER_TYPE_VALUE_SCREEN_OFF            = "screenOff";
        /**
         * Six system trigger types in declaration order, index 0 "powerConnected" to index 5
         * "screenOff". "battery" here is the same string as ELEMENT_BATTERY.
         */
        public static final String PROPERTY_SYSTEM_TRIGGER_TYPE_VALUE[] = { PROPERTY_SYSTEM_TRIGGER_TYPE_VALUE_POWER_CONNECTED,
                                                                            PROPERTY_SYSTEM_TRIGGER_TYPE_VALUE_POWER_DISCONNECTED,  
                                                                            PROPERTY_SYSTEM_TRIGGER_TYPE_VALUE_BADGE,  
                                                                            PROPERTY_SYSTEM_TRIGGER_TYPE_VALUE_BATTERY, 
                                                                            PROPERTY_SYSTEM_TRIGGER_TYPE_VALUE_SCREEN_ON, 
                                                                            PROPERTY_SYSTEM_TRIGGER_TYPE_VALUE_SCREEN_OFF };
        
    
    /**
     * Bounds of a time trigger; no element constant is tied to these other than
     * ELEMENT_TIME_TRIGGER further down.
     */
    public static final String PROPERTY_TIME_TRIGGER_FROM                   = "from";
    public static final String PROPERTY_TIME_TRIGGER_TO                     = "to";
    
    public static final String PROPERTY_TOUCH_TRIGGER_LEFT                  = "left";
    public static final String PROPERTY_TOUCH_TRIGGER_TOP                   = "top";
    public static final String PROPERTY_TOUCH_TRIGGER_WIDTH                 = "width";
    public static final String PROPERTY_TOUCH_TRIGGER_HEIGHT                = "height";
    
    /**
     * Trigger type attribute and its two accepted values, "time" and "flick".
     */
    public static final String  PROPERTY_TRIGGER_TYPE                       = "type";
    public static final String  PROPERTY_TRIGGER_TYPE_VALUE_TIME            = "time";
    public static final String  PROPERTY_TRIGGER_TYPE_VALUE_FLICK           = "flick";
    /**
     * Unlike the other value lists this field is not final, so any code can assign it a different
     * array, and readers see whichever array is assigned when they read it.
     */
    public static String[] PROPERTY_TRIGGER_TYPE_VALUE   = { PROPERTY_TRIGGER_TYPE_VALUE_TIME, PROPERTY_TRIGGER_TYPE_VALUE_FLICK };
    /**
     * Remaining generic trigger attributes; "name" here is the same string as every other name
     * constant.
     */
    public static final String PROPERTY_TRIGGER_INTERVAL                    = "interval";
    public static final String PROPERTY_TRIGGER_ENABLE                      = "enable";
    public static final String PROPERTY_TRIGGER_NAME                        = "name";
    
    
    //Focus Trigger
    public static final String ELEMENT_FOCUS_TRIGGER                        = "focusTrigger";
        /**
         * The focus attribute takes "set" or "unset", listed below in that order, at index 0 and
         * index 1.
         */
        public static final String PROPERTY_FOCUS_TRIGGER_FOCUS             = "focus";
        public static final String PROPERTY_FOCUS_TRIGGER_FOCUS_TYPE_VALUE_SET      = "set";
        public static final String PROPERTY_FOCUS_TRIGGER_FOCUS_TYPE_VALUE_UNSET    = "unset";
        public static final String  PROPERTY_FOCUS_TRIGGER_FOCUS_TYPE_VALUE[] =   {  PROPERTY_FOCUS_TRIGGER_FOCUS_TYPE_VALUE_SET,
                                                                                        PROPERTY_FOCUS_TRIGGER_FOCUS_TYPE_VALUE_UNSET };
        
    //State Trigger
    public static final String ELEMENT_STATE_TRIGGER                        = "stateTrigger";
        /**
         * The stateTrigger attribute string equals STRING_COMMON_STATE and
         * PROPERTY_COMPONENT_STATE.
         */
        public static final String PROPERTY_STATE_TRIGGER_STATE             = "state";
        
    //Touch Trigger
    public static final String ELEMENT_TOUCH_TRIGGER                        = "touchTrigger";
    
    /**
     * Three touch phase trigger elements beside the plain touchTrigger; the PROPERTY_TOUCH_TRIGGER
     * constants above give their area as left, top, width and height.
     */
    public static final String ELEMENT_TOUCH_DOWN_TRIGGER                   = "touchDownTrigger";
    
    public static final String ELEMENT_TOUCH_MOVE_TRIGGER                   = "touchMoveTrigger";
    
    public static final String ELEMENT_TOUCH_UP_TRIGGER                     = "touchUpTrigger"; 
    
    //Time Trigger
    public static final String ELEMENT_TIME_TRIGGER                         = "timeTrigger";
       
    /**
     * Attributes of the do element. "action" equals ELEMENT_ACTION, and "command" and "param"
     * equal the sendCommand and sound attribute strings, so the element in hand decides which
     * meaning applies.
     */
    public static final String ELEMENT_DO                                   = "do";
        public static final String PROPERTY_DO_TARGET                       = "target";
        public static final String PROPERTY_DO_IF                           = "if";
        public static final String PROPERTY_DO_PRE                          = "pre";
        public static final String PROPERTY_DO_INIT                         = "init";
        public static final String PROPERTY_DO_ACTION                       = "action";
        public static final String PROPERTY_DO_COMMAND                      = "command";
        public static final String PROPERTY_DO_PARAM                        = "param";
    
    public static final String ELEMENT_ACTION_SEQUENCE                      = "actionSequence";
    
    public static final String ELEMENT_ACTION                               = "action";
        public static final String PROPERTY_ACTION_NAME                     = "name";         
        
    /**
     * Create has name and position attributes; remove below has no attribute constants.
     */
    public static final String ELEMENT_ACTIONITEM_CREATE                    = "create";
        public static final String PROPERTY_ACTIONITEM_CREATE_NAME          = "name";
        public static final String PROPERTY_ACTIONITEM_CREATE_LEFT          = "left";
        public static final String PROPERTY_ACTIONITEM_CREATE_TOP           = "top";
        
    public static final String ELEMENT_ACTIONITEM_REMOVE                    = "remove";
    
    /**
     * Target state attribute "toState"; the change image, text and page items follow the same "to"
     * prefix pattern.
     */
    public static final String ELEMENT_ACTIONITEM_CHANGESTATE               = "changeState";
        public static final String PROPERTY_ACTIONITEM_CHANGESTATE_TOSTATE  = "toState"; 
        
    public static final String ELEMENT_ACTIONITEM_CHANGEIMAGE               = "changeImage";
        public static final String PROPERTY_ACTIONITEM_CHANGEIMAGE_TOIMAGE  = "toImage"; 
        public static final String PROPERTY_ACTIONITEM_CHANGEIMAGE_DURATION = "duration"; 
        public static final String PROPERTY_ACTIONITEM_CHANGEIMAGE_EFFECT   = "effect";
        public static final String PROPERTY_ACTIONITEM_CHANGEIMAGE_DIRECTION= "direction";
        public static final String PROPERTY_ACTIONITEM_CHANGEIMAGE_INTERPOLATOR= "interpolator"; 
        
    public static final String ELEMENT_ACTIONITEM_CHANGETEXT                = "changeText"; 
        public static final String PROPERTY_ACTIONITEM_CHANGETEXT_TOTEXT    = "toText"; 
       
    /**
     * Change page carries the same duration, effect, direction and interpolator strings as change
     * image, equal to the generic PROPERTY_ACTIONITEM_DURATION, DIRECTION and INTERPOLATOR.
     */
    public static final String ELEMENT_ACTIONITEM_CHANGEPAGE                = "changePage";
        public static final String PROPERTY_ACTIONITEM_CHANGEPAGE_TOPAGE    = "toPage";
        public static final String PROPERTY_ACTIONITEM_CHANGEPAGE_DURATION  = "duration";
        public static final String PROPERTY_ACTIONITEM_CHANGEPAGE_EFFECT    = "effect";
        public static final String PROPERTY_ACTIONITEM_CHANGEPAGE_DIRECTION = "direction";
        public static final String PROPERTY_ACTIONITEM_CHANGEPAGE_INTERPOLATOR = "interpolator";
        
    /**
     * Move takes absolute left and top; deltaMove below takes offsets named "deltaX" and "deltaY".
     */
    public static final String ELEMENT_ACTIONITEM_MOVE                      = "move";
        public static final String PROPERTY_ACTIONITEM_MOVE_LEFT            = "left";
        public static final String PROPERTY_ACTIONITEM_MOVE_TOP             = "top";
        public static final String PROPERTY_ACTIONITEM_MOVE_DURATION        = "duration";
        public static final String PROPERTY_ACTIONITEM_MOVE_INTERPOLATOR    = "interpolator";   
        
    public static final String ELEMENT_ACTIONITEM_DELTAMOVE                 = "deltaMove";
        public static final String PROPERTY_ACTIONITEM_DELTAMOVE_DELTAX     = "deltaX";
        public static final String PROPERTY_ACTIONITEM_DELTAMOVE_DELTAY     = "deltaY";
        public static final String PROPERTY_ACTIONITEM_DELTAMOVE_DURATION   = "duration";
        public static final String PROPERTY_ACTIONITEM_DELTAMOVE_INTERPOLATOR   = "interpolator";  
        
    /**
     * "rotate" is also a transition type value, so the same string can be an element name or an
     * attribute value depending on where it appears.
     */
    public static final String ELEMENT_ACTIONITEM_ROTATE                    = "rotate";
        public static final String PROPERTY_ACTIONITEM_ROTATE_TOANGLE       = "toAngle";
        public static final String PROPERTY_ACTIONITEM_ROTATE_DURATION      = "duration";
        public static final String PROPERTY_ACTIONITEM_ROTATE_INTERPOLATOR = "interpolator";     
        
    /**
     * "scale" is also STRING_COMMON_SCALE and several SCALE attribute constants, so it can name an
     * element or an attribute.
     */
    public static final String ELEMENT_ACTIONITEM_SCALE                     = "scale";
        public static final String PROPERTY_ACTIONITEM_SCALE_TOSCALE        = "toScale";
        public static final String PROPERTY_ACTIONITEM_SCALE_DURATION       = "duration"; 
        public static final String PROPERTY_ACTIONITEM_SCALE_INTERPOLATOR   = "interpolator"; 
    
    public static final String ELEMENT_ACTIONITEM_CHANGEALPHA               = "changeAlpha";
        public static final String PROPERTY_ACTIONITEM_CHANGEALPHA_TOALPHA  = "toAlpha";
        public static final String PROPERTY_ACTIONITEM_CHANGEALPHA_DURATION = "duration";
        public static final String PROPERTY_ACTIONITEM_CHANGEALPHA_INTERPOLATOR = "interpolator";
        
    /**
     * Wait has only a duration attribute, the same "duration" string as the other timed items.
     */
    public static final String ELEMENT_ACTIONITEM_WAIT                      = "wait";
        public static final String PROPERTY_ACTIONITEM_WAIT_DURATION        = "duration"; 
        
    /**
     * Object element; its type list holds only "linear", so "linear" at index 0 is the sole
     * accepted value.
     */
    public static final String ELEMENT_OBJECT                               = "object";
        public static final String PROPERTY_OBJECT_NAME                     = "name";
        public static final String PROPERTY_OBJECT_TYPE                     = "type";
        public static final String PROPERTY_OBJECT_TYPE_VALUE_LINEAR        = "linear";
        public static final String PROPERTY_OBJECT_TYPE_VALUE[] = { PROPERTY_OBJECT_TYPE_VALUE_LINEAR };
        /**
         * A number, not an attribute name; it is not the count of PROPERTY_OBJECT string constants
         * listed around it.
         */
        public static final int     PROPERTY_OBJECT_COUNT                   = 12; 
        public static final String PROPERTY_OBJECT_SRC                      = "src";
        public static final String PROPERTY_OBJECT_DIRECTION                = "direction";
        public static final String PROPERTY_OBJECT_DIRECTION_VALUE_UP       = "up";
        public static final String PROPERTY_OBJECT_DIRECTION_VALUE_DOWN     = "down";
        public static final String PROPERTY_OBJECT_DIRECTION_VALUE_LEFT     = "left";
        public static final String PROPERTY_OBJECT_DIRECTION_VALUE_RIGHT    = "right";
        /**
         * Direction values in the order up, down, left, right; "left" and "right" equal
         * PROPERTY_DIRECTION_TYPE_VALUE_LEFT and RIGHT and the text align words.
         */
        public static final String PROPERTY_OBJECT_DIRECTION_VALUE[] = { PROPERTY_OBJECT_DIRECTION_VALUE_UP, PROPERTY_OBJECT_DIRECTION_VALUE_DOWN, 
                                                                            PROPERTY_OBJECT_DIRECTION_VALUE_LEFT, PROPERTY_OBJECT_DIRECTION_VALUE_RIGHT };        
        /**
         * Paired minimum and maximum bounds for start and end coordinates on each axis, eight
         * strings in all.
         */
        public static final String PROPERTY_OBJECT_STARTMINX                = "startMinX";
        public static final String PROPERTY_OBJECT_STARTMAXX                = "startMaxX";
        public static final String PROPERTY_OBJECT_STARTMINY                = "startMinY";
        public static final String PROPERTY_OBJECT_STARTMAXY                = "startMaxY";
        public static final String PROPERTY_OBJECT_ENDMINX                  = "endMinX";
        public static final String PROPERTY_OBJECT_ENDMAXX                  = "endMaxX";
        public static final String PROPERTY_OBJECT_ENDMINY                  = "endMinY";
        public static final String PROPERTY_OBJECT_ENDMAXY                  = "endMaxY";
        /**
         * Its string is "creationInterval"; the constant's own spelling differs, so match scheme
         * text against the value.
         */
        public static final String PROPERTY_OBJECT_CRAETIONINTERVAL         = "creationInterval";
        public static final String PROPERTY_OBJECT_MINSPEED                 = "minSpeed";
        public static final String PROPERTY_OBJECT_MAXSPEED                 = "maxSpeed";
        /**
         * Speed and angle ranges are paired the same way as the coordinates, each as a minimum and
         * maximum name.
         */
        public static final String PROPERTY_OBJECT_MINANGLE                 = "minAngle";
        public static final String PROPERTY_OBJECT_MAXANGLE                 = "maxAngle";
        public static final String PROPERTY_OBJECT_TOUCHTRACKING            = "touchTracking";
    
    /**
     * Control items with no attribute constants declared here.
     */
    public static final String ELEMENT_ACTIONITEM_PAUSE                     = "pause";
    public static final String ELEMENT_ACTIONITEM_CANCEL                    = "cancel";
    public static final String ELEMENT_ACTIONITEM_RESUME                    = "resume";
    
    /**
     * Date part element names. "separator" below is the same string as ELEMENT_SEPARATOR in the
     * clock group.
     */
    public static final String ELEMENT_DATE_NUM                         = "num";
        
    public static final String ELEMENT_DATE_YEAR                            = "year";
        
    public static final String ELEMENT_DATE_MONTH                           = "month";
        
    public static final String ELEMENT_DATE_DAY                             = "day";
        
    public static final String ELEMENT_DATE_WEEK                            = "week";
    
    public static final String ELEMENT_DATE_SEPARATOR                       = "separator";
        
    
    //Interpolator
    public static final String PROPERTY_INTERPOLATOR_TYPE_VALUE_NORMAL              = "normal";
    public static final String PROPERTY_INTERPOLATOR_TYPE_VALUE_ACCELERATE          = "accelerate";
    public static final String PROPERTY_INTERPOLATOR_TYPE_VALUE_DECELERATE          = "decelerate";
    public static final String PROPERTY_INTERPOLATOR_TYPE_VALUE_ACCELERATEDECELERATE = "accelerateDecelerate";
    public static final String PROPERTY_INTERPOLATOR_TYPE_VALUE_OVERSHOOT           = "overshoot";
    /**
     * Not in declaration order: the entries are alphabetical, so index 0 is "accelerate" and
     * "normal" is index 3.
     */
    public static final String PROPERTY_INTERPOLATOR_TYPE_VALUE[] = { PROPERTY_INTERPOLATOR_TYPE_VALUE_ACCELERATE, 
                                                                        PROPERTY_INTERPOLATOR_TYPE_VALUE_ACCELERATEDECELERATE,
                                                                        PROPERTY_INTERPOLATOR_TYPE_VALUE_DECELERATE, 
                                                                        PROPERTY_INTERPOLATOR_TYPE_VALUE_NORMAL,
                                                                        PROPERTY_INTERPOLATOR_TYPE_VALUE_OVERSHOOT};
    /**
     * Generic spellings of the per-item interpolator, duration and direction attributes, holding
     * the same strings.
     */
    public static final String PROPERTY_ACTIONITEM_INTERPOLATOR                 = "interpolator";
    public static final String PROPERTY_ACTIONITEM_DURATION                     = "duration";
    public static final String PROPERTY_ACTIONITEM_DIRECTION                    = "direction";
    
    
    //DirectionChange
    public static final String PROPERTY_DIRECTION_TYPE_VALUE_LEFT      = "left";
    public static final String PROPERTY_DIRECTION_TYPE_VALUE_RIGHT     = "right";
    /**
     * Two accepted direction values, index 0 "left" and index 1 "right".
     */
    public static final String PROPERTY_DIRECTION_TYPE_VALUE[] =     { PROPERTY_DIRECTION_TYPE_VALUE_LEFT, 
	                                                                 PROPERTY_DIRECTION_TYPE_VALUE_RIGHT };
    
    
    
    //Vibrate
    public static final String PROPERTY_ACTIONITEM_VIBRATE_DURATION                     = "duration";    
        /**
         * The element constant is declared after its attribute here; declaration order has no
         * effect on these constants.
         */
        public static final String ELEMENT_ACTIONITEM_VIBRATE                           = "vibrate";
    
    //Sound 
    public static final String PROPERTY_ACTIONITEM_SOUND_COMMAND                       = "command";    
    public static final String PROPERTY_ACTIONITEM_SOUND_COMMAND_PLAY                   = "play";    
    public static final String PROPERTY_ACTIONITEM_SOUND_COMMAND_STOP                   = "stop";    
    /**
     * Sound commands "play" at index 0 and "stop" at index 1; the src attribute equals
     * STRING_COMMON_SRC.
     */
    public static final String PROPERTY_ACTIONITEM_SOUND_COMMAND_VALUE[] = { PROPERTY_ACTIONITEM_SOUND_COMMAND_PLAY, PROPERTY_ACTIONITEM_SOUND_COMMAND_STOP }; 
    public static final String PROPERTY_ACTIONITEM_SOUND_SRC                       = "src"; 
        public static final String ELEMENT_ACTIONITEM_SOUND                             = "sound";
    
    //Send Command
    public static final String PROPERTY_ACTIONITEM_SENDCOMMAND_COMMAND                 = "command";
    public static final String PROPERTY_ACTIONITEM_SENDCOMMAND_PARAM                = "param";
    
        /**
         * Send command carries free-form command and param attributes, with no value list declared
         * for them.
         */
        public static final String ELEMENT_ACTIONITEM_SENDCOMMAND                       = "sendCommand";
    
    //EnableTrigger
    public static final String PROPERTY_ACTIONITEM_ENABLETRIGGER_NAME                  = "name";
    public static final String PROPERTY_ACTIONITEM_ENABLETRIGGER_ENABLE                 = "enable";
        /**
         * Enable trigger uses "name" and "enable", the same strings as PROPERTY_TRIGGER_NAME and
         * PROPERTY_TRIGGER_ENABLE.
         */
        public static final String ELEMENT_ACTIONITEM_ENABLETRIGGER                     = "enableTrigger";
}
