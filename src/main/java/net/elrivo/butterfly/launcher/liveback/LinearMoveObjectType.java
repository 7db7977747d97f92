/*
 * Builds a live-background object type from an <object> scheme element and produces items that
 * move in a straight line, each from a random start area toward a random end point. loadScheme
 * reads the image, the timing, the direction, the angle and speed ranges, and the start and end
 * bounds; a bound can be absolute or a percentage of the page size. Each item draws its own speed,
 * angle, start and end in identify. Each next() call advances the item by a weighted step until it
 * would pass its end, and then it asks the callback to remove it. Items come from and return to
 * one static pool that all instances share. When resumed with a positive creation interval, a
 * Handler-posted runnable creates and adds a new item at each interval.
 */
package net.elrivo.butterfly.launcher.liveback;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;

import java.io.IOException;
import java.util.ArrayList;

import net.elrivo.butterfly.launcher.liveback.common.DebugInfo;
import net.elrivo.butterfly.launcher.liveback.common.LivebackScheme;
import net.elrivo.butterfly.launcher.themeservice.AbstractThemePackage;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class LinearMoveObjectType extends ObjectType {

    /**
     * Direction codes kept in mDirection. They pick which axis is the main axis of travel, and
     * which sign, for both identify and next().
     */
    public static final int THEME_OBJECTTYPE_DIRECTION_DOWN = 0;
    public static final int THEME_OBJECTTYPE_DIRECTION_UP = 1;
    public static final int THEME_OBJECTTYPE_DIRECTION_RIGHT = 2;
    public static final int THEME_OBJECTTYPE_DIRECTION_LEFT = 3;

    /**
     * Pool capacity; recycled items beyond this count are dropped rather than stored.
     */
    private static final int MAX_POOL_SIZE = 100;
    /**
     * Shared by every LinearMoveObjectType, so an item recycled by one type can be reused by
     * another; identify rebinds it to the requesting type.
     */
    private static ArrayList<LinearMoveObjectItem> sPool = new ArrayList<LinearMoveObjectItem>();


    /**
     * Bitmap drawn for every item; it also supplies each item's width and height, so it must be
     * loaded before any item is created.
     */
    private BitmapDrawable mImage;

    private int mMinSpeed;
    private int mMaxSpeed;
    private float mMinAngle;
    private float mMaxAngle;

    /**
     * Start and end bounds from the scheme; each value is in pixels, or a percentage when its
     * matching ratio flag is set.
     */
    private int mStartXMin;
    private int mStartXMax;
    private int mStartYMin;
    private int mStartYMax;
    private int mEndXMin;
    private int mEndXMax;
    private int mEndYMin;
    private int mEndYMax;
    /**
     * True when the matching bound was written with '%' in the scheme, e.g. "25%" stores 25 here
     * and sets this flag.
     */
    private boolean mIsStartXMinRatio;
    private boolean mIsStartXMaxRatio;
    private boolean mIsStartYMinRatio;
    private boolean mIsStartYMaxRatio;
    private boolean mIsEndXMinRatio;
    private boolean mIsEndXMaxRatio;
    private boolean mIsEndYMinRatio;
    private boolean mIsEndYMaxRatio;
    int mDirection;
    /**
     * When false, setDelta and clearDelta are ignored, so the tracking deltas stay 0 and items
     * never follow touch.
     */
    boolean mTouchTracking;

    /**
     * Touch offset added each frame to the cross axis of every item of this type; x for up/down
     * travel, y for left/right.
     */
    int mTrackingDeltaX = 0;
    int mTrackingDeltaY = 0;


    /**
     * Created lazily on the first pause, resume or creation tick, so it is bound to the looper of
     * the thread that first makes that call.
     */
    private Handler mHandler = null;
    private ObjectCreateRunnable mCreateRunnable = null;


    public LinearMoveObjectType(ObjectManager manager) {
        super(manager);
    }

    @Override
    public boolean loadScheme(XmlPullParser parser, AbstractThemePackage res) {

        // Stack of open tags; only "object" is ever pushed, so any other element nested inside it
        // yields an end tag that does not match and loading fails.
        ArrayList<String> xmlPath = new ArrayList<String>();

        try {

            // Starts at the parser's current event, which is expected to be the <object> start
            // tag, and loops until its matching end tag.
            while (true) {
                int eventType = parser.getEventType();

                String tag = parser.getName();

                if(eventType == XmlPullParser.START_TAG) {

                    if(tag.equals("object")) {

                        int attrCount = parser.getAttributeCount();
                        for(int i = 0; i < attrCount; i++) {
                            String attrName = parser.getAttributeName(i);
                            String attrValue = parser.getAttributeValue(i);

                            if( attrName.equals("src") ) {
                                // The src value is a path relative to metainfo/liveback/ in the
                                // theme package; a missing resource fails the whole scheme.
                                mImage = (BitmapDrawable)res.getThemedDrawableLiveback("metainfo/liveback/" + attrValue, true, false);

                                if( mImage == null ) {
                                    return LivebackScheme.schemeFail("resource not found " + attrValue, parser.getLineNumber());
                                }

                                // Bounds are set to the bitmap's own size, e.g. 64x32 gives bounds
                                // (0,0,64,32).
                                mImage.setBounds(0, 0, mImage.getIntrinsicWidth(), mImage.getIntrinsicHeight());
                            } else if ( attrName.equals("creationInterval") ) {
                                mCreationInterval = Integer.parseInt(attrValue);
                            } else if (attrName.equals("direction")){
                                boolean isValueOk = false;
                                // The value must be listed in the scheme's allowed directions
                                // before getDirection maps it to a code.
                                for (int ruleIndex = 0 ; ruleIndex < LivebackScheme.PROPERTY_OBJECT_DIRECTION_VALUE.length ; ruleIndex++) {
                                    if (attrValue.equals(LivebackScheme.PROPERTY_OBJECT_DIRECTION_VALUE[ruleIndex])) {
                                        isValueOk = true;
                                        break;
                                    }
                                }
                                if (!isValueOk) {
                                    return LivebackScheme.schemeFail("unknown attribute value", parser.getLineNumber());
                                }
                                mDirection = LinearMoveObjectType.getDirection(attrValue);
                            } else if (attrName.equals("minAngle")) {
                                mMinAngle = Float.parseFloat(attrValue);
                            } else if (attrName.equals("maxAngle")) {
                                mMaxAngle = Float.parseFloat(attrValue);
                            } else if (attrName.equals("startMinX")) {
                                // A percent value keeps only the digits before '%', e.g. "50%"
                                // stores 50 with the ratio flag on; the pixel value is worked out
                                // later against the page size.
                                if (attrValue.contains("%")) {
                                    mIsStartXMinRatio = true;
                                    mStartXMin = Integer.parseInt(attrValue.substring(0, attrValue.indexOf("%")));
                                } else {
                                    mIsStartXMinRatio = false;
                                    mStartXMin = Integer.parseInt(attrValue);
                                }
                            } else if (attrName.equals("startMaxX")) {
                                if (attrValue.contains("%")) {
                                    mIsStartXMaxRatio = true;
                                    mStartXMax = Integer.parseInt(attrValue.substring(0, attrValue.indexOf("%")));
                                } else {
                                    mIsStartXMaxRatio = false;
                                    mStartXMax = Integer.parseInt(attrValue);
                                }
                            } else if (attrName.equals("startMinY")) {
                                if (attrValue.contains("%")) {
                                    mIsStartYMinRatio = true;
                                    mStartYMin = Integer.parseInt(attrValue.substring(0, attrValue.indexOf("%")));
                                } else {
                                    mIsStartYMinRatio = false;
                                    mStartYMin = Integer.parseInt(attrValue);
                                }
                            } else if (attrName.equals("startMaxY")) {
                                if (attrValue.contains("%")) {
                                    mIsStartYMaxRatio = true;
                                    mStartYMax = Integer.parseInt(attrValue.substring(0, attrValue.indexOf("%")));
                                } else {
                                    mIsStartYMaxRatio = false;
                                    mStartYMax = Integer.parseInt(attrValue);
                                }
                            } else if (attrName.equals("endMinX")){
                                if (attrValue.contains("%")) {
                                    mIsEndXMinRatio = true;
                                    mEndXMin = Integer.parseInt(attrValue.substring(0, attrValue.indexOf("%")));
                                } else {
                                    mIsEndXMinRatio = false;
                                    mEndXMin = Integer.parseInt(attrValue);
                                }
                            } else if (attrName.equals("endMaxX")) {
                                if (attrValue.contains("%")) {
                                    mIsEndXMaxRatio = true;
                                    mEndXMax = Integer.parseInt(attrValue.substring(0, attrValue.indexOf("%")));
                                } else {
                                    mIsEndXMaxRatio = false;
                                    mEndXMax = Integer.parseInt(attrValue);
                                }
                            } else if (attrName.equals("endMinY")) {
                                if (attrValue.contains("%")) {
                                    mIsEndYMinRatio = true;
                                    mEndYMin = Integer.parseInt(attrValue.substring(0, attrValue.indexOf("%")));
                                } else {
                                    mIsEndYMinRatio = false;
                                    mEndYMin = Integer.parseInt(attrValue);
                                }
                            } else if (attrName.equals("endMaxY")) {
                                if (attrValue.contains("%")) {
                                    mIsEndYMaxRatio = true;
                                    mEndYMax = Integer.parseInt(attrValue.substring(0, attrValue.indexOf("%")));
                                } else {
                                    mIsEndYMaxRatio = false;
                                    mEndYMax = Integer.parseInt(attrValue);
                                }
                            } else if (attrName.equals("minSpeed")) {
                                mMinSpeed = Integer.parseInt(attrValue);
                            } else if (attrName.equals("maxSpeed")) {
                                mMaxSpeed = Integer.parseInt(attrValue);
                            } else if (attrName.equals("touchTracking")) {
                                mTouchTracking = Boolean.parseBoolean(attrValue);
                            } else {
                                // Any attribute not handled above rejects the scheme.
                                return LivebackScheme.schemeFail("unknown attribute", parser.getLineNumber());
                            }
                        }

                        DebugInfo.logScheme("[LinearMoveObjectType.loadScheme]<" + tag + ">");

                        xmlPath.add(tag);
                    }

                } else if(eventType == XmlPullParser.END_TAG) {

                    // The top of the stack is the innermost open tag that was pushed; the closing
                    // tag must name it.
                    String path = xmlPath.get(xmlPath.size() - 1);

                    DebugInfo.logScheme("[LinearMoveObjectType.loadScheme]</" + parser.getName() + ">");

                    if(path.equals(parser.getName())) {
                        xmlPath.remove(xmlPath.size() - 1);

                        if(path.equals("object")) {
                            // Leaving the loop here leaves the parser positioned on </object>.
                            break;
                        }
                    } else {
                        DebugInfo.logScheme("[LinearMoveObjectType.loadScheme]loadScheme : not match tag!");
                        return LivebackScheme.schemeFail("invalid scheme", parser.getLineNumber());
                    }

                }

                // Advances only at the end of the loop, so the first pass examines the event the
                // caller left the parser on.
                parser.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            return LivebackScheme.schemeFail("unknown error");
        } catch (IOException e) {
            e.printStackTrace();
            return LivebackScheme.schemeFail("unknown error");
        }

        // A creation timer is set up only for a positive interval; otherwise pause and resume
        // schedule nothing.
        if (mCreationInterval > 0) {
            mCreateRunnable = new ObjectCreateRunnable(this);
        }

        xmlPath.clear();

        return true;


    }

    @Override
    public ObjectItem newObjectItem() {
        // obtain already runs identify once; this call repeats it, so speed, angle, start and end
        // are drawn again.
        LinearMoveObjectItem item = obtain(this);
        item.identify(this);

        return item;
    }

    @Override
    public ObjectItem newObjectItem(int x, int y) {
        LinearMoveObjectItem item = obtain(this);
        // obtain's identify(type) sets width and height; this overload then replaces the motion
        // and start point and fixes the start at (x, y).
        item.identify(this, x, y);

        return item;
    }

    private void draw(Canvas canvas, Paint paint, int x, int y) {
        // Draws at the item's top-left corner without scaling.
        Bitmap bitmap = mImage.getBitmap();
        canvas.drawBitmap(bitmap, (float)x, (float)y, paint);
    }

    @Override
    public void setDelta(int trackingDeltaX, int trackingDeltaY) {
        // Stored only for touch-tracking types; every item of this type reads these values on its
        // next step.
        if (mTouchTracking) {
            mTrackingDeltaX = trackingDeltaX;
            mTrackingDeltaY = trackingDeltaY;
        }
    }

    @Override
    public void clearDelta() {
        if (mTouchTracking) {
            mTrackingDeltaX = 0;
            mTrackingDeltaY = 0;
        }
    }


    /**
     * One moving instance; it holds its own base step, its weighted step and its end point, and
     * reads the type's direction, weight and tracking deltas.
     */
    private static class LinearMoveObjectItem extends ObjectItem {

        /**
         * Degrees-to-radians factor; the scheme's angles are in degrees.
         */
        private static final double ANGLE_FACTOR = Math.PI / 180;


        protected LinearMoveObjectType mLinearMoveObjectType;

        /**
         * Unweighted per-frame step from speed and angle, before the type's weight is applied.
         */
        private int mDeltaX;
        private int mDeltaY;
        /**
         * Step actually applied each frame: base step minus base step times weight, e.g. delta 10
         * and weight 0.3 give 10 - 3 = 7.
         */
        private int mWeightedDeltaX;
        private int mWeightedDeltaY;

        /**
         * Point at which the item is removed; only its main-axis coordinate is compared in next().
         */
        private Point mEndXY = new Point();

        /**
         * Weight used for the current weighted deltas; next() compares it with the type's weight
         * to spot changes.
         */
        private float mWeight;

        /**
         * Reads the image size, so the type's image must already be loaded.
         */
        private LinearMoveObjectItem(LinearMoveObjectType type) {
            super();
            mType = type;
            mLinearMoveObjectType = type;

            mWidth = mLinearMoveObjectType.mImage.getIntrinsicWidth();
            mHeight = mLinearMoveObjectType.mImage.getIntrinsicHeight();
        }

        @Override
        public void apply() {

        }

        @Override
        public void pause() {

        }

        @Override
        public void resume() {

        }

        @Override
        public void next() {

            // Recomputes the weighted step only when the type's weight changed since the last
            // frame, so a weight change takes effect on the very next step.
            if(mWeight != mType.mWeight)
            {
                mWeightedDeltaX = mDeltaX - (int)(mDeltaX * mType.mWeight);
                mWeightedDeltaY = mDeltaY - (int)(mDeltaY * mType.mWeight);
                mWeight = mType.mWeight;
            }

            // Each direction first checks whether the next main-axis step would pass the end
            // coordinate; if it would, the item asks to be removed and does not move.
            switch(mLinearMoveObjectType.mDirection) {
                case LinearMoveObjectType.THEME_OBJECTTYPE_DIRECTION_DOWN:
                    // Down: y grows; removal happens when y + step > end y, e.g. y 990, step 15,
                    // end 1000 gives 1005 > 1000.
                    if( (mXY.y + mWeightedDeltaY) > mEndXY.y ) {
                        mType.mObjectItemCallback.onRequestRemoveObject(this, true);
                    } else {
                        mXY.y += mWeightedDeltaY;
                        // The cross axis moves by the angle's component plus the touch-tracking
                        // offset.
                        mXY.x += mWeightedDeltaX + mLinearMoveObjectType.mTrackingDeltaX;
                    }
                    break;
                case LinearMoveObjectType.THEME_OBJECTTYPE_DIRECTION_UP:
                    // Up: y shrinks by the step, so the end y is expected above the start.
                    if( (mXY.y - mWeightedDeltaY) < mEndXY.y ) {
                        mType.mObjectItemCallback.onRequestRemoveObject(this, true);
                    } else {
                        mXY.y -= mWeightedDeltaY;
                        mXY.x += mWeightedDeltaX + mLinearMoveObjectType.mTrackingDeltaX;
                    }
                    break;
                case LinearMoveObjectType.THEME_OBJECTTYPE_DIRECTION_RIGHT:
                    // Right: x grows; the tracking offset goes to y, the cross axis.
                    if( (mXY.x + mWeightedDeltaX) > mEndXY.x ) {
                        mType.mObjectItemCallback.onRequestRemoveObject(this, true);
                    } else {
                        mXY.x += mWeightedDeltaX;
                        mXY.y += mWeightedDeltaY + mLinearMoveObjectType.mTrackingDeltaY;
                    }
                    break;
                case LinearMoveObjectType.THEME_OBJECTTYPE_DIRECTION_LEFT:
                    // Left: x shrinks; removal happens once x - step would drop below the end x.
                    if( (mXY.x - mWeightedDeltaX) < mEndXY.x ) {
                        mType.mObjectItemCallback.onRequestRemoveObject(this, true);
                    } else {
                        mXY.x -= mWeightedDeltaX;
                        mXY.y += mWeightedDeltaY + mLinearMoveObjectType.mTrackingDeltaY;
                    }
                    break;
            }
        }

        @Override
        public void draw(Canvas canvas, Paint paint) {
            mLinearMoveObjectType.draw(canvas, paint, mXY.x, mXY.y);
        }

        @Override
        public void recycle() {
            // Returns the item to the shared pool if it holds fewer than MAX_POOL_SIZE items.
            LinearMoveObjectType.recycle(this);
        }

        @Override
        public void bind(boolean which) {

        }

        /**
         * Sets up a fresh random motion: speed and angle come from the type's ranges, the step is
         * split by angle, and the start and end are drawn within the resolved bounds.
         */
        public void identify(LinearMoveObjectType type) {
            mType = type;
            mLinearMoveObjectType = type;

            mWidth = mLinearMoveObjectType.mImage.getIntrinsicWidth();
            mHeight = mLinearMoveObjectType.mImage.getIntrinsicHeight();

            mWeight = mType.mWeight;

            // Speed lies in [min, max); e.g. min 5, max 10 and random 0.5 give 5 + (int)2.5 = 7.
            // Equal min and max always give min.
            int speed = mLinearMoveObjectType.mMinSpeed + (int)((Math.random() * (mLinearMoveObjectType.mMaxSpeed - mLinearMoveObjectType.mMinSpeed)));
            // The random part is truncated to whole degrees before it is added, so the angle is
            // minAngle plus an integer.
            float angle = mLinearMoveObjectType.mMinAngle + (int)((Math.random() * (mLinearMoveObjectType.mMaxAngle - mLinearMoveObjectType.mMinAngle)));

            double angle_radian = angle * ANGLE_FACTOR;

            switch(mLinearMoveObjectType.mDirection) {
                case LinearMoveObjectType.THEME_OBJECTTYPE_DIRECTION_DOWN:
                case LinearMoveObjectType.THEME_OBJECTTYPE_DIRECTION_UP:
                    // For vertical travel, angle 0 is straight along y; e.g. speed 10 at 30
                    // degrees gives dx (int)5.0 = 5 and dy (int)8.66 = 8.
                    mDeltaX = (int)(speed * Math.sin(angle_radian));
                    mDeltaY = (int)(speed * Math.cos(angle_radian));

                    mWeightedDeltaX = mDeltaX - (int)(mDeltaX * mType.mWeight);
                    mWeightedDeltaY = mDeltaY - (int)(mDeltaY * mType.mWeight);
                    break;
                case LinearMoveObjectType.THEME_OBJECTTYPE_DIRECTION_RIGHT:
                case LinearMoveObjectType.THEME_OBJECTTYPE_DIRECTION_LEFT:
                    // For horizontal travel, cos goes to x and sin to y, so angle 0 is straight
                    // along x.
                    mDeltaX = (int)(speed * Math.cos(angle_radian));
                    mDeltaY = (int)(speed * Math.sin(angle_radian));

                    mWeightedDeltaX = mDeltaX - (int)(mDeltaX * mType.mWeight);
                    mWeightedDeltaY = mDeltaY - (int)(mDeltaY * mType.mWeight);

                    break;
            }

            int xmin, xmax;
            int ymin, ymax;

            int screenWidth = type.mObjectItemCallback.getWidth();
            int screenHeight = type.mObjectItemCallback.getHeight();

            // ratio values are percentages of the page size
            xmin = mLinearMoveObjectType.mIsStartXMinRatio? (int)((mLinearMoveObjectType.mStartXMin / 100f) * screenWidth) : mLinearMoveObjectType.mStartXMin;
            xmax = mLinearMoveObjectType.mIsStartXMaxRatio? (int)((mLinearMoveObjectType.mStartXMax / 100f) * screenWidth) : mLinearMoveObjectType.mStartXMax;
            ymin = mLinearMoveObjectType.mIsStartYMinRatio? (int)((mLinearMoveObjectType.mStartYMin / 100f) * screenHeight) : mLinearMoveObjectType.mStartYMin;
            ymax = mLinearMoveObjectType.mIsStartYMaxRatio? (int)((mLinearMoveObjectType.mStartYMax / 100f) * screenHeight) : mLinearMoveObjectType.mStartYMax;

            // Start is uniform in [min, max) on each axis; e.g. a "10%" to "90%" x range on a 1080
            // width resolves to 108 to 972.
            mXY.x = (int)(Math.random() * (xmax - xmin)) + xmin;
            mXY.y = (int)(Math.random() * (ymax - ymin)) + ymin;

            xmin = mLinearMoveObjectType.mIsEndXMinRatio?(int)((mLinearMoveObjectType.mEndXMin / 100f) * screenWidth) : mLinearMoveObjectType.mEndXMin;
            xmax = mLinearMoveObjectType.mIsEndXMaxRatio?(int)((mLinearMoveObjectType.mEndXMax / 100f) * screenWidth) : mLinearMoveObjectType.mEndXMax;
            ymin = mLinearMoveObjectType.mIsEndYMinRatio?(int)((mLinearMoveObjectType.mEndYMin / 100f) * screenHeight) : mLinearMoveObjectType.mEndYMin;
            ymax = mLinearMoveObjectType.mIsEndYMaxRatio?(int)((mLinearMoveObjectType.mEndYMax / 100f) * screenHeight) : mLinearMoveObjectType.mEndYMax;


            // End point is drawn the same way from the end bounds; only its main-axis coordinate
            // ends the motion.
            mEndXY.x = (int)(Math.random() * (xmax - xmin)) + xmin;
            mEndXY.y = (int)(Math.random() * (ymax - ymin)) + ymin;
        }

        /**
         * Places the item at the given point instead of a random start. Speed and angle are drawn
         * as in identify(LinearMoveObjectType), and the end bounds are resolved the same way,
         * with percentages taken of the page size.
         */
        public void identify(LinearMoveObjectType type, int x, int y) {
            mType = type;
            mLinearMoveObjectType = type;

            int speed = mLinearMoveObjectType.mMinSpeed + (int)((Math.random() * (mLinearMoveObjectType.mMaxSpeed - mLinearMoveObjectType.mMinSpeed)));
            float angle = mLinearMoveObjectType.mMinAngle + (int)((Math.random() * (mLinearMoveObjectType.mMaxAngle - mLinearMoveObjectType.mMinAngle)));

            double angle_radian = angle * ANGLE_FACTOR;

            switch(mLinearMoveObjectType.mDirection) {
                case LinearMoveObjectType.THEME_OBJECTTYPE_DIRECTION_DOWN:
                case LinearMoveObjectType.THEME_OBJECTTYPE_DIRECTION_UP:
                    mDeltaX = (int)(speed * Math.sin(angle_radian));
                    mDeltaY = (int)(speed * Math.cos(angle_radian));
                    break;
                case LinearMoveObjectType.THEME_OBJECTTYPE_DIRECTION_RIGHT:
                case LinearMoveObjectType.THEME_OBJECTTYPE_DIRECTION_LEFT:
                    mDeltaX = (int)(speed * Math.cos(angle_radian));
                    mDeltaY = (int)(speed * Math.sin(angle_radian));
                    break;
            }

            // Weight is stored here too, so next() does not recompute until the type's weight
            // changes.
            mWeightedDeltaX = mDeltaX - (int)(mDeltaX * mType.mWeight);
            mWeightedDeltaY = mDeltaY - (int)(mDeltaY * mType.mWeight);
            mWeight = mType.mWeight;

            mXY.x = x;
            mXY.y = y;

            int screenWidth = type.mObjectItemCallback.getWidth();
            int screenHeight = type.mObjectItemCallback.getHeight();
            int xmin = mLinearMoveObjectType.mIsEndXMinRatio?(int)((mLinearMoveObjectType.mEndXMin / 100f) * screenWidth) : mLinearMoveObjectType.mEndXMin;
            int xmax = mLinearMoveObjectType.mIsEndXMaxRatio?(int)((mLinearMoveObjectType.mEndXMax / 100f) * screenWidth) : mLinearMoveObjectType.mEndXMax;
            int ymin = mLinearMoveObjectType.mIsEndYMinRatio?(int)((mLinearMoveObjectType.mEndYMin / 100f) * screenHeight) : mLinearMoveObjectType.mEndYMin;
            int ymax = mLinearMoveObjectType.mIsEndYMaxRatio?(int)((mLinearMoveObjectType.mEndYMax / 100f) * screenHeight) : mLinearMoveObjectType.mEndYMax;

            mEndXY.x = xmin + (int)(Math.random() * (xmax - xmin));
            mEndXY.y = ymin + (int)(Math.random() * (ymax - ymin));
        }

    }

    /**
     * Maps a scheme direction word to its code; any other text gives -1.
     */
    public static int getDirection(String direction) {
        if( direction.equals("up")) {
            return THEME_OBJECTTYPE_DIRECTION_UP;
        } else if ( direction.equals("down")) {
            return THEME_OBJECTTYPE_DIRECTION_DOWN;
        } else if( direction.equals("left")) {
            return THEME_OBJECTTYPE_DIRECTION_LEFT;
        } else if( direction.equals("right")) {
            return THEME_OBJECTTYPE_DIRECTION_RIGHT;
        } else {
            return -1;
        }
    }

    /**
     * Dropped silently when the pool is full.
     */
    private static void recycle(LinearMoveObjectItem item) {
        if (sPool.size() < MAX_POOL_SIZE) {
            sPool.add(item);
        }
    }

    /**
     * Reuses the last pooled item if there is one, or else builds a new one; either way it is
     * identified for the given type before it is returned.
     */
    private static LinearMoveObjectItem obtain(LinearMoveObjectType type) {
        LinearMoveObjectItem obj;
        if (sPool.isEmpty()) {
            obj = new LinearMoveObjectItem(type);
            obj.identify(type);
        } else {
            int topIndex = sPool.size() - 1;
            obj = sPool.get(topIndex);
            obj.identify(type);
            // Removes the item by reference, which is the entry just read from the top.
            sPool.remove(obj);
        }

        return obj;
    }

    /**
     * Empties the shared pool for every type.
     */
    public static void clear() {
        if (sPool.isEmpty()) return;

        sPool.clear();
    }

    @Override
    public void recycle() {
        super.recycle();
    }

    @Override
    public void pause() {
        // Acts only while resumed; it cancels any pending creation tick before the base class
        // records the pause.
        if (mResume) {
            if (mCreateRunnable != null) {
                if (mHandler == null) {
                    mHandler = new Handler();
                }
                mHandler.removeCallbacks(mCreateRunnable);
            }
            super.pause();
        }
    }

    @Override
    public void resume() {
        if (!mResume) {
            if (mCreateRunnable != null) {
                if (mHandler == null) {
                    mHandler = new Handler();
                }

                // The first item appears one interval after resume, not at once.
                mHandler.postDelayed(mCreateRunnable, mCreationInterval);
            }
            super.resume();
        }
    }

    /**
     * Repeating creation tick: each run makes one item, hands it to the callback if one is set,
     * and reposts itself.
     */
    private class ObjectCreateRunnable implements Runnable {

        private LinearMoveObjectType mType;

        public ObjectCreateRunnable(LinearMoveObjectType type) {
            mType = type;
        }

        @Override
        public void run() {
            // Uses the pool path, so the item gets random start, end and motion.
            LinearMoveObjectItem obj = (LinearMoveObjectItem)mType.newObjectItem();
            if (mObjectItemCallback != null) {
                mObjectItemCallback.onRequestAddObject(obj, true);
            }

            // The interval is read again on every run, so a later change to it alters the spacing,
            // and a value of 0 or less stops the chain.
            long interval = mType.getCreationInterval();
            if (interval > 0) {
                if (mHandler == null) {
                    mHandler = new Handler();
                }

                mHandler.postDelayed(this, interval);
            }
        }
    }


}
