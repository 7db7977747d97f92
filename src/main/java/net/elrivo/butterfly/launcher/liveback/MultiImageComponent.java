/*
 * An image component that keeps up to seven bitmaps, read in order from its "src" attribute, and
 * shows the one picked by setValue each time it draws. loadScheme walks the XML parser from the
 * component's own start tag to its matching end tag. It keeps a stack of open element names to
 * check nesting, hands trigger and action elements to the inherited actioner, and turns layout
 * attributes into functions. After parsing it evaluates those functions once into the position,
 * size, scale, angle and alpha fields. setValue must leave an index between 0 and 6 before draw
 * runs.
 */
package net.elrivo.butterfly.launcher.liveback;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;

import java.util.ArrayList;
import java.util.StringTokenizer;

import net.elrivo.butterfly.launcher.liveback.action.Function;
import net.elrivo.butterfly.launcher.liveback.action.TriggerItem;
import net.elrivo.butterfly.launcher.liveback.common.LivebackScheme;
import net.elrivo.butterfly.launcher.themeservice.AbstractThemePackage;

import org.xmlpull.v1.XmlPullParser;

class MultiImageComponent extends ImageComponent {
	
	/**
	 * Name of the element this component owns; attributes are read only from it, and its end tag
	 * ends loadScheme.
	 */
	private String mTagName;
	/**
	 * Filled from slot 0 in the order images appear in "src"; slots past the last listed image
	 * stay null.
	 */
	private BitmapDrawable[] mDrawables = new BitmapDrawable[7];
	/**
	 * Index into mDrawables used by draw; it is not range-checked, so a value outside 0 to 6 makes
	 * draw throw ArrayIndexOutOfBoundsException.
	 */
	private int mValue;
	
	public MultiImageComponent(Context context, ComponentManager componentManager, Component parent,
			String tagName) {
		super(context, componentManager, parent);
		
		mTagName = tagName;
	}
	
	public void setValue(int value) {
		mValue = value; 
	}
	
	public void draw(Canvas canvas, Paint paint) {
		// The image is set on every draw so the latest setValue shows without any other refresh
		// call.
		setImage(mDrawables[mValue]);
		super.draw(canvas, paint);
	}
	
