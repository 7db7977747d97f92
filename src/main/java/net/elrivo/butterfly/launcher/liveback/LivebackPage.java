/*
 * Runs one page of a live background. loadScheme reads the page's image and its child object,
 * clock, trigger and action elements from a pull-parser stream and hands each child to a lazily
 * created ObjectManager, ComponentManager or the page's Actioner. apply prepares those children
 * once, and resume/pause start and stop them and register the page's UpdateToken with the drawer's
 * UpdateProxy. draw only renders while resumed: it draws the scaled background, objects and
 * clocks, or lets a page-change Effect draw by calling back into drawBefore and drawAfter. Taps
 * found in onTouchEvent go first to objects, then components, then the Actioner, and a drag moves
 * objects by a quarter of the finger offset. A page change needs setToPage, setPageChangeEffect
 * and prepareTransition before the effect runs, and endTransition afterwards.
 */
package net.elrivo.butterfly.launcher.liveback;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import java.io.IOException;
import java.util.ArrayList;

import net.elrivo.butterfly.launcher.liveback.action.ActionTarget;
import net.elrivo.butterfly.launcher.liveback.action.Actioner;
import net.elrivo.butterfly.launcher.liveback.common.DebugInfo;
import net.elrivo.butterfly.launcher.liveback.common.LivebackScheme;
import net.elrivo.butterfly.launcher.liveback.effect.Effect;
import net.elrivo.butterfly.launcher.liveback.effect.EffectTarget;
import net.elrivo.butterfly.launcher.themeservice.AbstractThemePackage;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Acts as the Effect target for background and page transitions, and as the page action target
 * through which actions read touch points, change pages or create objects.
 */
public class LivebackPage implements EffectTarget, ActionTarget.PageActionTarget {
    /**
     * Current background bitmap, drawn at the origin and scaled by the fit ratios. It comes from a
     * background or page src attribute, or from setImage. getWidth and getHeight return -1 while
     * it is null.
     */
    private BitmapDrawable mPageDrawable = null;

    /**
     * Both managers stay null until loadScheme finds a child of their kind, so every use below
     * checks for null.
     */
    private ComponentManager mComponentManager = null;
    private ObjectManager mObjManager = null;
    private LivebackDrawer mDrawer = null;
    private Actioner mActioner;
    private Context mContext;

    /**
     * mResume gates drawing and touch handling and keeps resume/pause from repeating. mApplied
     * makes apply run its work at most once.
     */
    private boolean mResume = false;
    private boolean mApplied = false;

    /**
     * Last quarter-scaled drag offset already sent to the object manager, so each move event
     * forwards only the increment.
     */
    private int mTrackingDeltaX = 0;
    private int mTrackingDeltaY = 0;
    /**
     * Finger position at ACTION_DOWN; drag offsets are measured from here.
     */
    private float mTrackingBaseX;
    private float mTrackingBaseY;

    /**
     * Down position in page coordinates, with x shifted by mScreenOffset. It is read on ACTION_UP
     * for the tap test and by getTouchX/getTouchY.
     */
    private Point mTouchPoint = new Point();
    /**
     * System touch slop in pixels for this context. An up event within this distance of the down
     * point on both axes counts as a tap.
     */
    private final int mTouchSlop;

    /**
     * Background swap state: the incoming bitmap, the effect that animates it and its direction,
     * all set through setToImage and setEffect.
     */
    private BitmapDrawable mToPageDrawable = null;
    private Effect mBackgroundTransitionEffect = null;
    private boolean mBackgroundTransitionDirectionToLeft = true;
    private String mImageName;

    /**
     * Page change state. mPageTransitionDraw is true only while the page effect's draw call runs,
     * so drawBefore and drawAfter render whole pages instead of bare bitmaps.
     */
    private LivebackPage mChangeToPage = null;
    private Effect mPageTransitionEffect = null;
    private boolean mPageTransitionDirectionToLeft = true;
    private boolean mPageTransitionDraw = false;
    /**
     * Screen size from the last fitScreen call, reused to fit the target page in drawAfter.
     */
    private int mFitScreenWidth;
    private int mFitScreenHeight;

