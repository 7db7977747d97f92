/*
 * Shows a memo box inside a theme-defined 4x4 widget layout and persists its text in the same
 * preferences file that the 4x3 memo uses, under a key made from the ItemInfo id. When the theme
 * changes, the widget queues a load of the stored text, builds its view from the theme's
 * widget.xml or a built-in layout, and initTheme picks out the background and the EditText by
 * their child tags. The loaded text reaches the box through updateMemoRunnable on the UI thread.
 * Pausing the page hides the keyboard and queues a save on the class's own single-thread executor.
 * Both paths require the view's tag to be an ItemInfo.
 */
package net.elrivo.butterfly.launcher.themewidget;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.elrivo.butterfly.launcher.ItemInfo;
import net.elrivo.butterfly.launcher.R;
import net.elrivo.butterfly.launcher.themeservice.AbstractThemePackage;

/**
 * Theme memo widget(4x4)
 */
public class Memo_4x4 extends FrameLayout implements IThemeWidget {
    /**
     * Every theme lookup starts with this prefix, for example "metainfo/memo_4x4/widget.xml".
     */
    private static final String PATH_PREFIX = "metainfo/memo_4x4/";
    private static final String TAG = "InternalWidget";
    /**
     * Always true, so each Log.d below executes.
     */
    private static final boolean DEBUG = true;

    private EditText mEditText = null;
    private SharedPreferences mPrefs;
    /**
     * Current memo text, written by the loader thread and the TextWatcher, and read on the UI
     * thread.
     */
    private String mMemo;
    /**
     * Key for this widget's entry, reassigned from the tag on every load and save.
     */
    private String mShardPreferStr;
    /**
     * This file is shared with the 4x3 memo. Keys differ only by ItemInfo id, as in
     * "elrivo_widget_memo_id_" + 5 giving "elrivo_widget_memo_id_5".
     */
    private static final String PREFERENCES_ELRIVO_WIDGET_MEMO = "elrivo_widget_memo";
    private static final String PREFERENCES_ELRIVO_WIDGET_MEMO_ID = "elrivo_widget_memo_id";

    InputMethodManager mImm;
    /**
     * One worker thread shared by all Memo_4x4 instances, which serializes their loads and saves.
     * The 4x3 class has its own executor, so its tasks are not ordered against these.
     */
    private static final ExecutorService sPrefsExecutor = Executors.newSingleThreadExecutor();
    /**
     * Runs via postDelayed so that setText happens on the UI thread, and it skips the update when
     * initTheme has found no edit box.
     */
    Runnable updateMemoRunnable = new Runnable() {
        @Override
        public void run() {
            if(mEditText != null) {
                mEditText.setText(mMemo);
            }
        }
    };

    public Memo_4x4(Context context) {
        this(context, null);
    }

    public Memo_4x4(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Memo_4x4(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Mode 0 equals Context.MODE_PRIVATE.
        mPrefs = context.getSharedPreferences(PREFERENCES_ELRIVO_WIDGET_MEMO, 0);
        mImm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    /**
     * Hides the soft keyboard and saves the memo text in the background.
     */
    public void onPagePause() {
        // mEditText stays null until initTheme has seen a "Memo" child, and until then pausing
        // saves nothing.
        if(mEditText != null) {
            mImm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
            mEditText.clearFocus();
            mEditText.setBackgroundColor(0x00FFFFFF);
            // The text is captured on the calling thread, so the worker writes exactly what the
            // box held at pause time.
            final String memoText = mEditText.getText().toString();

            sPrefsExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    SharedPreferences.Editor ed = mPrefs.edit();
                    // The ItemInfo id picks the key. For id 5, the text goes under
                    // "elrivo_widget_memo_id_5".
                    ItemInfo i = (ItemInfo) getTag();
                    mShardPreferStr = PREFERENCES_ELRIVO_WIDGET_MEMO_ID + "_" + i.id;
                    String str = null;
                    try {
                        str = new String(memoText.getBytes("UTF-8"));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    ed.putString(mShardPreferStr, str);
                    // A synchronous write, kept off the UI thread by the executor.
                    ed.commit();
                }
            });

        }
    }

    /**
     * Empty, so the box is refilled only when onThemeChanged runs.
     */
    public void onPageResume() {

    }

