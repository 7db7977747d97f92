/*
 * Draws an analog clock whose hour and minute hands are theme bitmaps rotated by the current time
 * about the component's center. loadScheme walks pull-parser events with a stack of open element
 * names: the analogClock element itself, triggers and actions go to the superclass, and this class
 * reads the two hand images. draw reads the time through currentTime then getHour, getMinute and
 * getSecond. It applies position, clip, rotation and scale, draws the superclass content, then
 * draws each hand inside its own save/restore.
 */
package net.elrivo.butterfly.launcher.liveback;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;

import java.io.IOException;
import java.util.ArrayList;

import net.elrivo.butterfly.launcher.liveback.action.TriggerItem;
import net.elrivo.butterfly.launcher.liveback.common.DebugInfo;
import net.elrivo.butterfly.launcher.liveback.common.LivebackScheme;
import net.elrivo.butterfly.launcher.themeservice.AbstractThemePackage;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AClockComponent extends TimeComponent
{
	/**
	 * Hand bitmaps stay null until the scheme loads them, and draw skips a null hand.
	 */
	private BitmapDrawable mHourArrow = null;
	private BitmapDrawable mMinArrow = null;
	
	public AClockComponent(Context context, ComponentManager componentManager, Component parent)
	{
		super(context, componentManager, parent);
	}
	
	@Override
	public boolean loadScheme(XmlPullParser xpp, AbstractThemePackage atp)
	{
		String name = null;
		// Stack of open element names, used to check nesting and that each end tag matches its
		// start tag.
		ArrayList<String> stackNames = new ArrayList<String>();
		
		try {
			// Only a return leaves this loop; each pass handles the current event, then advances
			// the parser.
			while (true)
			{
				int eventType = xpp.getEventType();
				name = xpp.getName();
				if (eventType == XmlPullParser.START_TAG)
				{
					if (name.equals("analogClock"))
					{
						// A false result from the superclass aborts the whole load.
						if (!super.loadScheme(xpp, atp))
							return false;
						DebugInfo.logScheme("[AnalogClock.loadScheme]" + "<" + name + ">");
						stackNames.add(name);
					}				
					else if (name.equals("hourArrow"))
					{
						// Hands are allowed only as direct children of analogClock.
						if (!stackNames.get(stackNames.size() - 1).equals("analogClock"))
							return LivebackScheme.schemeFail("invalid scheme", xpp.getLineNumber());
						int attrCount = xpp.getAttributeCount();
						// Only a src attribute is accepted, resolved under "metainfo/liveback/";
						// any other attribute, or a missing image, fails the load.
						for (int i = 0; i < attrCount; i++)
						{
							String attrName = xpp.getAttributeName(i);
							String attrValue = xpp.getAttributeValue(i);
							if (attrName.equals("src"))
							{
								mHourArrow = (BitmapDrawable)atp.getThemedDrawableLiveback("metainfo/liveback/" + attrValue, true, false);
								if (mHourArrow == null)
									return LivebackScheme.schemeFail("resource not found "+attrValue, xpp.getLineNumber());
								continue;
							}
							return LivebackScheme.schemeFail("unknown attribute " + attrName, xpp.getLineNumber());
						}
						DebugInfo.logScheme("[AnalogClock.loadScheme]" + "<" + name + ">");
						stackNames.add(name);
					}
					else if (name.equals("minArrow"))
					{
						if (!stackNames.get(stackNames.size() - 1).equals("analogClock"))
							return LivebackScheme.schemeFail("invalid scheme", xpp.getLineNumber());
						int attrCount = xpp.getAttributeCount();
						for (int i = 0; i < attrCount; i++)
						{
							String attrName = xpp.getAttributeName(i);
							String attrValue = xpp.getAttributeValue(i);
							if (attrName.equals("src"))
							{
								mMinArrow = (BitmapDrawable)atp.getThemedDrawableLiveback("metainfo/liveback/" + attrValue, true, false);
								if (mMinArrow == null)
									return LivebackScheme.schemeFail("resource not found "+attrValue, xpp.getLineNumber());
								continue;
							}
							return LivebackScheme.schemeFail("unknown attribute " + attrName, xpp.getLineNumber());
						}
						DebugInfo.logScheme("[AnalogClock.loadScheme]" + "<" + name + ">");						
						stackNames.add(name);
					}
					else if (TriggerItem.isTrigger(name))
					{
						// Triggers and actions must sit directly inside analogClock and are parsed
						// by the superclass; they are not pushed onto the name stack.
						if (!stackNames.get(stackNames.size() - 1).equals("analogClock"))
							return LivebackScheme.schemeFail("invalid scheme", xpp.getLineNumber());
						if (!super.loadScheme(xpp, atp))
							return false;
					}
					else if (name.equals("action"))
					{
						if (!stackNames.get(stackNames.size() - 1).equals("analogClock"))
							return LivebackScheme.schemeFail("invalid scheme", xpp.getLineNumber());
						if (!super.loadScheme(xpp, atp))
							return false;
					}
					else
					{
						return LivebackScheme.schemeFail("unknown element " + name, xpp.getLineNumber());
					}					
				}				
				else if (eventType == XmlPullParser.END_TAG)
				{
					// The end tag must match the top of the stack, or the load fails.
					name = stackNames.get(stackNames.size() - 1);
					DebugInfo.logScheme("[AnalogClock.loadScheme]" + "</" + xpp.getName() + ">");
					if (!name.equals(xpp.getName()))
					{
						DebugInfo.logComponent("[AnalogClock.loadScheme]loadScheme : not match tag!");
						return LivebackScheme.schemeFail("invalid scheme", xpp.getLineNumber());
					}
					stackNames.remove(stackNames.size() - 1);
					// Closing analogClock ends parsing successfully, leaving the parser on that
					// end tag.
					if (name.equals("analogClock"))
						return true;					
				}
				xpp.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			return LivebackScheme.schemeFail("unknown error");
		} catch (IOException e) {
			e.printStackTrace();
			return LivebackScheme.schemeFail("unknown error");
		}
		
	}
			
	@Override
	public void draw(Canvas canvas, Paint paint) {
		int alpha = 255;
		int new_alpha;
		
		if (paint != null)
			alpha = paint.getAlpha();		
		// mAlpha is clamped to 0..100 and scales the caller's alpha, e.g. 200 * 50 / 100 = 100; a
		// result of 0 draws nothing.
		new_alpha = (int)(alpha * (Math.min(100, Math.max(0, mAlpha))) / 100.0F);
		if (new_alpha == 0)
			return;
		
		currentTime();
		int hour = getHour();
		int minute = getMinute();
		int second = getSecond();
		
		// At 3:30:30, ratio is 30.5 minutes and ratio2 is 3 + 30.5/60, about 3.508 hours.
		float ratio = minute + second/60.0f;
		float ratio2 = hour + ratio/60.0f;
		
		// Outer save, paired with the final restore.
		canvas.save();
		canvas.translate(mPosX, mPosY);	
		canvas.clipRect(0, 0, mWidth, mHeight);
		// Rotation is skipped for whole turns.
		if (mAngle % 360 != 0)
			canvas.rotate(mAngle, mWidth / 2, mHeight / 2);
		if (mScale != 100)
		{
			float scale = mScale / 100.0f;
			canvas.scale(scale, scale, mWidth / 2, mHeight / 2);
		}
		// The shared mPaint is reused; it is overwritten from the caller's paint when one is
		// given, so it keeps its state between draws.
		Paint tmp =  mPaint;
		if (paint != null)
			tmp.set(paint);
		tmp.setAlpha(new_alpha);
		super.draw(canvas, tmp);
		int center_x = mWidth / 2;
		int center_y = mHeight / 2;				
		canvas.save();
		// Hour angle is ratio2 / 12 * 360, so 3.508 gives about 105 degrees.
		canvas.rotate(ratio2 / 12.0f * 360, center_x, center_y);
		BitmapDrawable hour_arrow = mHourArrow;
		if (hour_arrow != null)
		{
			// Each hand is drawn at its intrinsic size and centered on the component center, so
			// the pivot is the middle of the image.
			int  w = hour_arrow.getIntrinsicWidth(), h = hour_arrow.getIntrinsicHeight();
			hour_arrow.setBounds(0, 0, w, h);
			canvas.drawBitmap(hour_arrow.getBitmap(), center_x - w / 2, center_y - h / 2, tmp);
		}
		canvas.restore();
		
		canvas.save();
		// Minute angle is ratio / 60 * 360, so 30.5 gives 183 degrees.
		canvas.rotate(ratio / 60.0f * 360, center_x, center_y);
		BitmapDrawable min_arrow = mMinArrow;
		if (min_arrow != null)
		{
			int  w = min_arrow.getIntrinsicWidth(), h = min_arrow.getIntrinsicHeight();
			min_arrow.setBounds(0, 0, w, h);
			canvas.drawBitmap(min_arrow.getBitmap(), center_x - w / 2, center_y - h / 2, tmp);
		}
		canvas.restore();
		
		// Undoes the translate, clip, rotate and scale.
		canvas.restore();
	}
	
}
