/*
 * Builds a widget's view tree from a theme XML stream and collects the widget's image sources
 * alongside it. inflate accepts only a first tag named in ThemeWidgetScheme.WIDGET, turns it into
 * a FrameLayout root, and rInflate then walks every nested tag, making views with createView and
 * adding each directly to that root, so XML nesting is flattened. setAttributes parses each tag's
 * attributes and scales sizes and positions by mRatio. Tags with no view record their Name and Src
 * in mData, which becomes the root's tag.
 */
package net.elrivo.butterfly.launcher.themewidget;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.InflateException;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import net.elrivo.butterfly.launcher.Launcher;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

@SuppressWarnings("unused")
public class ThemeWidgetInflater {

	/**
	 * Set only by the two-argument constructor; when null, Edit text falls back to the default
	 * size of 20.
	 */
	private FrameLayout mParent;
	private Context mContext;
	private float mRatio;
	/**
	 * One parser reused by every inflate call on this instance; null if the factory failed.
	 */
	private XmlPullParser mParser;
	private ThemeWidgetScheme.Data mData;
	private static final String TAG = "InternalWidgetInflater";
	private static final boolean DEBUG = false;
	
	public float getRatio() {
		return mRatio;
	}

	private void initRatio() {
		float cellWidth = Launcher.getCellWidth();
		float cellHeight = Launcher.getCellHeight();
		float vRatio = cellWidth / 120.0f;
		float hRatio = cellHeight / 150.0f;
		// Takes the smaller ratio. Example: a 180 by 150 cell gives vRatio 1.5 and hRatio 1.0, so
		// mRatio is 1.0.
		mRatio = vRatio > hRatio ? hRatio : vRatio;
	}

	ThemeWidgetInflater(Context context, FrameLayout root) {
		this(context);
		mParent =  root;
	}
	
