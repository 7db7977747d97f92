/*
 * Wide variant of the memo widget: an editable note on a launcher page stored in the
 * "elrivo_widget_memo" preferences under a key built from the item id in the view tag.
 * onThemeChanged queues a background read of the saved note, inflates a 470 by 290 layout from
 * themed XML or a built-in default, and initTheme binds the EditText inside its ScrollView. The
 * runnable r copies the loaded text into that box on the view's thread. Edits update mMemo, and
 * onPagePause queues a save on the single-thread executor, so loads and saves for all instances
 * run one at a time in queue order.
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

public class Memo_4x2 extends FrameLayout implements IThemeWidget {

	private static final String TAG = "InternalWidget";
	private static final boolean DEBUG = true;

	/**
	 * Prefix for this variant's themed assets, separate from the plain memo's "metainfo/memo/".
	 */
	private static final String PATH_PREFIX = "metainfo/memo_4x2/";
	private static final String PREFERENCES_ELRIVO_WIDGET_MEMO = "elrivo_widget_memo";
	/**
	 * Keys are this prefix plus "_" and the item id, so id 5 gives "elrivo_widget_memo_id_5". The
	 * id alone separates this text from a Memo's.
	 */
	private static final String PREFERENCES_ELRIVO_WIDGET_MEMO_ID = "elrivo_widget_memo_id";
	/**
	 * Preference key, written by onThemeChanged on the caller's thread and by the save task on the
	 * worker.
	 */
	private String mShardPreferStr;
	private SharedPreferences mPrefs;
	
	private EditText mEditText = null;

	/**
	 * Latest note text, set by the load task and by the text watcher; r and the focus listener
	 * read it.
	 */
	private String mMemo;
	/**
	 * Static, so every Memo_4x2 shares one worker and a save queued before a load is written
	 * before that load reads.
	 */
	private static final ExecutorService sPrefsExecutor = Executors.newSingleThreadExecutor();

	public Memo_4x2(Context context) {
		this(context, null);
	}

	public Memo_4x2(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Both shorter constructors end here, so mPrefs and mImm are set before any callback.
	 */
	public Memo_4x2(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mPrefs = context.getSharedPreferences(PREFERENCES_ELRIVO_WIDGET_MEMO, Context.MODE_PRIVATE);
		mImm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);  
	}

	/**
	 * Skipped until initTheme has found an edit box. The keyboard is hidden and focus dropped
	 * first, and the text is copied on this thread so the worker only handles a plain string.
	 */
	public void onPagePause() {
		if (mEditText != null) {
			mImm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
			mEditText.clearFocus();
			mEditText.setBackgroundColor(0x00ffffff);
			
			final String text = mEditText.getText().toString();
			sPrefsExecutor.execute(new Runnable() {
				public void run() {
					SharedPreferences.Editor editor = mPrefs.edit();
					// The tag is read on the worker thread when the task runs, so the key uses
					// whatever ItemInfo the view holds then.
					ItemInfo i = (ItemInfo) getTag();
					mShardPreferStr = PREFERENCES_ELRIVO_WIDGET_MEMO_ID + "_" + i.id;
					
					String temp = null;
					try {
						temp = new String(text.getBytes("UTF-8"));
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					} 

					editor.putString(mShardPreferStr, temp);
					// commit blocks until the write completes, on the worker rather than the
					// caller.
					editor.commit();
				}
			});
		}
	}

	public void onPageResume() {
	}

	public void onThemeChanged(AbstractThemePackage atp) {
		if (DEBUG) {
			Log.d(TAG, "onThemeChanged()");
		}
				
		// A tag that is not an ItemInfo fails this cast.
		ItemInfo i = (ItemInfo) getTag();
		mShardPreferStr = PREFERENCES_ELRIVO_WIDGET_MEMO_ID + "_" + i.id;
		
		//task thread start
		sPrefsExecutor.execute(new Runnable() {
			 public void run(){
				String memo = null;
				try {
					// A missing key yields "", so a new widget shows an empty note.
					memo = new String(mPrefs.getString(mShardPreferStr, "").getBytes("UTF-8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				// The result goes through a local and is stored in mMemo in one assignment, after
				// the read has finished.
				mMemo = memo;
				// r checks for a null mEditText, covering a load that finishes before initTheme
				// below has bound the edit box.
				postDelayed(r,100);			
		      }
		    });
		
		// Load string
		String memoStr = atp.getThemedString(PATH_PREFIX + "widget.xml");
		if (DEBUG) {
			Log.d(TAG, "str:" + memoStr);
		}
		// An absent or empty themed layout falls back to the built-in XML below, whose edit box is
		// 386 wide with text size 24.
		if ((memoStr == null) || (memoStr.length() < 1)) {
			memoStr =
					  "<Memo>\n"
					+ "<layout Name=\"Background\" Width=\"470\" Height=\"290\" X=\"0\" Y=\"0\" />\n"
					+ "<Edit Name=\"Memo\" Width=\"386\" Height=\"207\" X=\"42\" Y=\"52\" Color=\"FF333333\" Size=\"24\" />\n" 
					+ "<Image Name=\"Background\" Src=\"default\" />\n" 
					+ "</Memo>\n";
			// With null, initTheme uses elrivo_widget_memo_bg_4x2 instead of a themed drawable.
			atp = null; // Force to not use ThemePackage!!
		
		}

		// Create view.
		ThemeWidgetInflater twi = new ThemeWidgetInflater(getContext(), this);
		InputStream is = null;
		try {
			is = new ByteArrayInputStream(memoStr.getBytes("UTF-8"));
			View child = twi.inflate(is);
			// Binding happens before the old views are removed, so mEditText refers to the new box
			// once it is attached.
			initTheme(child, atp);
			removeAllViews();
			LayoutParams lp = new LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.gravity = Gravity.CENTER;
			addView(child, lp);
			child.setFocusable(true);
			child.setFocusableInTouchMode(true);
		} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
		} finally {
			if (is != null) {
				closeSafely(is);
			}
		}
	}

	/**
	 * Posted by the load task; shows mMemo in the edit box on the view's thread, or does nothing
	 * if no box exists yet.
	 */
	Runnable r = new Runnable() {
        
	    @Override
	    public void run() {
			if (mEditText != null) {
				mEditText.setText(mMemo);
			}
	    }
	};
	
	/**
	 * v must be a ViewGroup tagged with a ThemeWidgetScheme.Data; without it or its data map
	 * nothing is styled. Children tagged "Background" get a drawable from the theme or the bundled
	 * resource, and the child tagged "Memo" must be a ScrollView whose first child is the
	 * EditText.
	 */
	private void initTheme(View v, AbstractThemePackage atp) {
		ViewGroup child = (ViewGroup)v;
		Object o = child.getTag();
		if (o == null) {
			return;
		}
		ThemeWidgetScheme.Data data = (ThemeWidgetScheme.Data)o;
		if (data.data == null) {
			return;
		}
		int count = child.getChildCount();
		for (int i = 0; i < count; ++i) {
			View c = child.getChildAt(i);
			o = c.getTag();
			if (DEBUG) {
				Log.d(TAG, "initTheme child=" + c + " tag=" + o);
			}
			if (o != null) {
				String str = o.toString();
				if (str.equals("Background") == true) {
					String path = data.data.get("Background");
					if ((c == null) || (path == null)) {
						continue;
					}
					Drawable dr;
					if (atp != null) {
						dr = atp.getThemedDrawable(
								PATH_PREFIX + path, true);
					} else {
						dr = getResources().getDrawable(R.drawable.elrivo_widget_memo_bg_4x2);;
					}
					if (DEBUG) {
						Log.d(TAG, "initTheme image(" + path + ") drawable=" + dr);
					}
					if (dr != null) {
						c.setBackgroundDrawable(dr);
					}
				} else if (str.equals("Memo") == true) {
					if (c == null) {
						continue;
					}
					
					ScrollView scroll = (ScrollView)c;
					mEditText = (EditText) scroll.getChildAt(0);
					mEditText.setBackgroundColor(0x00ffffff);

					mEditText.setFocusable(true);
					mEditText.setClickable(true);
					mEditText.setLongClickable(true);	
					mEditText.addTextChangedListener(new TextWatcher() {
						
							@Override
					        public void onTextChanged(CharSequence s, int st, int b, int count) { 
					        }
					        @Override  
					        public void beforeTextChanged(CharSequence s, int st, int b, int count) {  
							}
	
							@Override  
					        public void afterTextChanged(Editable edt) {  
								mMemo = edt.toString();
					    }  
					});
	
					// On focus, puts the cursor after the last character of mMemo and tints the
					// box; onPagePause resets the background to transparent.
					mEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
					
						@Override
						public void onFocusChange(View v, boolean hasFocus) {
							if (hasFocus) {
								try{
									mEditText.setSelection(mMemo.length());
								} catch(IndexOutOfBoundsException e) {
									e.printStackTrace();
								}
								mEditText.setBackgroundColor(0x11000000); 
							}
						}
					});
	

					mEditText.setPadding(1, 1, 1, 1);
					mEditText.setGravity(Gravity.LEFT | Gravity.TOP);
				}
			}
		}
	}

	/**
	 * Any IOException from close is ignored; it only closes the in-memory layout stream.
	 */
	private static void closeSafely(Closeable closeable) {
		try {
			closeable.close();
		} catch (IOException e) {
			// Do nothing.
		}
	}

	/**
	 * Set in the constructor and used by onPagePause to hide the keyboard.
	 */
	InputMethodManager mImm;
	
	@Override
	public void onRemove() {
		if (DEBUG) {
			Log.d(TAG, "onRemove");
		}
	}

}