    /**
     * Horizontal offset added to touch x before hit testing.
     */
    private float mScreenOffset = 0;

    /**
     * Set once fitScreen has run. Until then getFitRatioWidth/Height derive the ratio from the
     * drawer's screen size.
     */
    boolean mFitScreen = false;

    /**
     * Screen-to-image scale per axis. It stays 1.0 until fitScreen runs.
     */
    float mFitRatioWidth = 1.0f;
    float mFitRatioHeight = 1.0f;

    /**
     * Registered with UpdateProxy while resumed. invalidate asks for a redraw, and
     * startUpdate/stopUpdate add or remove a running animation.
     */
    UpdateToken mUpdateToken = new UpdateToken();

    /**
     * Each page has its own Actioner. With a CommonLivebackDrawer, that Actioner is attached to
     * the drawer's Actioner. The touch slop is read once here.
     */
    public LivebackPage(Context context, LivebackDrawer drawer) {
        mContext = context;
        mDrawer = drawer;

        mActioner = new Actioner(this);

        if (drawer instanceof CommonLivebackDrawer) {
            CommonLivebackDrawer commonLivebackDrawer = (CommonLivebackDrawer) drawer;
            Actioner parentActioner = commonLivebackDrawer.getActioner();
            mActioner.attach(parentActioner);
        }

        ViewConfiguration configuration = ViewConfiguration.get(mContext);
        mTouchSlop = configuration.getScaledTouchSlop();
    }

    public void draw(Canvas canvas, Paint paint) {
        if (mResume) {
            // The page effect draws only when a target other than this page applies. The flag
            // around the call tells drawBefore and drawAfter that they are inside a page change.
            if (mPageTransitionEffect != null && mChangeToPage != this) {
                mPageTransitionDraw = true;
                mPageTransitionEffect.draw(canvas, this,
                                           mPageTransitionDirectionToLeft, paint);
                mPageTransitionDraw = false;
            } else {
                updateForNoTransition(canvas, paint);
            }
        }
    }

    /**
     * Draws the background through the background effect when one is set, otherwise as a scaled
     * bitmap. Objects and then clocks are drawn in one scaled layer, so their coordinates are in
     * image pixels. For example, a 720x1280 image on a 1080x1920 screen gets scale 1.5 on both
     * axes.
     */
    private void updateForNoTransition(Canvas canvas, Paint paint) {
        // 배경 그리기
        if (mBackgroundTransitionEffect != null) {
            mBackgroundTransitionEffect.draw(canvas, this,
                                             mBackgroundTransitionDirectionToLeft, paint);
        } else {
            // The save/restore pair keeps the scale from leaking into later drawing on the same
            // canvas.
            canvas.save();
            canvas.scale(mFitRatioWidth, mFitRatioHeight);

            canvas.drawBitmap(mPageDrawable.getBitmap(), 0, 0, paint);
            canvas.restore();
        }

        canvas.save();
        canvas.scale(mFitRatioWidth, mFitRatioHeight);

        // 객체 그리기
        if (mObjManager != null) {
            mObjManager.draw(canvas, paint);
        }

        // 컴퍼넌트 그리기
        if (mComponentManager != null) {
            mComponentManager.draw(canvas, paint);
        }

        canvas.restore();
    }