	ThemeWidgetInflater(Context context) {
		mContext = context;
		initRatio();
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			mParser = factory.newPullParser();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}
	}

	public View inflate(InputStream is) {
		XmlPullParser parse = mParser;
		mData = null;
		View root = null;
		try {
			parse.setInput(is, null);
			int type;
			// Skips prolog events up to the first start tag; a document without one stops at
			// END_DOCUMENT and is rejected below.
			for (type = parse.getEventType(); type != XmlPullParser.END_DOCUMENT
					&& type != XmlPullParser.START_TAG; type = parse.next()) {
				// Empty loop
			}
			if (type != XmlPullParser.START_TAG) {
				throw new InflateException(parse.getPositionDescription()+  ": No start tag found!");
			}
			
			final String name = parse.getName();
			// A root tag not in ThemeWidgetScheme.WIDGET returns null at once and leaves mData
			// null.
			if(initThemeWidget(name)) {
				View temp = createView(name);
				AttributeSet attrs = new AttributeSet();
				setAttributes(parse, attrs);
				LayoutParams params = createLayoutParams(parse, attrs);
				temp.setLayoutParams(params);
				rInflate(parse, temp);
				// root is assigned only after the children parse, so an XML or IO error returns
				// null rather than a partial tree; a non-numeric attribute throws
				// NumberFormatException, which is not caught here.
				root = temp;
			} else {
				return root;
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		if(mData != null && root != null)
			root.setTag(mData);
		return root;
	}
	
	private void rInflate(XmlPullParser parse, View parent)
			throws XmlPullParserException, IOException {

		// Depth of the enclosing tag; the loop stops at its matching end tag, so every deeper
		// start tag is handled here whatever its depth.
		final int depth = parse.getDepth();
		int type = 0;
		while (((type = parse.next()) != XmlPullParser.END_TAG || parse
				.getDepth() > depth) && type != XmlPullParser.END_DOCUMENT) {

			if (type == XmlPullParser.START_TAG) {
				final String name = parse.getName();

				AttributeSet attrs = new AttributeSet();
				setAttributes(parse, attrs);
				View view = createView(name);
				// Tags without a view, such as Image, contribute only their Name and Src to mData.
				if(view == null) {
					setData(attrs);
					continue;
				}

				if(attrs.name != null) {
					view.setTag(attrs.name);
				}
				// set edit component font size
				if(name.equals(ThemeWidgetScheme.ELEMENT_EDIT)) {
					// createView builds Edit as a ScrollView whose only child is the EditText, so
					// child 0 is the field.
					EditText et = (EditText) ((ViewGroup)view).getChildAt(0);
					if(et != null && et instanceof EditText) {
						// Above ratio 1 the font scale is damped by 10 percent. Example: mRatio
						// 1.5, no Size, root Memo_4x2 gives 24 × 1.35 = 32.4 px.
						final float fontRatio = (mRatio > 1) ? (mRatio * 0.9f) : mRatio;
						final float defFontSize;
						if (null != mParent ) {
							if (mParent instanceof Memo_4x2)
								defFontSize = 24;
							else if ((mParent instanceof Memo_4x3) || (mParent instanceof Memo_4x4))
								defFontSize = 28;
							else
								defFontSize = 20;
						} else {
							defFontSize = 20;
						}
						// setAttributes does not scale Size, so it is scaled here; 5 or less
						// counts as absent.
						final float fontSize = (attrs.size > 5) ? (attrs.size * fontRatio) : (defFontSize * fontRatio);
						et.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
						et.setTextColor(attrs.color);
						et.setMinHeight(attrs.height);
					}
				}

				// Every child goes into the view passed in, which inflate always gives as the root
				// FrameLayout.
				ViewGroup viewgroup = ((ViewGroup)parent);
				LayoutParams params = createLayoutParams(parse, attrs);
				viewgroup.addView(view, params);
			}
		}
		
	}
	
	private boolean isThemeWidget(String name) {
		boolean isThemeWidget = false;
		for(int i = 0; i < ThemeWidgetScheme.WIDGET.length; i++) {
			if(ThemeWidgetScheme.WIDGET[i].equals(name)) {
				isThemeWidget = true;
				break;
			}
		}
		return isThemeWidget;
	}
	
	private boolean initThemeWidget(String name) {
		boolean isThemeWidget = false;
		for(int i = 0; i < ThemeWidgetScheme.WIDGET.length; i++) {
			if(ThemeWidgetScheme.WIDGET[i].equals(name)) {
				isThemeWidget = true;
				// Unlike isThemeWidget, also starts a fresh Data for the widget being inflated.
				mData = new ThemeWidgetScheme.Data();
				break;
			}
		}
		return isThemeWidget;
	}
	
	private void setData(AttributeSet attrs){
		if(mData != null) {
			if(mData.data == null) {
				mData.data = new HashMap<String,String>();
			}
			// A repeated Name overwrites the earlier Src; a tag without Name stores under a null
			// key.
			mData.data.put(attrs.name, attrs.src);
		}
	}
	
	/**
	 * Returns null for unknown tags and for Image; a widget name yields a FrameLayout and layout
	 * an ImageView.
	 */
	private View createView(String name) {
		View view = null;
		if(name == null) {
			return view;
		}

		if(isThemeWidget(name)) {
			view = new FrameLayout(mContext);
		} else if(name.equals(ThemeWidgetScheme.ELEMENT_LAYOUT)) {
			view = new ImageView(mContext);
		} else if(name.equals(ThemeWidgetScheme.ELEMENT_ANALOGCLOCKWIDGET)) {
			view = new AClock(mContext);
		} else if(name.equals(ThemeWidgetScheme.ELEMENT_TEXT)) {
			view = new TextView(mContext);
		} else if(name.equals(ThemeWidgetScheme.ELEMENT_EDIT)) {
			view = new ScrollView(mContext);
			EditText et = new EditText(mContext);
			((ViewGroup)view).addView(et);
		}
		return view;
	}
	
	private LayoutParams createLayoutParams(XmlPullParser parse, AttributeSet attrs) {
		LayoutParams params;
		// Depth 0 gets plain params; otherwise FrameLayout params place the view at x and y from
		// the top-left through its margins.
		if(parse.getDepth() == 0) {
			params = new LayoutParams(attrs.width, attrs.height);
		} else {
			 FrameLayout.LayoutParams fparams = new FrameLayout.LayoutParams(attrs.width, attrs.height);
			 fparams.leftMargin = attrs.x;
			 fparams.topMargin = attrs.y;
			 fparams.gravity = Gravity.LEFT | Gravity.TOP;
			 params = fparams;
		}
		return params;
	}
	
	private AttributeSet setAttributes(XmlPullParser parse, AttributeSet attrs) {
		final int attrCount = parse.getAttributeCount();
		for(int i = 0; i < attrCount; i++) {
			final String attrname = parse.getAttributeName(i);
			final String value = parse.getAttributeValue(i);
			if(ThemeWidgetScheme.PROPERTY_WIDTH.equals(attrname)) {
				attrs.width = Integer.valueOf(value);
			} else if(ThemeWidgetScheme.PROPERTY_HEIGHT.equals(attrname)) {
				attrs.height = Integer.valueOf(value);
			} else if(ThemeWidgetScheme.PROPERTY_X.equals(attrname)) {
				attrs.x = Integer.valueOf(value);
			} else if(ThemeWidgetScheme.PROPERTY_Y.equals(attrname)) {
				attrs.y = Integer.valueOf(value);
			} else if(ThemeWidgetScheme.PROPERTY_NAME.equals(attrname)) {
				attrs.name = value;
			} else if(ThemeWidgetScheme.PROPERTY_SRC.equals(attrname)) {
				attrs.src = value;
			} else if(ThemeWidgetScheme.PROPERTY_SIZE.equals(attrname)) {
				// Color goes through a long so an ARGB value such as 80FF0000, above the int
				// range, still parses and wraps to a negative int.
				attrs.size = Integer.valueOf(value);
			} else if(ThemeWidgetScheme.PROPERTY_COLOR.equals(attrname)) {
				// hex ARGB string without a leading '#'
				attrs.color = Long.valueOf(value,16).intValue();
			}

		}
		// Missing or non-positive sizes become WRAP_CONTENT, which is negative and so skips the
		// scaling below; negative positions clamp to 0.
		if ((attrs.width <= 0))
			attrs.width = LayoutParams.WRAP_CONTENT;
		if ((attrs.height <= 0))
			attrs.height = LayoutParams.WRAP_CONTENT;
		if ((attrs.x <= 0))
			attrs.x = 0;
		if ((attrs.y <= 0))
			attrs.y = 0;
		
		if (attrs.width > 0)
			attrs.width = (int) (attrs.width * mRatio);
		if (attrs.height > 0)
			attrs.height =  (int) (attrs.height * mRatio);
		attrs.x = (int) (attrs.x * mRatio);
		attrs.y = (int) (attrs.y * mRatio);
		
		return attrs;
	}

	/**
	 * Holder for one tag's parsed attributes, unrelated to android.util.AttributeSet;
	 * setAttributes turns its zero defaults into WRAP_CONTENT sizes and position 0.
	 */
	public static class AttributeSet {
		int width = 0;
		int height = 0;
		int x = 0;
		int y = 0;
		String name = null;
		String src = null;
		int size = 0;
		int color = 0;
	}
}
