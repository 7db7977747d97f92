/*
 * Shows a memo box inside a theme-defined 4x3 widget layout and keeps its text in shared
 * preferences under a key built from the widget's ItemInfo id. onThemeChanged reads the layout XML
 * from the theme package, or uses a built-in layout, inflates it with ThemeWidgetInflater, and
 * lets initTheme attach the background drawable and take the EditText from the "Memo" child. The
 * stored text is loaded on a worker thread and then posted to the view. onPagePause saves the
 * current text on that same worker. Saving does nothing until onThemeChanged has found the edit
 * box, and both calls need the view's tag to be an ItemInfo.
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
 * Theme memo widget(4x3)
 */
public class Memo_4x3 extends FrameLayout implements IThemeWidget {
    /**
     * Prefixed to every theme-package lookup, so the layout is read from
     * "metainfo/memo_4x3/widget.xml".
     */
    private static final String PATH_PREFIX = "metainfo/memo_4x3/";
    private static final String TAG = "InternalWidget";
    /**
     * Constant true, so every Log.d call below runs.
     */
    private static final boolean DEBUG = true;

    private EditText mEditText = null;
    private SharedPreferences mPrefs;
    /**
     * Latest memo text, shared between the background loader, the TextWatcher, updateMemoRunnable
     * and the focus listener.
     */
    private String mMemo;
    /**
     * Static and single-threaded, so all Memo_4x3 instances share one worker and their loads and
     * saves run one at a time, in the order they were queued.
     */
    private static final ExecutorService sPrefsExecutor = Executors.newSingleThreadExecutor();
    /**
     * This widget's preference key, rebuilt from the tag in onThemeChanged and again in every
     * save.
     */
    private String mShardPreferStr;
    /**
     * Every memo widget shares this preferences file. Each one stores its text under
     * "elrivo_widget_memo_id_" plus its ItemInfo id, so id 12 gives the key
     * "elrivo_widget_memo_id_12".
     */
    private static final String PREFERENCES_ELRIVO_WIDGET_MEMO = "elrivo_widget_memo";
    private static final String PREFERENCES_ELRIVO_WIDGET_MEMO_ID = "elrivo_widget_memo_id";

    InputMethodManager mImm;
    /**
     * Copies mMemo into the edit box. It is posted to the view's queue because the loader thread
     * may not touch views, and it does nothing if no "Memo" child has been found.
     */
    Runnable updateMemoRunnable = new Runnable() {
        @Override
        public void run() {
            if(mEditText != null) {
                mEditText.setText(mMemo);
            }
        }
    };

    public Memo_4x3(Context context) {
        this(context, null);
    }

    public Memo_4x3(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Memo_4x3(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Mode 0 is Context.MODE_PRIVATE.
        mPrefs = context.getSharedPreferences(PREFERENCES_ELRIVO_WIDGET_MEMO, 0);
        mImm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    /**
     * Hides the soft keyboard and saves the memo text in the background.
     */
    public void onPagePause() {
        if(mEditText != null) {
            mImm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
            mEditText.clearFocus();
            // Alpha 0 makes the background fully transparent, which undoes the tint the focus
            // listener sets.
            mEditText.setBackgroundColor(0x00FFFFFF);

            // The text is read here on the UI thread. The worker only gets this snapshot.
            final String memoText = mEditText.getText().toString();

            // commit() writes to storage synchronously, so the save runs off this thread.
            sPrefsExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    SharedPreferences.Editor ed = mPrefs.edit();
                    // The tag must be an ItemInfo, and its id selects which memo entry is written.
                    ItemInfo i = (ItemInfo) getTag();
                    mShardPreferStr = PREFERENCES_ELRIVO_WIDGET_MEMO_ID + "_" + i.id;
                    String str = null;
                    try {
                        str = new String(memoText.getBytes("UTF-8"));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    ed.putString(mShardPreferStr, str);
                    // commit() blocks until the data is written, which is acceptable because this
                    // runs on the worker.
                    ed.commit();
                }
            });

        }
    }

    /**
     * Does nothing, so stored text comes back only through onThemeChanged.
     */
    public void onPageResume() {

    }