    /**
     * Walks the parser from its current event and keeps a stack of open tag names, so each child
     * element can check its parent. Child elements are handed to the managers or the Actioner
     * along with the parser. It returns true when the closing tag of a background or page matches
     * the top of the stack. It returns false through schemeFail on an unknown tag, a misplaced
     * child, a bad attribute, a missing image, a mismatched end tag, or a parser or IO exception.
     */
    public boolean loadScheme(XmlPullParser xpp, AbstractThemePackage atp) {
        ArrayList<String> nameStack = new ArrayList<String>();

        try {
            // The loop advances with xpp.next() at its bottom and ends only by break or return.
            while (true) {
                int eventType = xpp.getEventType();

                String name = xpp.getName();

                if (eventType == XmlPullParser.START_TAG) {
                    // A background must carry exactly one attribute, and it must be named src. Any
                    // other form fails the whole scheme.
                    if (name.equals("background")) {
                        // 속성의 수
                        if (xpp.getAttributeCount() != 1) {
                            return LivebackScheme.schemeFail("incorrect attribute count",
                                                             xpp.getLineNumber());
                        }

                        // 속성의 이름
                        if (xpp.getAttributeName(0).equals("src") == false) {
                            return LivebackScheme.schemeFail("invalid scheme",
                                                             xpp.getLineNumber());
                        }

                        // 속성의 값
                        String attrValue = xpp.getAttributeValue(0);

                        // 리소스 설정
                        BitmapDrawable pageDrawable = (BitmapDrawable) atp.getThemedDrawableLiveback(
                            "metainfo/liveback/" + attrValue, true, true);

                        // Images are looked up under the "metainfo/liveback/" prefix in the theme
                        // package. A lookup that returns null fails the scheme with the attribute
                        // value in the message.
                        if (pageDrawable == null) {
                            return LivebackScheme.schemeFail("resource not found " +
                                                             attrValue, xpp.getLineNumber());
                        }

                        // Only a background sets mImageName. A page src changes the image but
                        // leaves the name alone.
                        mImageName = attrValue;
                        mPageDrawable = pageDrawable;

                        DebugInfo.logScheme(
                            "[LivebackPage.loadScheme]<" + name + ">");
                        // The name is pushed only after the element succeeds, so later children
                        // see it as their parent.
                        nameStack.add(name);
                    } else if (name.equals("object") || name.equals("simpleObject")) {
                        // object, simpleobject 는 background, page 하위에만 나온다.
                        String parent = nameStack.get(nameStack.size() - 1);
                        // Objects are accepted only directly under background or page. The object
                        // manager is created by the first one, so it stays null for pages without
                        // objects.
                        if (parent.equals("background") || parent.equals("page")) {
                            if (mObjManager == null) {
                                mObjManager = new ObjectManager(mContext, this);
                            }

                            if (mObjManager.loadScheme(xpp, atp) == false) {
                                return false;
                            }
                        } else {
                            return LivebackScheme.schemeFail("invalid scheme",
                                                             xpp.getLineNumber());
                        }
                    } else if (name.equals("page")) {

                        // 속성 처리
                        int attrCount = xpp.getAttributeCount();
                        // Each page attribute is handled in turn: name becomes the Actioner id,
                        // src the image, and state the action state. Any other attribute fails.
                        // For example, <page name="p1" src="a.png"> sets id p1 and loads
                        // metainfo/liveback/a.png.
                        for (int i = 0; i < attrCount; i++) {
                            String attrName = xpp.getAttributeName(i);
                            String attrValue = xpp.getAttributeValue(i);

                            if (attrName.equals("name")) {
                                mActioner.setActionerId(attrValue);
                            } else if (attrName.equals("src")) {
                                // 리소스 설정
                                BitmapDrawable pageDrawable = (BitmapDrawable) atp.getThemedDrawableLiveback(
                                    "metainfo/liveback/" + attrValue, true, true);

                                if (pageDrawable == null) {
                                    return LivebackScheme.schemeFail(
                                        "resource not found " + attrValue,
                                        xpp.getLineNumber());
                                }

                                mPageDrawable = pageDrawable;
                            } else if (attrName.equals("state")) {
                                mActioner.setActionState(attrValue);
                            } else {
                                return LivebackScheme.schemeFail(
                                    "unknown attribute", xpp.getLineNumber());
                            }
                        }

                        DebugInfo.logScheme(
                            "[LivebackPage.loadScheme]<" + name + ">");
                        nameStack.add(name);
                    } else if (name.equals("touchTrigger") ||
                               name.equals("stateTrigger") ||
                               name.equals("timeTrigger") ||
                               name.equals("focusTrigger") ||
                               name.equals("dateTrigger")) {
                        // page 의 하위에서 나와야 한다
                        String parent = nameStack.get(nameStack.size() - 1);
                        // Triggers are accepted only directly under a page and are handed to this
                        // page's Actioner.
                        if (parent.equals("page")) {
                            if (mActioner.loadScheme(xpp, atp) == false) {
                                return false;
                            }
                        } else {
                            return LivebackScheme.schemeFail(
                                "invalid scheme", xpp.getLineNumber());
                        }
                    } else if (name.equals("action")) {
                        // 상위 태그는 page 여야 한다.
                        String parent = nameStack.get(nameStack.size() - 1);
                        // Actions follow the same rule as triggers: the parent must be page, and
                        // the Actioner parses them.
                        if (parent.equals("page")) {
                            if (mActioner.loadScheme(xpp, atp) == false) {
                                return false;
                            }
                        } else {
                            return LivebackScheme.schemeFail(
                                "invalid scheme", xpp.getLineNumber());
                        }
                    } else if (name.equals("analogClock") ||
                               name.equals("digitalClock")) {
                        // 상위 노드가 page 또는 background 라면...
                        String parent = nameStack.get(nameStack.size() - 1);
                        // Clocks may sit under page or background. The component manager is
                        // created by the first clock.
                        if (parent.equals("page") || parent.equals("background")) {
                            if (mComponentManager == null) {
                                mComponentManager = new ComponentManager(
                                    mContext, this);
                            }

                            if (mComponentManager.loadScheme(xpp, atp) == false) {
                                return false;
                            }
                        } else {
                            return LivebackScheme.schemeFail(
                                "invalid scheme", xpp.getLineNumber());
                        }
                    } else {
                        // invalid element
                        return LivebackScheme.schemeFail("invalid scheme",
                                                         xpp.getLineNumber());
                    }

                } else if (eventType == XmlPullParser.END_TAG) {
                    // 마지막으로 열린 태그를 얻는다.
                    String lastTag = nameStack.get(nameStack.size() - 1);

                    // Every end tag must close the most recently opened name. On a match the name
                    // is popped; otherwise the scheme fails.
                    DebugInfo.logScheme("[LivebackPage.loadScheme]</" +
                                        xpp.getName() + ">");

                    // 닫는 tag 와 일치하다면
                    if (lastTag.equals(xpp.getName())) {
                        // 상위 tag 를 하나 지운다.
                        nameStack.remove(nameStack.size() - 1);

                        // background 또는 page 가 닫히면 종료한다.
                        if (lastTag.equals("background") ||
                            lastTag.equals("page")) {
                            // Parsing stops on the end of background or page and leaves the parser
                            // on that end tag. Other end tags only pop the stack.
                            break;
                        }
                    } else {
                        // wrong xml
                        DebugInfo.logScheme(
                            "[LivebackPage.loadScheme]loadScheme : not match tag!");
                        return LivebackScheme.schemeFail("invalid scheme",
                            xpp.getLineNumber());
                    }
                }
                // Moves to the next event after each handled one, including after delegated
                // children return.
                xpp.next();
            }
        } catch (XmlPullParserException e) {
            // Parser and IO exceptions are printed and turned into a plain failure result, so
            // callers only see false.
            e.printStackTrace();
            return LivebackScheme.schemeFail("unknown error");
        } catch (IOException e) {
            e.printStackTrace();
            return LivebackScheme.schemeFail("unknown error");
        }

        nameStack.clear();

        return true;
    }

