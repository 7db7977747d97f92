/*
 * Holds the metadata of one theme package, built from a theme's info XML text and passed between
 * processes as a Parcelable. makeThemePackageInfo fills an instance with regex matches on the raw
 * text rather than an XML parser, and it prefers locale-specific names and descriptions. It
 * returns null when no label is found. writeToParcel and the private Parcel constructor must agree
 * on field order, and CREATOR uses that constructor to rebuild instances.
 */
package net.elrivo.butterfly.launcher.themeservice;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ThemePackageInfo implements Parcelable {
    private static final String TAG = "ThemePackageInfo";


    /**
     * Defaults stay in effect for any tag makeThemePackageInfo can't find, except that a missing
     * label makes the whole result null.
     */
    public String   packageName = "";
    public String   label = "";
    public int      versionCode;
    public String   versionName = "1.0";
    public long     lastModified = 0;
    public String   description = "";
    public String   marketType = "";
    public String   parentPkgName = "";
    public String   packageType = "";

    public ThemePackageInfo() {
        super();
    }

    /**
     * Reads values in exactly the order writeToParcel writes them; a value added to one must go at
     * the same position in the other, or every later value is misread.
     */
    private ThemePackageInfo(Parcel in) {
        this.packageName = in.readString();
        this.label = in.readString();
        this.versionCode = in.readInt();
        this.versionName = in.readString();
        this.lastModified = in.readLong();
        this.description = in.readString();
        this.marketType = in.readString();
        this.parentPkgName = in.readString();
    }

    public void dump() {
        Log.d(TAG,"--ThemePackageInfo dump BEGIN--");
        Log.d(TAG,"packageName : " + this.packageName );
        Log.d(TAG,"label : " + this.label);
        Log.d(TAG,"versionCode : " + this.versionCode);
        Log.d(TAG,"versionName : " + this.versionName);
        Log.d(TAG,"lastModifiedDate : " + this.lastModified);
        Log.d(TAG,"description : " + this.description);
        Log.d(TAG,"marketType : " + this.marketType);
        Log.d(TAG,"parentPkgName : " + this.parentPkgName);
        Log.d(TAG,"packageType : " + this.packageType);
        Log.d(TAG,"--ThemePackageInfo dump END--");
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.packageName);
        dest.writeString(this.label);
        dest.writeInt(this.versionCode);
        dest.writeString(this.versionName);
        dest.writeLong(this.lastModified);
        dest.writeString(this.description);
        dest.writeString(this.marketType);
        dest.writeString(this.parentPkgName);
    }

    public static final Parcelable.Creator<ThemePackageInfo> CREATOR = new Parcelable.Creator<ThemePackageInfo>() {
        @Override
        public ThemePackageInfo createFromParcel(Parcel source) {
            return new ThemePackageInfo(source);
        }

        @Override
        public ThemePackageInfo[] newArray(int size) {
            return new ThemePackageInfo[size];
        }
    };

    /**
     * Each tag is matched with a lazy group against the whole text, so only its first occurrence
     * counts. Because '.' does not match line breaks, a value spanning lines is not found. A tag
     * that matches nothing leaves that field at its default.
     */
    public static ThemePackageInfo makeThemePackageInfo(String packageFileName, String themeInfoXmlString, long lastModifiedTime) {
        ThemePackageInfo tpi = new ThemePackageInfo();
        tpi.packageName = packageFileName;
        tpi.lastModified = lastModifiedTime;

        // The first two characters of the default locale's string form select the localized tags;
        // for example en_US gives en, so the label is first looked up in a theme-name_en tag.
        final String locale = Locale.getDefault().toString().substring(0,2);
        Pattern py;
        Matcher m;
        final Pattern PATTERN_THEME_versionName = Pattern.compile("<versionName>(.+?)</versionName>");
        final Pattern PATTERN_THEME_versionCode = Pattern.compile("<versionCode>(.+?)</versionCode>");
        final Pattern PATTERN_THEME_NAME_LOCALE = Pattern.compile("<theme-name"+"_"+locale+">(.+?)</theme-name"+"_"+locale+">");
        final Pattern PATTERN_THEME_NAME = Pattern.compile("<theme-name>(.+?)</theme-name>");
        final Pattern PATTERN_THEME_DESC_LOCALE = Pattern.compile("<theme-description"+"_"+locale+">(.+?)</theme-description"+"_"+locale+">");
        final Pattern PATTERN_THEME_DESC = Pattern.compile("<theme-description>(.+?)</theme-description>");
        final Pattern PATTERN_THEME_DESC_EN = Pattern.compile("<theme-description_en>(.+?)</theme-description_en>");
        final Pattern PATTERN_THEME_MARKETTYPE = Pattern.compile("<marketType>(.+?)</marketType>");
        final Pattern PATTERN_PARENT_PKG_NAME = Pattern.compile("<parentPkgName>(.+?)</parentPkgName>");
        final Pattern PATTERN_PKG_TYPE = Pattern.compile("<packageType>(.+?)</packageType>");

        py = PATTERN_THEME_versionName;
        m = py.matcher(themeInfoXmlString);
        if(m.find())
            tpi.versionName = m.group(1);

        py = PATTERN_THEME_versionCode;
        m = py.matcher(themeInfoXmlString);
        // A versionCode that isn't a valid int, such as 1.2, is ignored and versionCode stays 0.
        if(m.find())
            try {
                tpi.versionCode = Integer.parseInt(m.group(1));
            } catch (NumberFormatException e) {
            }
        // The localized label wins; the plain theme-name tag is tried only when the localized tag
        // has no match.
        py = PATTERN_THEME_NAME_LOCALE;
        m = py.matcher(themeInfoXmlString);
        if(m.find())
            tpi.label = m.group(1);
        else {
            py = PATTERN_THEME_NAME;
            m = py.matcher(themeInfoXmlString);
            if(m.find())
                tpi.label = m.group(1);
        }
        // Description falls back in three steps: localized tag, plain tag, then the English tag.
        // So with locale fr, a text holding only theme-description_en still yields a description.
        py = PATTERN_THEME_DESC_LOCALE;
        m = py.matcher(themeInfoXmlString);
        if(m.find())
            tpi.description = m.group(1);
        else {
            py = PATTERN_THEME_DESC;
            m = py.matcher(themeInfoXmlString);
            if(m.find())
                tpi.description = m.group(1);
            else {
                py = PATTERN_THEME_DESC_EN;
                m = py.matcher(themeInfoXmlString);
                if (m.find())
                    tpi.description = m.group(1);
            }
        }
        py = PATTERN_THEME_MARKETTYPE;
        m = py.matcher(themeInfoXmlString);
        if(m.find())
            tpi.marketType = m.group(1);

        py = PATTERN_PARENT_PKG_NAME;
        m = py.matcher(themeInfoXmlString);
        if(m.find())
            tpi.parentPkgName = m.group(1);

        py = PATTERN_PKG_TYPE;
        m = py.matcher(themeInfoXmlString);
        if(m.find())
            tpi.packageType = m.group(1);

        // The label is the one required value; without it the method reports failure by returning
        // null, so callers must check for null.
        if(tpi.label == null || tpi.label.length() <= 0) {
            android.util.Log.w(TAG, "xml data extraction failed.");
            tpi = null;
        }

        return tpi;
    }
}