	public boolean loadScheme(XmlPullParser xpp, AbstractThemePackage atp) {
		// Stack of open element names; a trigger or action element is accepted only while this
		// component's own element is on top.
		ArrayList<String> tags = new ArrayList<String>();
		
		try {
			// The parser advances after each event, so the loop ends only by the break on this
			// component's end tag or by a return.
			for (; ; xpp.next()) {
				int eventType = xpp.getEventType();
				String tagName = xpp.getName();
				if (eventType == XmlPullParser.START_TAG) {
					if (TriggerItem.isTrigger(tagName)) {
						// If a trigger comes before any own start tag, the empty stack throws, and
						// the catch below returns false.
						String tag = tags.get(tags.size() - 1);
						if (!tag.equals(mTagName)) return LivebackScheme.schemeFail("invalid scheme", xpp.getLineNumber());
						if (!mActioner.loadScheme(xpp, atp)) return false;
					} else if (tagName.equals("action")) {
						String tag = tags.get(tags.size() - 1);
						if (!tag.equals(mTagName)) return LivebackScheme.schemeFail("invalid scheme", xpp.getLineNumber());
						if (!mActioner.loadScheme(xpp, atp)) return false;
					} else if (tagName.equals(mTagName)) {
						int nAttribute = xpp.getAttributeCount();
						for (int i = 0; i < nAttribute; i++) {
							String name = xpp.getAttributeName(i);
							String value = xpp.getAttributeValue(i);
							if (name.equals("src")) {
								// k restarts at slot 0 for each "src" attribute; for example
								// "a.png;b.png;c.png" fills slots 0, 1 and 2.
								int k = 0;
								if (value.length() > 0) {
									StringTokenizer tokenizer = new StringTokenizer(value, ";");
									if (tokenizer.hasMoreTokens()) {
										// More than seven names overflow the array; the exception
										// is caught below and the load fails.
										while (tokenizer.hasMoreTokens()) {
											String src = tokenizer.nextToken();
											// Every image path is looked up under
											// "metainfo/liveback/", and a missing one fails the
											// scheme with the parser's line number.
											BitmapDrawable drawable = (BitmapDrawable)atp.getThemedDrawableLiveback("metainfo/liveback/" + src, true, false);
											if (drawable == null) return LivebackScheme.schemeFail("resource not found " + src, xpp.getLineNumber());
											// Bounds are set to the intrinsic size so each image
											// draws at its natural size from the origin.
											drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
											
											mDrawables[k++] = drawable;
										}
									} else {
										// Reached only when the non-empty value yields no token,
										// that is, when it holds nothing but semicolons.
										BitmapDrawable drawable = (BitmapDrawable)atp.getThemedDrawableLiveback("metainfo/liveback/" + value, true, false);
										if (drawable == null) return LivebackScheme.schemeFail("resource not found " + value, xpp.getLineNumber());
										
										mDrawables[k++] =  drawable;
									}
								}
							} else if (name.equals("left")) {
								// Whitespace is removed before parsing, so "10 + x" is parsed as
								// "10+x"; a null result means the expression did not parse.
								mLeftFunction = Function.getFunction(new StringBuffer(value.replaceAll("\\s+", "")));
								if (mLeftFunction == null) return LivebackScheme.schemeFail("function or condition syntax error " + value, xpp.getLineNumber());
							} else if (name.equals("top")) {
								mTopFunction = Function.getFunction(new StringBuffer(value.replaceAll("\\s+", "")));
								if (mTopFunction == null) return LivebackScheme.schemeFail("function or condition syntax error " + value, xpp.getLineNumber());
							} else if (name.equals("width")) {
								mWidthFunction = Function.getFunction(new StringBuffer(value.replaceAll("\\s+", "")));
								if (mWidthFunction == null) return LivebackScheme.schemeFail("function or condition syntax error " + value, xpp.getLineNumber());
							} else if (name.equals("height")) {
								mHeightFunction = Function.getFunction(new StringBuffer(value.replaceAll("\\s+", "")));
								if (mHeightFunction == null) return LivebackScheme.schemeFail("function or condition syntax error " + value, xpp.getLineNumber());
							} else if (name.equals("name")) {
								mActioner.setActionerId(value);
							} else if (name.equals("alpha")) {
								mAlphaFunction = Function.getFunction(new StringBuffer(value.replaceAll("\\s+", "")));
								if (mAlphaFunction == null) return LivebackScheme.schemeFail("function or condition syntax error", xpp.getLineNumber());
							} else if (name.equals("angle")) {
								mAngleFunction = Function.getFunction(new StringBuffer(value.replaceAll("\\s+", "")));
								if (mAngleFunction == null) return LivebackScheme.schemeFail("function or condition syntax error", xpp.getLineNumber());
							} else if (name.equals("scale")) {
								mScaleFunction = Function.getFunction(new StringBuffer(value.replaceAll("\\s+", "")));
								if (mScaleFunction == null) return LivebackScheme.schemeFail("function or condition syntax error", xpp.getLineNumber());
							} else if (name.equals("state")) {
								mActioner.setActionState(value);
							} else {
								// Any attribute not listed above rejects the whole scheme.
								return LivebackScheme.schemeFail("unknown attribute " + name, xpp.getLineNumber());
							}
						}
						// The own tag is pushed only after its attributes are read, so nested
						// triggers and actions find it on top of the stack.
						tags.add(tagName);
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					// Each end tag must match the top of the stack; popping this component's own
					// tag ends the parse.
					String tag = tags.get(tags.size() - 1);
					if (!tag.equals(xpp.getName())) return LivebackScheme.schemeFail("invalid scheme", xpp.getLineNumber());
					tags.remove(tags.size() - 1);
					if (tag.equals(mTagName)) break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		
		// With no background, only explicit width and height are applied; with a background, each
		// falls back to its intrinsic size and the background is bounded to the result.
		if (mBackground == null) {
			if (mWidthFunction != null) mWidth = (int)mWidthFunction.evaluateLong(this);
			if (mHeightFunction != null) mHeight = (int)mHeightFunction.evaluateLong(this);
		} else {
			mWidth = (int)(mWidthFunction != null ? mWidthFunction.evaluateLong(this) : mBackground.getIntrinsicWidth());
			mHeight = (int)(mHeightFunction != null ? mHeightFunction.evaluateLong(this) : mBackground.getIntrinsicHeight());
			mBackground.setBounds(0, 0, mWidth, mHeight);
		}
		
		// Each function is evaluated once, with this component as context, so the values stay
		// fixed after loading. Missing ones default to position 0, scale 100, angle 0 and alpha
		// 100, where scale and alpha are percentages.
		mPosX = (int)(mLeftFunction != null ? mLeftFunction.evaluateLong(this) : 0l);
		mPosY = (int)(mTopFunction != null ? mTopFunction.evaluateLong(this) : 0l);
		mScale = (int)(mScaleFunction != null ? mScaleFunction.evaluateLong(this) : 100l);
		mAngle = (int)(mAngleFunction != null ? mAngleFunction.evaluateLong(this) : 0l);
		mAlpha = (int)(mAlphaFunction != null ? mAlphaFunction.evaluateLong(this) : 100l);
		
		return true;
	}
}