    /**
     * Prepares objects, then components, then the Actioner. Later calls do nothing once mApplied
     * is set.
     */
    public void apply() {
        if (!mApplied) {
            if (mObjManager != null) {
                mObjManager.apply();
            }

            if (mComponentManager != null) {
                mComponentManager.apply();
            }

            if (mActioner != null) {
                mActioner.apply();
            }

            mApplied = true;
        }
    }

    /**
     * On the first call after a pause it registers the update token and resumes objects,
     * components, any pending target page and the Actioner, in that order. needUpdate requests a
     * redraw even when the page was already running.
     */
    public void resume(boolean needUpdate) {
        if (!mResume) {
            UpdateProxy updateProxy = UpdateProxy.getInstance((Updater) mDrawer);
            if (updateProxy != null) {
                updateProxy.registerUpdateToken(mUpdateToken);
            }

            if (mObjManager != null) {
                mObjManager.resume();
            }

            if (mComponentManager != null) {
                mComponentManager.resume();
            }

            if (mChangeToPage != null) {
                mChangeToPage.resume(needUpdate);
            }

            if (mActioner != null) {
                mActioner.resume();
            }

            mResume = true;
        }

        // The redraw request needs a drawer and a token, and it goes out whether or not this call
        // did the resume work.
        if (needUpdate && mDrawer != null && mUpdateToken != null) {
            mUpdateToken.invalidate();
        }
    }

