/*
 * Draws a multi-digit number by giving each child "num" image component the digit image for its
 * position. Digit images come from "src" in one of two forms. One is a list of up to ten
 * semicolon-separated files, one per digit 0–9. The other is a single file that, after parsing, is
 * cut into ten pieces through extractDrawable. pause, resume and apply run the base behaviour and
 * then forward to every child, while recycle releases the actioner and the children without
 * calling the base method. draw applies this component's translation, clip, rotation, scale and
 * alpha, then picks each child's digit from the value given to setValue.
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
import net.elrivo.butterfly.launcher.liveback.common.DebugInfo;
import net.elrivo.butterfly.launcher.liveback.common.LivebackScheme;
import net.elrivo.butterfly.launcher.themeservice.AbstractThemePackage;

import org.xmlpull.v1.XmlPullParser;

class NumberItemComponent extends Component {

	/**
	 * One child per digit position, in document order; the first child shows the most significant
	 * digit.
	 */
	private ArrayList<ImageComponent> mNumImageComponent = new ArrayList<ImageComponent>();
	private String mTagName;
	/**
	 * Indexed by digit value, so slot 3 holds the image for 3.
	 */
	private BitmapDrawable[] mNumDrawables = new BitmapDrawable[10];
	/**
	 * Only the lowest digits that fit the child count are shown; for example 1234 with three
	 * children shows 234.
	 */
	private int mValue;
	
	public NumberItemComponent(Context context, ComponentManager componentManager, Component parent,
			String tagName) {
		super(context, componentManager, parent);
		
		mTagName = tagName;
	}
	
	public void setValue(int value) {
		mValue = value; 
	}
	
	@Override
	public void pause() {
		super.pause();
		
		for (Component component:mNumImageComponent) component.pause();
	}
	
	@Override
	public void resume() {
		super.resume();
		
		for (Component component:mNumImageComponent) component.resume();
	}
	
	@Override
	public void recycle() {
		if (mActioner != null) mActioner.recycle();
		for (Component component:mNumImageComponent) component.recycle();
	}
	
	@Override
	public void apply() {
		super.apply();
		
		for (Component component:mNumImageComponent) component.apply();
	}
	
	@Override
	public void draw(Canvas canvas, Paint paint) {
		// A null paint counts as fully opaque.
		int beforeAlpha = (paint != null ? paint.getAlpha() : 0xff);
		// The percentage alpha is clamped to 0..100 and scaled by the incoming alpha; for example
		// mAlpha 50 with incoming 255 gives 127. At zero, drawing stops before save, so save and
		// restore stay paired.
		int alpha = (int)(Math.min(100, Math.max(0, mAlpha)) * beforeAlpha / 100.f);
		if (alpha == 0) return;
		
		// Children draw in this component's local space, clipped to its size, until restore.
		canvas.save();
		canvas.translate(mPosX, mPosY);
		canvas.clipRect(0, 0, mWidth, mHeight);
		
		// Rotation is skipped for whole turns, and both rotation and scale pivot on the
		// component's centre.
		if (mAngle % 360 != 0) canvas.rotate(mAngle, mWidth / 2, mHeight / 2);
		if (mScale != 100) canvas.scale(mScale / 100.f, mScale / 100.f, mWidth / 2, mHeight / 2);
		
		// The shared mPaint copies the incoming paint and then takes the combined alpha for all
		// children.
		Paint p = mPaint;
		if (paint != null) p.set(paint);
		p.setAlpha(alpha);
		
		// pick the digit image for each position, most significant digit first
		int numSize = mNumImageComponent.size();
		for (int i = 0; i < mNumImageComponent.size(); i++) {
			// The last child always gets the units digit.
			if (numSize - 1 == i) {
				mNumImageComponent.get(i).setImage(mNumDrawables[mValue % 10]);
			} else {
				// For three children and value 472: at i=0 the multiple is 100, 472 % 1000 = 472
				// and the index is 4; at i=1 the multiple is 10, 472 % 100 = 72 and the index is
				// 7; the last child gets 2.
				int multiple = (int)Math.pow(10.0, numSize - (i + 1));
				int num = mValue % (multiple * 10);
				int index = num / multiple;
				
				ImageComponent component = mNumImageComponent.get(i);
				component.setImage(mNumDrawables[index]);
			}
		}
		// Every child gets its digit before any child is drawn.
		for (Component component:mNumImageComponent) component.draw(canvas, p);
		
		canvas.restore();
	}
	
	public boolean loadScheme(XmlPullParser xpp, AbstractThemePackage atp) {
		ArrayList<String> tags = new ArrayList<String>();
		
		try {
			for (; ; xpp.next()) {
				int eventType = xpp.getEventType();
				String tagName = xpp.getName();
				if (eventType == XmlPullParser.START_TAG) {
					if (tagName.equals(mTagName)) {
						// Counts the digit slots filled from the list form of "src".
						int k = 0;
						int nAttribute = xpp.getAttributeCount();
						for (int i = 0; i < nAttribute; i++) {
							String name = xpp.getAttributeName(i);
							String value = xpp.getAttributeValue(i);
							if (name.equals("src")) {
								if (value.length() > 0) {
									StringTokenizer tokenizer = new StringTokenizer(value, ";");
									// A value with no ';' after its first character is treated as
									// one image; for example "digits.png" takes this branch, while
									// "0.png;1.png;…" is split. A value that starts with ';' also
									// takes this branch.
									if (!tokenizer.hasMoreTokens() || value.indexOf(";") <= 0 ) {
										BitmapDrawable drawable = (BitmapDrawable)atp.getThemedDrawableLiveback("metainfo/liveback/" + value, true, false);
										if (drawable == null) return LivebackScheme.schemeFail("resource not found " + value, xpp.getLineNumber());
										drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
										mBackground = drawable;
										// The single image is kept in mBackground until after
										// parsing, when it is cut into digits; continue moves on
										// to the next attribute.
										continue;
									}
									while (tokenizer.hasMoreTokens()) {
										String src = tokenizer.nextToken();
										BitmapDrawable drawable = (BitmapDrawable)atp.getThemedDrawableLiveback("metainfo/liveback/" + src, true, false);
										if (drawable == null) return LivebackScheme.schemeFail("resource not found " + src, xpp.getLineNumber());
										drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
										// More than ten names overflow the array; the exception is
										// caught below and reported as an unknown error.
										mNumDrawables[k++] = drawable;
									}
								}
							} else if (name.equals("left")) {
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
								// Unlike the other attributes handled here, names not listed are
								// silently ignored rather than rejected.
								mActioner.setActionState(value);
							}
						}
						DebugInfo.logScheme("[NumberItemComponent.loadScheme]<" + tagName + ">");
						// The own tag is pushed after its attributes are read, so nested num,
						// trigger and action elements see it on top.
						tags.add(tagName);
					} else if (tagName.equals("num")) {
						// A num element is accepted only directly inside this component's element.
						String tag = tags.get(tags.size() - 1);
				    	if (!tag.equals(mTagName)) return LivebackScheme.schemeFail("invalid scheme", xpp.getLineNumber());
				    	
						// Each num element becomes a child ImageComponent that parses its own
						// element, and it is added in document order, which sets its digit
						// position.
						ImageComponent imageComponent = new ImageComponent(mContext, mComponentManager, this);
						imageComponent.addScheme(tagName);
						if (!imageComponent.loadScheme(xpp, atp)) return false;
						imageComponent.deleteScheme(tagName);
						mNumImageComponent.add(imageComponent);
					} else if (TriggerItem.isTrigger(tagName)) {
						String tag = tags.get(tags.size() - 1);
						if (!tag.equals(mTagName)) return LivebackScheme.schemeFail("invalid scheme", xpp.getLineNumber());
						// Trigger and action elements are parsed by the base Component loader.
						if (!super.loadScheme(xpp, atp)) return false;
					} else if (tagName.equals("action")) {
						String tag = tags.get(tags.size() - 1);
						if (!tag.equals(mTagName)) return LivebackScheme.schemeFail("invalid scheme", xpp.getLineNumber());
						if (!super.loadScheme(xpp, atp)) return false;
					} else {
						// Any other element rejects the whole scheme.
						return LivebackScheme.schemeFail("unknown element " + tagName, xpp.getLineNumber());
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					String tag = tags.get(tags.size() - 1);
					DebugInfo.logScheme("[NumberItemComponent.loadScheme]</" + xpp.getName() + ">");
					// An end tag that does not match the top of the stack means the elements are
					// badly nested.
					if (!tag.equals(xpp.getName())) {
						DebugInfo.logScheme("[NumberItemComponent.loadScheme]loadScheme : not match tag!");
						return LivebackScheme.schemeFail("invalid scheme", xpp.getLineNumber());
					}
					tags.remove(tags.size() - 1);
					if (tag.equals(mTagName)) break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Every exception, including reading the stack while it is empty, is reported as an
			// unknown error.
			return LivebackScheme.schemeFail("unknown error");
		}
		
		
		// In the single-image form, size defaults to the image's intrinsic size. The image is then
		// cut into ten digit pieces, index i of 10, and cleared, so only the pieces remain.
		if (mBackground != null) {
			mWidth = (int)(mWidthFunction != null ? mWidthFunction.evaluateLong(this) : mBackground.getIntrinsicWidth());
			mHeight = (int)(mHeightFunction != null ? mHeightFunction.evaluateLong(this) : mBackground.getIntrinsicHeight());
			
			// a single src image is split into the ten digit images
			for (int i = 0; i < mNumDrawables.length; i++) {
				BitmapDrawable drawable = (BitmapDrawable)extractDrawable(mContext, mBackground, mNumDrawables.length, i);
				mNumDrawables[i] = drawable;
			}
			
			mBackground = null; 
		} else {
			if (mWidthFunction != null) mWidth = (int)mWidthFunction.evaluateLong(this);
			if (mHeightFunction != null) mHeight = (int)mHeightFunction.evaluateLong(this);
		}
		
		// The functions are evaluated once here, with the same defaults as other components:
		// position 0, scale 100, angle 0 and alpha 100.
		mPosX = (int)(mLeftFunction != null ? mLeftFunction.evaluateLong(this) : 0l);
		mPosY = (int)(mTopFunction != null ? mTopFunction.evaluateLong(this) : 0l);
		mScale = (int)(mScaleFunction != null ? mScaleFunction.evaluateLong(this) : 100l);
		mAngle = (int)(mAngleFunction != null ? mAngleFunction.evaluateLong(this) : 0l);
		mAlpha = (int)(mAlphaFunction != null ? mAlphaFunction.evaluateLong(this) : 100l);
		
		return true;
	}
}