    public void onThemeChanged(AbstractThemePackage themePackage) {
        if(DEBUG) {
            Log.d(TAG, "onThemeChanged()");
        }

        // The tag must already be an ItemInfo when the theme is applied.
        ItemInfo i = (ItemInfo) getTag();
        mShardPreferStr = PREFERENCES_ELRIVO_WIDGET_MEMO_ID + "_" + i.id;

        // This load is queued behind any pending save from onPagePause, so it reads the text saved
        // most recently.
        sPrefsExecutor.execute(new Runnable() {
            @Override
            public void run() {
                String memo = null;
                try {
                    // An absent key gives "", which leaves a fresh widget blank.
                    memo = new String(mPrefs.getString(mShardPreferStr, "").getBytes("UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                mMemo = memo;
                // The update is posted to the view's handler and runs about 100 ms later, on the
                // UI thread.
                postDelayed(updateMemoRunnable, 100);
            }
        });

        InputStream inputStream = null;
        String strThemedResources = null;

        strThemedResources = themePackage.getThemedString(PATH_PREFIX + "widget.xml");
        if(DEBUG) {
            Log.d(TAG, "str:" + strThemedResources);
        }
        // The theme supplies no layout when the string is null or has length 0.
        if(strThemedResources == null || strThemedResources.length() < 1) {
            // fall back to the built-in layout and default resources
            strThemedResources = "<Memo>\n<layout Name=\"Background\" Width=\"470\" Height=\"440\" X=\"0\" Y=\"0\" />\n<Edit Name=\"Memo\" Width=\"386\" Height=\"349\" X=\"42\" Y=\"51\" Color=\"FF333333\" Size=\"28\" />\n<Image Name=\"Background\" Src=\"default\" />\n</Memo>\n";
            // With no package, initTheme takes elrivo_widget_memo_bg_4x4 instead of a themed
            // "default" image. The edit box here covers x 42..428 and y 51..400 of the 470x440
            // background: a 42 px side margin, 51 px above and 40 px below.
            themePackage = null;
        }

        ThemeWidgetInflater wi = new ThemeWidgetInflater(getContext(), this);
        try {
            // ThemeWidgetInflater takes an InputStream, so the XML is turned into UTF-8 bytes.
            inputStream = new ByteArrayInputStream(strThemedResources.getBytes("UTF-8"));

            View v;
            v = wi.inflate(inputStream);
            // Running initTheme before removeAllViews means mEditText refers to the newly inflated
            // box before it is added.
            initTheme(v, themePackage);
            removeAllViews();
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // The inflated root keeps its own size and is centered in this FrameLayout.
            params.gravity = Gravity.CENTER;

            addView(v, params);
            // A focusable root can hold focus after the edit box loses it on pause.
            v.setFocusable(true);
            v.setFocusableInTouchMode(true);

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } finally {
            if(inputStream != null) {
                closeSafely(inputStream);
            }
        }
    }

    /**
     * Looks only at the direct children of the inflated root and dispatches on each child's tag.
     * If the root's tag carries no ThemeWidgetScheme.Data map, it returns early and leaves the
     * previous mEditText in place.
     */
    private void initTheme(View v, AbstractThemePackage themePackage) {

        ViewGroup vg = (ViewGroup) v;
        ThemeWidgetScheme.Data data = (ThemeWidgetScheme.Data) vg.getTag();
        if(data == null || data.data == null) {
            return;
        }

        int count = vg.getChildCount();
        View child;
        Object tag;
        for(int i = 0; i < count; i++) {
            child = vg.getChildAt(i);
            tag = child.getTag();
            if(DEBUG) {
                Log.d(TAG, "initTheme child=" + child + " tag=" + tag);
            }

            if(tag != null) {
                String str = tag.toString();
                // The background file name comes from the layout data. With a package, "default"
                // resolves to "metainfo/memo_4x4/default", and a null drawable leaves the
                // background unchanged.
                if(str.equals("Background")) {
                    String filename = data.data.get("Background");

                    if(child == null || filename == null) {
                        continue;
                    }

                    Drawable drawable = null;
                    if(themePackage != null) {
                        drawable = themePackage.getThemedDrawable(PATH_PREFIX + filename,
                                true);
                    } else {
                        // Used whenever themePackage is null, including the built-in layout
                        // fallback.
                        drawable = getResources().getDrawable(R.drawable.elrivo_widget_memo_bg_4x4);
                    }

                    if(DEBUG) {
                        Log.d(TAG, "initTheme image(" + filename + ") drawable=" + drawable);
                    }

                    if(drawable != null) {
                        child.setBackgroundDrawable(drawable);
                    }
                } else if(str.equals("Memo")) {
                    if(child == null) {
                        continue;
                    }
                    // The layout must wrap the EditText as the first child of a ScrollView.
                    mEditText = (EditText) ((ScrollView) child).getChildAt(0);
                    mEditText.setBackgroundColor(0x00FFFFFF);
                    mEditText.setFocusable(true);
                    mEditText.setClickable(true);
                    mEditText.setLongClickable(true);
                    // Every theme change inflates a new EditText and gives it its own watcher,
                    // which mirrors each edit into mMemo.
                    mEditText.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void afterTextChanged(Editable s) {
                            mMemo = s.toString();
                        }

                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count,
                                                      int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                        }
                    });

                    mEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                            // On focus, the caret moves to the end of mMemo. An index past the
                            // box's text is logged, and the tint is still applied.
                            if(hasFocus) {
                                try {
                                    mEditText.setSelection(mMemo.length());
                                } catch (IndexOutOfBoundsException e) {
                                    e.printStackTrace();
                                }
                                // A low-alpha black tint shows editing mode. onPagePause resets it
                                // to transparent.
                                mEditText.setBackgroundColor(0x11000000);
                            }
                        }
                    });
                    mEditText.setPadding(1, 1, 1, 1);
                    // Places the text at the top-left corner with a 1 px padding.
                    mEditText.setGravity(Gravity.LEFT | Gravity.TOP);
                }
            }
        }

    }

    /**
     * Swallows IOException from close() so the finally block never throws.
     */
    private static void closeSafely( final Closeable c ) {
        try {
            c.close();
        } catch (final IOException e) {}
    }

    /**
     * Logs only. The memo entry in preferences is kept.
     */
    public void onRemove() {
        if(DEBUG) {
            Log.d(TAG, "onRemove");
        }
    }

}