    /**
     * Reverses resume in the same order, including the pending target page. It does nothing if the
     * page is not running.
     */
    public void pause() {
        if (mResume) {
            UpdateProxy updateProxy = UpdateProxy.getInstance((Updater) mDrawer);
            if (updateProxy != null) {
                updateProxy.unregisterUpdateToken(mUpdateToken);
            }

            if (mObjManager != null) {
                mObjManager.pause();
            }

            if (mComponentManager != null) {
                mComponentManager.pause();
            }

            if (mChangeToPage != null) {
                mChangeToPage.pause();
            }

            if (mActioner != null) {
                mActioner.pause();
            }

            mResume = false;
        }
    }

    /**
     * 동작중 여부
     *
     * @return
     */
    boolean isResume() {
        return mResume;
    }

    /**
     * Recycles both managers and drops them, so later draw and touch calls skip them. The Actioner
     * is recycled but kept, and the image's drawable callback is cleared before the image is
     * dropped.
     */
    public void recycle() {
        DebugInfo.log("[LivebackPage.recycle]");

        if (mObjManager != null) {
            mObjManager.recycle();
            mObjManager = null;
        }

        if (mComponentManager != null) {
            mComponentManager.recycle();
            mComponentManager = null;
        }

        if (mActioner != null) {
            mActioner.recycle();
        }
        mPageDrawable.setCallback(null);
        mPageDrawable = null;
    }

    /**
     * Passes the bind flag to objects, components and the Actioner alike.
     */
    void bindAction(boolean isBind) {
        if (mObjManager != null) {
            mObjManager.bindAction(isBind);
        }

        if (mComponentManager != null) {
            mComponentManager.bindAction(isBind);
        }

        if (mActioner != null) {
            mActioner.bind(isBind);
        }
    }

    /**
     * 화면에 맞게 출력한다.
     *
     * @param width
     * @param height
     */
    void fitScreen(int width, int height) {
        // Scale is screen size over image size on each axis on its own, so the aspect ratio can
        // change. For example, a 540x960 image on a 1080x1920 screen gives 2.0 and 2.0. Equal
        // sizes set exactly 1.0.
        BitmapDrawable pageDrawable = mPageDrawable;

        // drawable 의 사아즈를 얻는다.
        int imageWidth = pageDrawable.getIntrinsicWidth();
        int imageHeight = pageDrawable.getIntrinsicHeight();

        // 크기가 같다면
        if (imageWidth == width && imageHeight == height) {
            mFitRatioWidth = 1.0f;
            mFitRatioHeight = 1.0f;
        } else {
            mFitRatioWidth = (float) width / (float) imageWidth;
            mFitRatioHeight = (float) height / (float) imageHeight;
        }

        // Kept so that drawAfter can fit the target page to the same screen.
        mFitScreenWidth = width;
        mFitScreenHeight = height;

        mFitScreen = true;
    }

    /**
     * clearDelta and setDelta only reach objects; clocks and the Actioner are not moved.
     */
    public void clearDelta() {
        if (mObjManager != null) {
            mObjManager.clearDelta();
        }
    }

    public void setDelta(int deltaX, int deltaY) {
        if (mObjManager != null) {
            mObjManager.setDelta(deltaX, deltaY);
        }
    }

