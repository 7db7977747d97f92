/*
 * Renders a layered, animated background made of one or more pages plus an optional shared set of
 * objects, all built from an XML scheme. loadScheme reads the scheme once into the page list, the
 * named-page map, the object manager and the actioner. apply then wires them to the update proxy,
 * and resume and pause register and unregister the update token. Each offset change runs setPage,
 * which picks the current page and, during a scroll, the page it is moving to. update draws these
 * pages through the transition effect or directly, then draws the objects scaled by the current
 * page's fit ratios. changePage can swap a listed page for a named one while running, carrying
 * over its paused or resumed state.
 */
package net.elrivo.butterfly.launcher.liveback;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.view.MotionEvent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import net.elrivo.butterfly.launcher.liveback.action.ActionTarget;
import net.elrivo.butterfly.launcher.liveback.action.Actioner;
import net.elrivo.butterfly.launcher.liveback.common.DebugInfo;
import net.elrivo.butterfly.launcher.liveback.common.LivebackScheme;
import net.elrivo.butterfly.launcher.liveback.effect.Effect;
import net.elrivo.butterfly.launcher.liveback.effect.EffectTarget;
import net.elrivo.butterfly.launcher.themeservice.AbstractThemePackage;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CommonLivebackDrawer
		extends LivebackDrawer
		implements Updater, EffectTarget, ActionTarget {

	/**
	 * Pages in display order; slots filled from a background that names a page stay null until the
	 * second pass of loadScheme resolves them.
	 */
	protected ArrayList <LivebackPage> mPageList = new ArrayList <LivebackPage> ();
	/**
	 * Page index shown at workspace 0; setPage adds the current workspace index to it, and
	 * setCurrentWorkspace rotates it by one when the offset runs a whole step past either edge.
	 */
	protected int mCurPageIndex = -1;
	/**
	 * Pages declared by their own page element, keyed by their actioner id; created only when the
	 * scheme has such an element.
	 */
	private HashMap <String, LivebackPage> mNameToPageMap;
	/**
	 * Set once the first locked canvas has given the screen size.
	 */
	private boolean mInit = false;
	
	/**
	 * Current page, the page being moved to during a scroll (null when none), and the last page
	 * given onFocusSet, which keeps onFocusSet from repeating for the same page.
	 */
	LivebackPage mCurrentPage = null;
	LivebackPage mToPage = null;
	LivebackPage mFocusedPage = null;
	
	protected ObjectManager mObjManager;
	protected boolean mMultiPage = false;
	Effect mTransitionEffect;
	private boolean mTransitionLeftToRight;
	
	private float mScreenOffset = 0.0f;
	/**
	 * Page taken on ACTION_DOWN, so the rest of the gesture goes to that page even if mCurrentPage
	 * changes mid-gesture.
	 */
	private LivebackPage mTouchPage = null;
	
	private UpdateProxy	mUpdateProxy = null;
	UpdateToken mUpdateToken = new UpdateToken();
	
	/**
	 * Touch position at ACTION_DOWN, and the quarter-scale movement already passed to the object
	 * manager during this gesture.
	 */
	private float mTrackingBaseX = 0, mTrackingBaseY = 0;
	private int mTrackingDeltaX = 0, mTrackingDeltaY = 0;

	private Actioner mActioner;
	
	int getPageIndex(LivebackPage toFind) {
		return mPageList.indexOf(toFind);
	}
	
	public CommonLivebackDrawer(Context context) {
		super(context);

		mLivebackType = "complex";
		mActioner = new Actioner(this);
	}

	public void apply() {
		DebugInfo.log("[CommonLivebackDrawer.apply]");
		
		// mUpdateProxy is only set here, so apply must run before pause or resume use it.
		mUpdateProxy = UpdateProxy.getInstance(this);
		for (LivebackPage page : mPageList) {
			page.apply();
		}
		if (mObjManager != null) {
			mObjManager.apply();
		}
		
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_TIME_TICK);
		filter.addAction(Intent.ACTION_TIME_CHANGED);
		filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
		
		mActioner.apply();
	}

	public boolean loadScheme(XmlPullParser xpp, AbstractThemePackage pkg) {
		ArrayList <String> scrPageNameList = new ArrayList <String>();
		ArrayList <String> possibleSchemeStack = new ArrayList <String>();
		
		String possibleSchemeName;
		String propertyName;
		String propertyValue;

		try {
			int eventType;
			// The loop handles the parser's current event and only then advances, so the caller's
			// current start tag is handled first; it ends at the closing liveback tag.
			parseLoop:
			while (true) {
				eventType = xpp.getEventType();
				String tagname = xpp.getName();
				switch (eventType) {
				case XmlPullParser.START_TAG:
					if (tagname.equals("liveback")) {
						// liveback must be the outermost element; a second one anywhere is
						// rejected.
						if (possibleSchemeStack.size() != 0) {
							return LivebackScheme.schemeFail("invalid scheme", xpp.getLineNumber());
						}
						DebugInfo.logScheme("[CommonLivebackDrawer.loadScheme]<" + tagname + ">");
						possibleSchemeStack.add(tagname);
						
					} else if (tagname.equals("transition")) {
						// Each nested element checks the top of the element stack, so it is
						// accepted only under the parent shown here.
						possibleSchemeName = possibleSchemeStack.get(possibleSchemeStack.size() - 1);
						if (false == possibleSchemeName.equals("liveback")) {
							return LivebackScheme.schemeFail("invalid scheme", xpp.getLineNumber());
						}
						
						int attrCount = xpp.getAttributeCount();
						if (attrCount != 1) {
							return LivebackScheme.schemeFail("incorrect attribute count", xpp.getLineNumber());
						}
						
						propertyName = xpp.getAttributeName(0);
						propertyValue = xpp.getAttributeValue(0);
						
						if (propertyName.equals("type") == false) {
							return LivebackScheme.schemeFail("unknown attribute " + propertyName, xpp.getLineNumber());
						} else {
							boolean bValue = false;
							// The type value must be one of the names in
							// PROPERTY_TRANSITION_TYPE_VALUE before an effect is made from it.
							for (int i = 0; i < LivebackScheme.PROPERTY_TRANSITION_TYPE_VALUE.length; i++) {
								if (propertyValue.equals(LivebackScheme.PROPERTY_TRANSITION_TYPE_VALUE[i])) {
									bValue = true;
									break;
								}
							}
							if (bValue == false) {
								return LivebackScheme.schemeFail("unknown attribute value " + propertyValue, xpp.getLineNumber());
							}
						}
						
						mTransitionEffect = Effect.getEffect(propertyValue);
						
						DebugInfo.logScheme("[CommonLivebackDrawer.loadScheme]<" + tagname + ">");
						possibleSchemeStack.add(tagname);
						
					} else if (tagname.equals("background")) {
						possibleSchemeName = possibleSchemeStack.get(possibleSchemeStack.size() - 1);
						if (false == possibleSchemeName.equals("transition")) {
							return LivebackScheme.schemeFail();
						}
						int attrCount = xpp.getAttributeCount();
						if (attrCount != 1) {
							return LivebackScheme.schemeFail("incorrect attribute count", xpp.getLineNumber());
						}
						
						propertyName = xpp.getAttributeName(0);
						
						if (propertyName.equals("src")) {
							// A null name marks this slot as already holding a parsed page, so the
							// second pass leaves it alone.
							scrPageNameList.add(null);
							
							LivebackPage page = new LivebackPage(mContext, this);
							boolean bResult = page.loadScheme(xpp, pkg);
							
							if (bResult == false) {
								return false;
							}
							
							mPageList.add(page);
						} else if (propertyName.equals("page")) {
							propertyValue = xpp.getAttributeValue(0);
							scrPageNameList.add(propertyValue);
							
							// resolved to the named page once the scheme is fully read
							mPageList.add(null);
							
							DebugInfo.logScheme("[CommonLivebackDrawer.loadScheme]<" + tagname + ">");
							// Pushed so the matching end tag pops it; the page itself is parsed
							// from its own page element.
							possibleSchemeStack.add(tagname);
						} else {
							return LivebackScheme.schemeFail("unknown attribute " + propertyName, xpp.getLineNumber());
						}
					} else if (tagname.equals("page")) {
						possibleSchemeName = possibleSchemeStack.get(possibleSchemeStack.size() - 1);
						if (false == possibleSchemeName.equals("liveback")) {
							return LivebackScheme.schemeFail("invalid scheme", xpp.getLineNumber());
						}
						
						LivebackPage page = new LivebackPage(mContext, this);
						boolean bResult = page.loadScheme(xpp, pkg);
						
						if (bResult == false) {
							return false;
						}
						
						if (mNameToPageMap == null) {
							mNameToPageMap = new HashMap <String, LivebackPage>();
						}
						// Pages listed here are not added to mPageList; they are reachable only by
						// name, through a background page reference or getPage(String).
						mNameToPageMap.put(page.getActioner().getActionerId(), page);
					} else if (tagname.equals("object") ||
							tagname.equals("simpleObject")) {
						possibleSchemeName = possibleSchemeStack.get(possibleSchemeStack.size() - 1);
						if (false == possibleSchemeName.equals("liveback")) {
							return LivebackScheme.schemeFail("invalid scheme", xpp.getLineNumber());
						}
						
						// All object and simpleObject elements go into one shared manager.
						if (mObjManager == null) {
							mObjManager = new ObjectManager(mContext, this);
						}
						
						boolean bResult = mObjManager.loadScheme(xpp, pkg);
						
						if (bResult == false) {
							return false;
						}
					
					} else if (tagname.equals("action")) {
						possibleSchemeName = possibleSchemeStack.get(possibleSchemeStack.size() - 1);
						if (false == possibleSchemeName.equals("liveback")) {
							return LivebackScheme.schemeFail("invalid scheme", xpp.getLineNumber());
						}
						
						if (mActioner.loadScheme(xpp, pkg) == false) {
							return false;
						}
					}
					break;
				case XmlPullParser.END_TAG:
					possibleSchemeName = possibleSchemeStack.get(possibleSchemeStack.size() - 1);
					
					DebugInfo.logScheme("[CommonLivebackDrawer.loadScheme]</" + xpp.getName() + ">");
					// An end tag must close the element on top of the stack, otherwise the scheme
					// is rejected as badly nested.
					if (false == possibleSchemeName.equals(xpp.getName())) {
						DebugInfo.logScheme("[CommonLivebackDrawer.loadScheme]loadScheme : not match tag!");
						return LivebackScheme.schemeFail("invalid scheme", xpp.getLineNumber());
					}
					
					possibleSchemeStack.remove(possibleSchemeStack.size() - 1);
					
					if (possibleSchemeName.equals("liveback")) {	// END COMMON SCHEME
						break parseLoop;
					}
				}
				xpp.next();	// next scheme event
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			return LivebackScheme.schemeFail("unknown error");
		} catch (IOException e) {
			e.printStackTrace();
			return LivebackScheme.schemeFail("unknown error");
		}
		
		// Second pass: each named slot is swapped for the page registered under that name; an
		// unknown name fails the whole scheme, even if the page element came after the background
		// that refers to it.
		for (int i = 0; i < scrPageNameList.size(); i++) {
			String scrPageName = scrPageNameList.get(i);
			if (scrPageName != null) {
				if (mNameToPageMap == null || mNameToPageMap.containsKey(scrPageName) == false) {
					return LivebackScheme.schemeFail("Not found page id : " + scrPageName);
				}
				
				LivebackPage page = mNameToPageMap.get(scrPageName);
				
				if (page == null) {
					return LivebackScheme.schemeFail("Not found page id : " + scrPageName);
				}
				
				mPageList.set(i, page);
			}
		}
		
		// More than one page turns on transitions in setPage and update; a single page is drawn by
		// updateForNoTransition.
		mMultiPage = mPageList.size() > 1;
		mCurPageIndex = 0;
		
		DebugInfo.log("mCurrentPage=" + mCurrentPage);
		
		possibleSchemeStack.clear();
		return true;
	}

	public void recycle() {
		DebugInfo.log("[CommonLivebackDrawer.recycle]");
		for (LivebackPage page : mPageList) {
			if (page != null) {
				page.recycle();
			}
		}
		if (mObjManager != null) {
			mObjManager.recycle();
		}
	}

	public void pause() {

		DebugInfo.log("[CommonLivebackDrawer.pause]");
		super.pause();
		
		for (LivebackPage page : mPageList) {
			page.pause();
		}
		if (mObjManager != null) {
			mObjManager.pause();
		}
		// Stops the regular update calls until resume registers the token again.
		mUpdateProxy.unregisterUpdateToken(mUpdateToken);
	}

	public void resume() {
		
		DebugInfo.log("[CommonLivebackDrawer.resume]");
		super.resume();

		if (mObjManager != null) {
			mObjManager.resume();
		}
		
		mUpdateProxy.registerUpdateToken(mUpdateToken);
		// Re-applies the last offset so the pages are chosen and drawn right after resuming.
		onOffsetChanged(mOffset);
	}

	public void onOffsetChanged(float offset) {
		DebugInfo.log("[CommonLivebackDrawer]onOffsetChanged offset=" + offset);
		// With one page, overscroll offsets outside 0 to 1 are ignored, so the single page is not
		// panned past its edges.
		if (mMultiPage == false && (offset < 0.0f || offset > 1.0f)) {
			return;
		}
		super.onOffsetChanged(offset);
		// Page selection and redraw only happen while resumed; the offset is still stored so
		// resume can apply it.
		if(mResume) {
            setPage(offset);
            update();
		}
	}
	@Override
	public void setCurrentWorkspace(int currentWorkspaceIndex) {
		
		// The offset is read before the base class updates the workspace index.
		float offset = mOffset;
		
		super.setCurrentWorkspace(currentWorkspaceIndex);
		
		if (mMultiPage == true) {
			if (offset < 0) {
				// scroll left
				float threshholdValue = 1.0f / (float) (mWorkspaceCount - 1);
				// Scaling by a million compares the overshoot with one workspace step as integers.
				// Example: 5 workspaces give a step of 0.25; offset -0.25 gives 250000 - 250000 =
				// 0, so the offset snaps to 0 and the starting page moves back one, wrapping from
				// 0 to the last page.
				int offsetValue = (int) (-offset * 1000000) - (int) (1000000 * threshholdValue);
				if (offsetValue == 0) {
					offset = 0;
					super.onOffsetChanged(offset);
					mCurPageIndex = (mCurPageIndex - 1) < 0 ? mPageList.size() - 1 : (mCurPageIndex - 1);
				}
			} else if (offset > 1.0f) {
				// scroll right
				float threshholdValue = 1.0f / (float) (mWorkspaceCount - 1);
				// Mirror of the left case: with 5 workspaces, offset 1.25 gives 0, so the offset
				// snaps to 1 and the starting page moves forward one, wrapping to 0.
				int offsetValue = (int) ((offset - 1.0f) * 1000000) - (int) (1000000 * threshholdValue);
				if (offsetValue == 0) {
					offset = 1.0f;
					super.onOffsetChanged(offset);
					mCurPageIndex = (mCurPageIndex + 1) % mPageList.size();
				}
			}
		}
	}

	private void setPage(float offset) {
		
		int workspaceCount = mWorkspaceCount;
		int pageSize = mPageList.size();
		
		if (workspaceCount == 1 || mMultiPage == false) {
			mCurrentPage = mPageList.get(0);
			mCurrentPage.resume(false);
			mToPage = null;
		} else {
			// stepf is the scroll position in workspace units, taken relative to the current
			// workspace, so its sign gives the direction and its size the transition progress.
			// Example: 5 workspaces, offset 0.375, workspace 1 gives 1.5 - 1 = 0.5, so the effect
			// is half done towards the next page.
			float stepf = (workspaceCount - 1) * offset;
			int curWorkspaceIndex = mCurrentWorkspaceIndex;
			int curPageIndex = mCurPageIndex;
			
			stepf = stepf - curWorkspaceIndex;
			// With 3 pages, starting page 0 and workspace 1, curIndex is 1 and a rightward scroll
			// makes nextIndex 2; the indexes wrap to 0 past the last page.
			int curIndex = (curPageIndex + curWorkspaceIndex) % pageSize;
			int nextIndex = -1;

			if (stepf > 0.0f) {
				mTransitionEffect.setNormalize(Math.min(1, stepf));
				mTransitionLeftToRight = true;
				
				// A whole step means the scroll has landed, so the neighbour becomes the current
				// page and no transition page is kept.
				if (stepf == 1) {
					curIndex = (curIndex + 1) % pageSize;
				} else {
                    nextIndex = (curIndex + 1) % pageSize;
				}
			} else if (stepf < 0) {
				mTransitionEffect.setNormalize(Math.min(1, -stepf));
				mTransitionLeftToRight = false;
				
				if (stepf == -1) {
					curIndex = (curIndex - 1) < 0 ? pageSize - 1 : (curIndex - 1);
				} else {
					nextIndex = (curIndex - 1) < 0 ? pageSize - 1 : (curIndex - 1);
				}
			}
			
			LivebackPage currentPage = getPage(curIndex);
			LivebackPage nextPage = getPage(nextIndex);
			
			// Focus is given only once a scroll has settled on one page.
			if (nextPage == null && mMultiPage == true) {
			    if (mFocusedPage != currentPage) {
		            currentPage.onFocusSet();
		            mFocusedPage = currentPage;
			    }
			}
			// Pages leaving the visible pair are paused, and pages still shown stay resumed.
			if (mCurrentPage != null && mCurrentPage != currentPage && mCurrentPage != nextPage) {
				mCurrentPage.pause();
			}
			if (mToPage != null && mToPage != currentPage && mToPage != nextPage) {
				mToPage.pause();
			}
			currentPage.resume(false);
			if (nextPage != null) {
				nextPage.resume(false);
			}
			mCurrentPage = currentPage;
			mToPage = nextPage;
		}
	}
	
	/**
	 * A negative index, such as nextIndex left at -1 when no scroll is in progress, gives null;
	 * other indexes wrap around the page count.
	 */
	private LivebackPage getPage(int offset) {
		LivebackPage page = null;
		
		if (offset < 0) {
			page = null;
		} else {
			offset %= mPageList.size();
			page = mPageList.get(offset);
		}
		
		return page;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		if (mObjManager != null) {
			if (action == MotionEvent.ACTION_UP) {
				mTrackingDeltaX = mTrackingDeltaY = 0;
				mObjManager.clearDelta();
			} else if (action == MotionEvent.ACTION_MOVE) {
				// Movement since ACTION_DOWN is quartered, and what was already reported is
				// subtracted, so setDelta gets only the new increment. Example: down at x 100,
				// move to 140 gives 10; then 148 gives 12 - 10 = 2.
				int deltaX = (int) (event.getX() - mTrackingBaseX) >> 2;
				int deltaY = (int) (event.getY() - mTrackingBaseY) >> 2;
				deltaX -= mTrackingDeltaX;
				deltaY -= mTrackingDeltaY;
				mObjManager.setDelta(deltaX, deltaY);
				mTrackingDeltaX += deltaX;
				mTrackingDeltaY += deltaY;
			} else if (action == MotionEvent.ACTION_DOWN) {
				mTrackingBaseX = event.getX();
				mTrackingBaseY = event.getY();
				mTrackingDeltaX = mTrackingDeltaY = 0;
			}
		}
		if (mUpdateProxy != null) {
			// Any touch resets the proxy's battery mode.
			mUpdateProxy.resetBatteryMode();
		}
		
		if (mCurrentPage != null) {
			// Passes the horizontal pan used by updateForNoTransition so the page can map touch
			// points onto its panned content.
			mCurrentPage.setScreenOffset(mScreenOffset);
			
			if (action == MotionEvent.ACTION_DOWN) {
				mTouchPage = mCurrentPage;
			}
			if (mTouchPage != null) {
				boolean ret = mTouchPage.onTouchEvent(event);
				
				if (ret == true) {
					return true;
				}
			}
		}
		return false;
	}
	
	
	private void updateForNoTransition(Canvas c) {
		int width = mScreenWidth;
		
		if (!mCurrentPage.mFitScreen) {
			int w = mCurrentPage.getWidth();
			int h = mCurrentPage.getHeight();
			// A landscape page that does not fit yet is fitted to twice the screen width, so it is
			// wider than the screen and can pan with the offset.
			int fitWidth = width;
			if (w > h) {
				fitWidth *= 2;
			}
			mCurrentPage.fitScreen(fitWidth, mScreenHeight);
		}
		
		int pw = (int)(mCurrentPage.getWidth() * mCurrentPage.getFitRatioWidth());
		if (pw > width) {
			c.save();
			// The wider page pans across its extra width as the offset goes from 0 to 1. Example:
			// screen 720 and page 1440 at offset 0.5 shift it left by 360.
			mScreenOffset = (pw - width) * mOffset;
			c.translate(-mScreenOffset, 0);
			mCurrentPage.draw(c, null);
			c.restore();
		} else {
			mCurrentPage.draw(c, null);
		}
	}

	/**
	 * Returns the named page only when it is not already one of the listed pages; otherwise null.
	 */
	LivebackPage getPage(String id) {
		LivebackPage page = null;
		if (mNameToPageMap.containsKey(id)) {
			page = mNameToPageMap.get(id);
			if (mPageList.contains(page)) {
				page = null;
			}
		}
		return page;
	}
	
	void changePage(LivebackPage fromPage, LivebackPage toPage) {
		int idxOrg = mPageList.indexOf(fromPage);
		if (idxOrg >= 0) {
			// The new page takes the old page's slot, and, if that page was current or being moved
			// to, its role too; it is resumed only if the old page was running.
			mPageList.set(idxOrg, toPage);
			
			if (mCurrentPage == fromPage) {
				if (mCurrentPage.isResume()) {
					mCurrentPage.pause();
					mCurrentPage = toPage;
					toPage.resume(true);
				} else {
					mCurrentPage = toPage;
				}
			}
			if (mToPage != null && mToPage == fromPage) {
				if (mToPage.isResume()) {
					mToPage.pause();
					mToPage = toPage;
					toPage.resume(true);
				} else {
					mToPage = toPage;
				}
			}
			if (fromPage == mFocusedPage && toPage != null) {
				mFocusedPage = toPage;
			}
			
			// Action bindings move from the old page to the new one.
			if(fromPage != null){
			    fromPage.bindAction(false);
			}
			if(toPage != null){
			    toPage.bindAction(true);
			}
		}
	}
	
	@Override
	public void drawAfter(Canvas canvas, Paint paint) {
		// Draws the page being moved to; each page is fitted to the canvas size on its first draw.
		if (mToPage != null) {
			if (mToPage.mFitScreen == false) {
				mToPage.fitScreen(canvas.getWidth(), canvas.getHeight());
			}
			mToPage.draw(canvas, paint);
		}
	}

	@Override
	public void drawBefore(Canvas canvas, Paint paint) {
		if (mCurrentPage != null) {
			if (mCurrentPage.mFitScreen == false) {
				mCurrentPage.fitScreen(canvas.getWidth(), canvas.getHeight());
			}
			mCurrentPage.draw(canvas, paint);
		}
	}

	@Override
	public int getLeftPosition() {
		return 0;
	}
	
	@Override
	public int getTopPosition() {
		return 0;
	}
	
	@Override
	public int getWidth() {
		// Size comes from the page at mCurPageIndex, which setCurrentWorkspace rotates.
		return mPageList.get(mCurPageIndex).getWidth();
	}
	
	@Override
	public int getHeight() {
		return mPageList.get(mCurPageIndex).getHeight();
	}

	@Override
	public void setActionState(String stateId) {
		if(mActioner != null){
			mActioner.setActionState(stateId);
		}
	}

	@Override
	public Actioner getActioner() {
		return mActioner;
	}

	@Override
	public void pauseAction() {
		if(mActioner != null){
			mActioner.pauseAction();
		}
	}

	@Override
	public void resumeAction() {
		if(mActioner != null){
			mActioner.resumeAction();
		}
	}

	@Override
	public void cancelAction() {
		if(mActioner != null){
			mActioner.cancelAction();
		}
	}

	@Override
	public void enableTrigger(String triggerId, boolean enable) {
		if(mActioner != null){
			mActioner.enableTrigger(triggerId, enable);
		}
	}

	@Override
	public boolean isTriggerEnable(String triggerId) {
		return mActioner!=null&&mActioner.isTriggerEnable(triggerId);
	}

	@Override
	public int getPosX() {
		return 0;
	}

	@Override
	public int getPosY() {
		return 0;
	}

	@Override
	public Actioner getActionerById(String actionerId) {
		return mActioner!=null?mActioner.getActionerById(actionerId):null;
	}

	@Override
	public int getTouchX() {
		return -1;
	}

	@Override
	public int getTouchY() {
		return -1;
	}

	@Override
	public ActionTarget getActionTarget(String name) {
		return null;
	}

	@Override
	public Context getContext() {
		return mContext;
	}

	@Override
	public void preUpdate() {
		// Objects are prepared first, then the current page and the page being moved to;
		// postUpdate advances them in the same order.
		if (mObjManager != null) {
			mObjManager.prepare();
		}
		if (mCurrentPage != null) {
			mCurrentPage.preUpdate();
		}
		if (mToPage != null) {
			mToPage.preUpdate();
		}
	}

	@Override
	public void update() {
		if (mHolder != null) {
			Canvas canvas = null;
            float ratioWidth, ratioHeight;
			try {
				canvas = mHolder.lockCanvas();
				if (canvas != null) {
					
					if (mInit == false) {
						mScreenWidth = canvas.getWidth();
						mScreenHeight = canvas.getHeight();
						mInit = true;
					}
					
			       	// The whole surface is cleared to transparent before each frame, since the
			       	// pages draw over it.
			       	canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
			       	
					// 1. render the background
					if (mMultiPage == true) {
						if (mToPage != null) {
							// While a scroll is in progress the transition effect draws the frame,
							// with this drawer as its target and the direction set in setPage.
							mTransitionEffect.draw(canvas, this, mTransitionLeftToRight, null);
						} else {
							drawBefore(canvas, null);
						}
					} else {
						updateForNoTransition(canvas);
					}
					
					// 2. draw the objects
					if (mObjManager != null) {
						// Objects share the current page's fit scale, so they line up with the
						// background; the canvas is saved and restored only when a scale is
						// applied.
						ratioWidth = mCurrentPage.mFitRatioWidth;
						ratioHeight = mCurrentPage.mFitRatioHeight;
						if (ratioWidth != 1 || ratioHeight != 1) {
							canvas.save();
							canvas.scale(mCurrentPage.mFitRatioWidth, mCurrentPage.mFitRatioHeight);
						}
						mObjManager.draw(canvas, null);
						if (ratioWidth != 1 || ratioHeight != 1) {
							canvas.restore();
						}
					}
				}
			} finally {
				if (canvas != null) {
					// Posted in finally so the surface is unlocked even if drawing throws.
					mHolder.unlockCanvasAndPost(canvas);
				}
			}
		}
	}

	@Override
	public void postUpdate() {
		if (mObjManager != null) {
			mObjManager.next();
		}
		
		if (mCurrentPage != null) {
			mCurrentPage.postUpdate();
		}
		if (mToPage != null) {
			mToPage.postUpdate();
		}
	}

	@Override
	public void setWeight(float weight) {
	}

	public boolean isMultiPage() {
		return mMultiPage;
	}

	@Override
	public float getFitRatioWidth() {
		// Uses the first page that is already fitted; otherwise the first page's own ratio.
		for (LivebackPage page : mPageList) {
			if (page.mFitScreen) {
				return page.mFitRatioWidth;
			}
		}
		return mPageList.get(0).getFitRatioWidth();
	}
	
	@Override
	public float getFitRatioHeight() {
		for (LivebackPage page : mPageList) {
			if (page.mFitScreen) {
				return page.mFitRatioHeight;
			}
		}
		return mPageList.get(0).getFitRatioHeight();
	}
}
