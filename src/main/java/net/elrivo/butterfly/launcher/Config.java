/*
 * Reads the root config element of the config XML resource and copies four integer attributes into
 * Launcher's grid and all-apps sizes, also updating this class's all-apps defaults. Parse and
 * missing-resource errors are only logged, leaving the static fields unchanged, and the parser is
 * closed in every case.
 */
package net.elrivo.butterfly.launcher;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Xml;

import com.android.internal.util.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Config {
	private static final String TAG = "Config";
	private static final boolean DEBUG = false;
    private static final String TAG_CONFIG = "config";
    
    public static int ALLAPPS_COLUMN_DEFAULT = 4;
    public static int ALLAPPS_ROW_DEFAULT = 4;
    
    static void loadConfig(Context context) {
        XmlResourceParser parser = null;
        try {
            final int depth;
            int type;
            parser = context.getResources().getXml(R.xml.config);
            AttributeSet attrs = Xml.asAttributeSet(parser);
            XmlUtils.beginDocument(parser, TAG_CONFIG);
            
            depth = parser.getDepth();
            // Loops until the end tag at the root's depth or the document end; every start tag
            // below it, at any depth, re-reads the attributes, so the last element wins.
            while (((type = parser.next()) != XmlPullParser.END_TAG ||
                parser.getDepth() > depth) && type != XmlPullParser.END_DOCUMENT) {
	            if (type == XmlPullParser.START_TAG) {
	                TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.config);
	                // Indices 0 to 3 follow the attribute order of the config styleable; a missing
	                // attribute yields 4.
	                Launcher.NUMBER_CELLS_X = a.getInt(0, 4);
	                Launcher.NUMBER_CELLS_Y = a.getInt(1, 4);
	                Launcher.ALLAPPS_COLUMN = ALLAPPS_COLUMN_DEFAULT = a.getInt(2, 4);
	                Launcher.ALLAPPS_ROW = ALLAPPS_ROW_DEFAULT = a.getInt(3, 4);
	                a.recycle();
	            }
            }
        } catch (XmlPullParserException e) {
        	Log.w(TAG, "Got exception parsing config.", e);
        } catch (IOException e) {
        	Log.w(TAG, "Got exception parsing config.", e);
        } catch (Resources.NotFoundException e) {
			Log.w(TAG, "Got exception parsing config.", e);
        } finally {
            if (parser != null) {
                parser.close();
            }
        }
    }
}