    public boolean onTouchEvent(MotionEvent ev) {
        /* 애니메이션 실행 중이면... */
        if (!mResume || mPageTransitionEffect != null) {
            // While paused or while a page change effect is set, touches are ignored and reported
            // as not handled.
            return false;
        }

        int action = ev.getAction();
        boolean isDiffEvent = false;

        if (mObjManager != null) {
            // Drag tracking runs only when the page has objects; the tap test below runs
            // regardless.
            if (action == MotionEvent.ACTION_DOWN) {
                // 배경 위치 변화 감지 반응을 초기화한다.
                mTrackingBaseX = ev.getX();
                mTrackingBaseY = ev.getY();

                mTrackingDeltaX = 0;
                mTrackingDeltaY = 0;
            } else if (action == MotionEvent.ACTION_MOVE) {
                // Offset from the down point. It is truncated to int and then divided by four with
                // an arithmetic shift.
                int thisDeltaX = (int) (ev.getX() - mTrackingBaseX);
                int thisDeltaY = (int) (ev.getY() - mTrackingBaseY);

                // 위치 조정
                thisDeltaX >>= 2;
                thisDeltaY >>= 2;

                // Only the change since the last move is sent. For example, moves of 10px and then
                // 22px give quarter offsets of 2 and 5, so setDelta receives 2 and then 3.
                int x = thisDeltaX - mTrackingDeltaX;
                int y = thisDeltaY - mTrackingDeltaY;

                mObjManager.setDelta(x, y);

                mTrackingDeltaX = thisDeltaX;
                mTrackingDeltaY = thisDeltaY;
            } else if (action == MotionEvent.ACTION_UP) {
                // Lifting the finger resets tracking and tells the object manager to clear its
                // offset.
                mTrackingDeltaX = 0;
                mTrackingDeltaY = 0;

                mObjManager.clearDelta();
            }
        }

        // x is shifted by the screen offset, so taps are matched in page space; y is used
        // unchanged.
        int nowX = (int) (ev.getX() + mScreenOffset);
        int nowY = (int) ev.getY();

        // 터치이벤트를 확인한다.
        if (action == MotionEvent.ACTION_DOWN) {
            // The down point is stored for the tap test and for getTouchX/getTouchY.
            mTouchPoint.x = nowX;
            mTouchPoint.y = nowY;
        } else if (action == MotionEvent.ACTION_UP) {
            // 타입터치 범위일 경우에만 체크 한다.
            if (Math.abs(mTouchPoint.x - nowX) <= mTouchSlop &&
                Math.abs(mTouchPoint.y - nowY) <= mTouchSlop) {
                // This branch runs only for a tap. For example, with a slop of 16, a down at
                // (100,200) and an up at (110,190) counts as a tap.
                DebugInfo.log("[LivebackPage.onTouchEvent]mObjManager=" +
                              mObjManager);

                // 먼저 처리한 쪽이 있으면 나머지는 호출하지 않는다.
                if (mObjManager != null) {
                    // Handlers are tried in priority order: objects, then components, then the
                    // Actioner. Each gets the down point, and the first to report handling stops
                    // the rest.
                    if (mObjManager.onTouch(mTouchPoint.x, mTouchPoint.y)) {
                        isDiffEvent = true;
                    }
                }

                if (!isDiffEvent && mComponentManager != null) {
                    if (mComponentManager.onTouch(mTouchPoint.x, mTouchPoint.y)) {
                        isDiffEvent = true;
                    }
                }

                if (!isDiffEvent && mActioner.onTouch(mTouchPoint.x, mTouchPoint.y)) {
                    isDiffEvent = true;
                }
            }
        }

        // True only when an up event was a tap and one of the handlers consumed it.
        return isDiffEvent;
    }

    /**
     * preUpdate and postUpdate only reach the object manager, through prepare and next.
     */
    public void preUpdate() {
        if (mObjManager != null) {
            mObjManager.prepare();
        }
    }

    public void postUpdate() {
        if (mObjManager != null) {
            mObjManager.next();
        }
    }

    public void setActionState(String actionState) {
        if (mActioner != null) {
            mActioner.setActionState(actionState);
        }
    }

    public Actioner getActioner() {
        return mActioner;
    }

    public void pauseAction() {
        if (mActioner != null) {
            mActioner.pauseAction();
        }
    }

    public void resumeAction() {
        if (mActioner != null) {
            mActioner.resumeAction();
        }
    }

    public void cancelAction() {
        if (mActioner != null) {
            mActioner.cancelAction();
        }
    }

    public void enableTrigger(String triggerId, boolean enabled) {
        if (mActioner != null) {
            mActioner.enableTrigger(triggerId, enabled);
        }
    }