    public void onThemeChanged(AbstractThemePackage themePackage) {
        if(DEBUG) {
            Log.d(TAG, "onThemeChanged()");
        }

        // The key is built on the calling thread before the load is queued.
        ItemInfo i = (ItemInfo) getTag();
        mShardPreferStr = PREFERENCES_ELRIVO_WIDGET_MEMO_ID + "_" + i.id;

        // Because the executor is shared, this load runs after any save that onPagePause queued
        // earlier.
        sPrefsExecutor.execute(new Runnable() {
            @Override
            public void run() {
                String memo = null;
                try {
                    // A missing key yields "", so a new widget starts out empty.
                    memo = new String(mPrefs.getString(mShardPreferStr, "").getBytes("UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                mMemo = memo;
                // postDelayed puts the update on the view's handler, so setText runs on the UI
                // thread about 100 ms later.
                postDelayed(updateMemoRunnable, 100);
            }
        });

        InputStream inputStream = null;
        String strThemedResources = null;

        strThemedResources = themePackage.getThemedString(PATH_PREFIX + "widget.xml");
        if(DEBUG) {
            Log.d(TAG, "str:" + strThemedResources);
        }
        // A null or empty string means the theme has no layout for this widget.
        if(strThemedResources == null || strThemedResources.length() < 1) {
            // fall back to the built-in layout and default resources
            strThemedResources = "<Memo>\n<layout Name=\"Background\" Width=\"470\" Height=\"440\" X=\"0\" Y=\"0\" />\n<Edit Name=\"Memo\" Width=\"386\" Height=\"349\" X=\"42\" Y=\"51\" Color=\"FF333333\" Size=\"28\" />\n<Image Name=\"Background\" Src=\"default\" />\n</Memo>\n";
            // With no package, initTheme uses the built-in elrivo_widget_memo_bg_4x3 drawable
            // instead of asking the theme for the "default" image.
            themePackage = null;
        }

        ThemeWidgetInflater wi = new ThemeWidgetInflater(getContext(), this);
        try {
            // The inflater reads from a stream, so the XML string is wrapped as UTF-8 bytes.
            inputStream = new ByteArrayInputStream(strThemedResources.getBytes("UTF-8"));

            View v;
            v = wi.inflate(inputStream);
            // initTheme runs before the old views are removed, so mEditText already points into
            // the new tree when it is attached.
            initTheme(v, themePackage);
            removeAllViews();
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER;

            addView(v, params);
            // Making the root focusable in touch mode lets it take focus when the edit box gives
            // it up.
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
     * Wires up only the direct children of the inflated root, matching each one by its tag. The
     * root's tag must hold ThemeWidgetScheme.Data. Without it, nothing is wired and mEditText
     * keeps whatever value it had before.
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
                // A background file name such as "default" is looked up as
                // "metainfo/memo_4x3/default". If the lookup returns null, the child's background
                // is left as it is.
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
                        drawable = getResources().getDrawable(
                                R.drawable.elrivo_widget_memo_bg_4x3);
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
                    mEditText = (EditText) ((ScrollView) child).getChildAt(0);
                    mEditText.setBackgroundColor(0x00FFFFFF);
                    mEditText.setFocusable(true);
                    mEditText.setClickable(true);
                    mEditText.setLongClickable(true);
                    // Keeps mMemo in step with what the user types, so the focus listener and any
                    // later updateMemoRunnable see the current text.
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
                            // Puts the caret after the last character of mMemo. If mMemo is longer
                            // than the box's text, the index error is logged and the tint is still
                            // applied.
                            if(hasFocus) {
                                try {
                                    mEditText.setSelection(mMemo.length());
                                } catch (IndexOutOfBoundsException e) {
                                    e.printStackTrace();
                                }
                                // A faint translucent black tint marks the box as being edited
                                // until onPagePause clears it.
                                mEditText.setBackgroundColor(0x11000000);
                            }
                        }
                    });
                    mEditText.setPadding(1, 1, 1, 1);
                    // Text starts at the top-left of the box rather than centered.
                    mEditText.setGravity(Gravity.LEFT | Gravity.TOP);
                }
            }
        }

    }

    /**
     * Closes the stream and ignores any IOException, so cleanup inside the finally block cannot
     * throw.
     */
    private static void closeSafely( final Closeable c ) {
        try {
            c.close();
        } catch (final IOException e) {}
    }

    /**
     * Only logs. The stored memo stays in preferences after removal.
     */
    public void onRemove() {
        if(DEBUG) {
            Log.d(TAG, "onRemove");
        }
    }

}