    /**
     * Reports false when there is no Actioner.
     */
    public boolean isTriggerEnable(String triggerId) {
        if (mActioner != null) {
            return mActioner.isTriggerEnable(triggerId);
        } else {
            return false;
        }
    }

    /**
     * Turns the stored screen point back into image pixels. For example, x 300 at ratio 1.5 gives
     * 200. The x value already includes the screen offset.
     */
    public int getTouchX() {
        return (int) (mTouchPoint.x / mFitRatioWidth);
    }

    public int getTouchY() {
        return (int) (mTouchPoint.y / mFitRatioHeight);
    }

    /**
     * The page itself always sits at the origin.
     */
    public int getPosX() {
        return 0;
    }

    public int getPosY() {
        return 0;
    }

    public Actioner getActionerById(String actionerId) {
        if (mActioner != null) {
            return mActioner.getActionerById(actionerId);
        }

        return null;
    }

    /**
     * Looks up an Actioner by id through this page's Actioner and returns its target, or null when
     * either step finds nothing.
     */
    public ActionTarget getActionTarget(String actionerId) {
        Actioner actioner;

        if (mActioner != null &&
            (actioner = mActioner.getActionerById(actionerId)) != null) {
            return actioner.getActionTarget();
        } else {
            return null;
        }
    }

    public Context getContext() {
        return mContext;
    }

    /* 페이지 체인지 에이션시에 교체될 페이지를 위에 그린다. */
    public void drawAfter(Canvas c, Paint p) {
        // During a page change it draws the whole target page, fitting it to this page's screen
        // size first if needed. Otherwise it draws the incoming background bitmap with this page's
        // ratios for a background swap.
        if (mPageTransitionDraw && mChangeToPage != null) {
            if (!mChangeToPage.mFitScreen) {
                mChangeToPage.fitScreen(mFitScreenWidth, mFitScreenHeight);
            }

            mChangeToPage.updateForNoTransition(c, p);
        } else {
            c.save();
            c.scale(mFitRatioWidth, mFitRatioHeight);

            c.drawBitmap(mToPageDrawable.getBitmap(), 0, 0, p);
            c.restore();
        }
    }

    public void drawBefore(Canvas c, Paint p) {
        // During a page change it draws this whole page. Otherwise it draws only the current
        // background bitmap, without objects or clocks.
        if (mPageTransitionDraw) {
            updateForNoTransition(c, p);
        } else {
            c.save();
            c.scale(mFitRatioWidth, mFitRatioHeight);

            c.drawBitmap(mPageDrawable.getBitmap(), 0, 0, p);
            c.restore();
        }
    }

    public int getLeftPosition() {
        return 0;
    }

    public int getTopPosition() {
        return 0;
    }

    /**
     * The size is the image's intrinsic size in image pixels, not the fitted size.
     */
    public int getWidth() {
        return mPageDrawable == null ? -1 : mPageDrawable.getIntrinsicWidth();
    }

    public int getHeight() {
        return mPageDrawable == null ? -1 : mPageDrawable.getIntrinsicHeight();
    }

    public void createObject(String objType, int x, int y) {
        if (mObjManager != null) {
            mObjManager.createObject(objType, x, y);
        }
    }

    /**
     * While the effect is non-null, draw hands rendering to it and onTouchEvent ignores input,
     * until endTransition clears it.
     */
    public void setPageChangeEffect(Effect effect, boolean toLeft) {
        mPageTransitionEffect = effect;
        mPageTransitionDirectionToLeft = toLeft;
    }

    /**
     * Finds the target page by name through a CommonLivebackDrawer. It returns true only when a
     * page is found; with any other drawer it returns false and leaves the target unchanged.
     */
    public boolean setToPage(String pageName) {
        if (mDrawer instanceof CommonLivebackDrawer) {
            CommonLivebackDrawer commonLivebackDrawer = (CommonLivebackDrawer) mDrawer;

            mChangeToPage = commonLivebackDrawer.getPage(pageName);
            Log.d("LivebackPage", "[setToPage]" +
                  mActioner.getActionerId() +
                  " mChangeToPage=" +
                  mChangeToPage);

            return mChangeToPage != null ? true : false;
        } else {
            return false;
        }
    }

    /**
     * Applies the target page once before it is drawn. mChangeToPage must already be set by
     * setToPage.
     */
    public void prepareTransition() {
        if (!mChangeToPage.mApplied) {
            mChangeToPage.apply();
        }
    }

    /**
     * Requests a redraw for the next transition frame, but only while the page is running.
     */
    public void updateTransition() {
        if (mResume && mUpdateToken != null) {
            mUpdateToken.invalidate();
        }
    }

    /**
     * Hands control to the target page through the drawer, then clears the target and effect, so
     * draw returns to the normal path and touches are handled again.
     */
    public void endTransition() {
        if (mDrawer instanceof CommonLivebackDrawer) {
            CommonLivebackDrawer commonLivebackDrawer = (CommonLivebackDrawer) mDrawer;

            if (mChangeToPage != null) {
                commonLivebackDrawer.changePage(this, mChangeToPage);
            }
        }

        mChangeToPage = null;
        mPageTransitionEffect = null;
    }

    public int getObjectCount(String objType) {
        return (mObjManager != null) ? mObjManager.getObjectCount(objType) : 0;
    }

    /**
     * Taken into account from the next touch event on.
     */
    void setScreenOffset(float screenOffset) {
        mScreenOffset = screenOffset;
    }

    /**
     * Passes focus to the Actioner.
     */
    public void onFocusSet() {
        mActioner.onFocusSet();
    }

    /**
     * Fit 한 이미지의 높이 비율을 반환한다.
     *
     * @return 이미지 높이 비율
     */
    public float getFitRatioHeight() {
        // Before fitScreen the ratio is computed on every call from the drawer's screen height and
        // the image height. After it, the stored value is returned.
        return !mFitScreen ? (float) mDrawer.getScreenHeight() /
               (float) mPageDrawable.getIntrinsicHeight() : mFitRatioHeight;
    }

    /**
     * Fit 한 이미지의 너비 비율을 반환한다.
     *
     * @return 이미지 너비 비율
     */
    public float getFitRatioWidth() {
        // Same rule as the height ratio, using the screen width over the image width.
        return !mFitScreen ? (float) mDrawer.getScreenWidth() /
               (float) mPageDrawable.getIntrinsicWidth() : mFitRatioWidth;
    }

    /**
     * 현재 페이지의 이미지를 설정합니다.
     *
     * @param image
     */
    public void setImage(BitmapDrawable image) {
        // Replaces the image without changing the fit ratios, so an image of a different size is
        // drawn with the old scale.
        mPageDrawable = image;
    }

    /**
     * 교체할 이미지, 이미지의 명칭을 설정합니다.
     *
     * @param toImage
     * @param toImageName
     */
    public void setToImage(BitmapDrawable toImage, String toImageName) {
        // The name changes at once, while the current image stays until replaced, so getImageName
        // reports the incoming image during a swap.
        mToPageDrawable = toImage;
        mImageName = toImageName;
    }

    /**
     * 설정된 이미지 명칭을 반환한다.
     *
     * @return 이미지 명칭
     */
    public String getImageName() {
        return mImageName;
    }

    /**
     * 이미지 교체 이펙트를 설정합니다.
     *
     * @param effect
     * @param dir
     */
    public void setEffect(final Effect effect, final boolean dir) {
        // While an effect is set, updateForNoTransition draws the background through it instead of
        // as a plain bitmap.
        mBackgroundTransitionEffect = effect;
        mBackgroundTransitionDirectionToLeft = dir;
    }

    /**
     * 애니메이션 효과 적용시에 사용한다.
     */
    @Override
    public void startUpdate() {
        // Marks the start of a running animation on the update token, if one exists.
        if (mUpdateToken != null) {
            mUpdateToken.addAnimation();
        }
    }

    /**
     * 애니메이션이 중지될 때 사용한다.
     */
    @Override
    public void stopUpdate() {
        // Removes one running animation from the update token, pairing with startUpdate.
        if (mUpdateToken != null) {
            mUpdateToken.removeAnimation();
        }
    }
}
