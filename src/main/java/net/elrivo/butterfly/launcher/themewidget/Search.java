/*
 * A search bar widget with a text button that opens global search and a voice button that starts
 * web voice recognition. onThemeChanged inflates the theme's widget.xml or a built-in fallback,
 * and initTheme binds the tagged children. It gives the two buttons pressed and normal
 * StateListDrawables and wires their clicks back to this class. onClick routes by the clicked
 * view's tag: the voice button tries the recognizer intent, and every other click, or a voice
 * launch that fails, falls through to global search. Page pause and resume do nothing because the
 * widget keeps no running work.
 */
package net.elrivo.butterfly.launcher.themewidget;

import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.speech.RecognizerIntent;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import net.elrivo.butterfly.launcher.R;
import net.elrivo.butterfly.launcher.themeservice.AbstractThemePackage;

/* *******************************************************************
 * 설 명 : 통합 검색
 *  텍스트 버튼 선택 시 검색창 실행.
 * 음성 버튼 선택 시 음성검색 실행
 * ******************************************************************/
public class Search extends FrameLayout implements IThemeWidget, View.OnClickListener, View.OnLongClickListener {
	private static final String PATH_PREFIX = "metainfo/search/";

	private static final String TAG = "InternalWidget";

	private static final boolean DEBUG = false;

	/**
	 * Built once and reused: initTheme checks that it resolves, and onClick launches it.
	 */
	private Intent mVoiceSearchIntent = new Intent(RecognizerIntent.ACTION_WEB_SEARCH);

	public Search(Context context) {
		this(context, null);
	}

	public Search(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public Search(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Asks the recognizer for the web-search language model.
		mVoiceSearchIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH);
	}


	/**
	 * Resolves the global search action first, so a missing handler ends in a log line rather than
	 * a start attempt.
	 */
	private static void onClickStart(Context c) {
		Intent intent = new Intent(SearchManager.INTENT_ACTION_GLOBAL_SEARCH);
		ComponentName cn = intent.resolveActivity(c.getPackageManager());
		if (cn != null) {
			c.startActivity(intent);
		} else {
			Log.w(TAG, "can't start searching...");
		}
	}

	/**
	 * Activity의 onPause()에 해당하는 메소드
	 * 화면이 보이지 않게 되었을때 호출된다.
	 * 백그라운드 작업을 중단할 수 있다.
	 */
	@Override
	public void onPagePause() {
	}

	/**
	 * Activity의 onResume()에 해당하는 메소드
	 * 동적으로 Workspace에 등록된 Widget을 사용자가 보게 될때 호출된다.
	 * 백그라운드 작업은 이곳에서 시작 할 수 있다.
	 */
	@Override
	public void onPageResume() {
	}

	/**
	 * 동적으로 등록된 Widget을 삭제할 때 호출된다.
	 */
	@Override
	public void onRemove() {
		Log.i(TAG, "onRemove");
	}

	/**
	 * 동적으로 등록된 Widget에 적용될 AbstractThemePackage의 값이 변경될 때 호출된다.
	 * AbstractThemePackage를 이용하여 Widget에 적용할 리소스를 로딩할 수 있다.
	 * atp - 변경된 Theme에 해당하는 Package객체. 기본 Theme변경인 경우 null이 전달된다.
	 */
	@Override
	public void onThemeChanged(AbstractThemePackage atp) {
		Log.i(TAG, "onThemeChanged()");

		final String PRE_PATH_PREFIX = PATH_PREFIX;
		String xml = null;

		// 1. atp에게 widget.xml을 요청한다.
		if (atp != null) {
			xml = atp.getThemedString(PRE_PATH_PREFIX + "widget.xml");
		}

		// 2. 위에서 xml을 얻지 못한 경우 Default값을 설정한다.
		final ThemeWidgetInflater inflater = new ThemeWidgetInflater(getContext());
		InputStream themeStream = null;
		if ((xml == null) || (xml.length() < 1)) {
			// In the fallback, the text button covers the same 347x83 area as the background, and
			// the voice button sits inside it. Every image name is "default", which matters only
			// as a non-null value, because atp is cleared and built-in drawables are used.
			xml = "<Search>\n" + "<layout Name=\"Background\" Width=\"347\" Height=\"83\" X=\"0\" Y=\"0\" />\n"
					+ "<layout Name=\"Btn_text\" Width=\"347\" Height=\"83\" X=\"0\" Y=\"0\" />\n"
					+ "<layout Name=\"Btn_voice\" Width=\"27\" Height=\"33\" X=\"272\" Y=\"17\" />\n" 
					+ "<Image Name=\"Background\" Src=\"default\" />\n"
					+ "<Image Name=\"Btn_text\" Src=\"default\" />\n" 
					+ "<Image Name=\"Btn_text_press\" Src=\"default\" />\n"
					+ "<Image Name=\"Btn_voice\" Src=\"default\" />\n" 
					+ "<Image Name=\"Btn_voice_press\" Src=\"default\" />\n"
					+ "</Search>\n";
			atp = null;
		}

		// 3. inflate한 View를 자식으로 추가한다.
		try {
			themeStream = new ByteArrayInputStream(xml.getBytes("UTF-8"));
			View v = inflater.inflate(themeStream);
			initTheme(v, atp);
			// initTheme has bound the new children before the previous layout is removed and the
			// new root is centered in this frame.
			removeAllViews();
			FrameLayout.LayoutParams lp;
			lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			lp.gravity = Gravity.CENTER;
			addView(v, lp);

		} catch (final UnsupportedEncodingException e) {
			e.printStackTrace();
		} finally {
			if (themeStream != null) {
				closeSafely(themeStream);
			}
		}
	}

	private void initTheme(View v, AbstractThemePackage atp) {

		final String PRE_PATH_PREFIX = PATH_PREFIX;
		// 1. 읽었던 xml로 부터 각 뷰 attr정보를 파싱한다.
		final ViewGroup vg = (ViewGroup) v;
		// The root's tag is expected to be a ThemeWidgetScheme.Data with a name-to-image map;
		// without one, no child is set up.
		Object tag = vg.getTag();
		if (tag == null) {
			return;
		}

		final ThemeWidgetScheme.Data data = (ThemeWidgetScheme.Data) tag;
		if (data.data == null) {
			return;
		}

		final int count = vg.getChildCount();
		// 2. 초기 값을 설정한다.
		for (int i = 0; i < count; i++) {
			final View child = vg.getChildAt(i);

			tag = child.getTag();
			// Children are identified only by their tag string.
			if (tag == null) {
				continue;
			}

			final String name = tag.toString();

			// 2.1 Background
			if (name.equals("Background")) {
				final String imageName = data.data.get("Background");
            Drawable d;
				if (child != null && imageName != null) {
					//Theme로부터 이미지 요청시 null처리 고려바람
					if (atp != null){
                  d = atp.getThemedDrawable(PRE_PATH_PREFIX + imageName, true);
               } else {
               	d = this.getResources().getDrawable(R.drawable.elrivo_widget_search_bg);
               }

               // Only the background assignment depends on d; clickability and listeners are set
               // whenever the image name exists.
               if (d != null)
                  child.setBackgroundDrawable(d);
                  child.setClickable(true);
                  child.setOnClickListener(this);
                  child.setOnLongClickListener(this);
				}
			}
			// 2.2 Btn_text
			else if (name.equals("Btn_text")) {
				final String imageName = data.data.get("Btn_text");
				final String imageNamePress = data.data.get("Btn_text_press");
				// The text button is set up only when both its normal and pressed image names are
				// present; otherwise it keeps no background and no click listener.
				if (child != null && imageName != null && imageNamePress != null) {
					//Theme로부터 이미지 요청시 null처리 고려바람
				   Drawable d;
               Drawable d1;
					if (atp != null){
						d = atp.getThemedDrawable(PRE_PATH_PREFIX + imageName, true);
                  d1 = atp.getThemedDrawable(PRE_PATH_PREFIX + imageNamePress, true);
               } else {
               	d = this.getResources().getDrawable(R.drawable.elrivo_widget_search_btn_text);
               	d1 = this.getResources().getDrawable(R.drawable.elrivo_widget_search_btn_text_press);
               }

               StateListDrawable sd = new StateListDrawable();
               // The pressed entry is added first because a StateListDrawable uses the first
               // matching entry, and ENABLED_STATE_SET would also match a pressed view.
               sd.addState(PRESSED_ENABLED_STATE_SET, d1);
               sd.addState(ENABLED_STATE_SET, d);
               if (sd != null)
                  child.setBackgroundDrawable(sd);
               child.setClickable(true);
               child.setOnClickListener(this);
               child.setOnLongClickListener(this);
				}
			}
			// 2.3 Btn_voice
         else if (name.equals("Btn_voice")) {
            final String imageName = data.data.get("Btn_voice");
            final String imageNamePress = data.data.get("Btn_voice_press");
            if (child != null && imageName != null && imageNamePress != null) {
               //Theme로부터 이미지 요청시 null처리 고려바람
               Drawable d;
               Drawable d1;
               if (atp != null){
                  d = atp.getThemedDrawable(PRE_PATH_PREFIX + imageName, true);
                  d1 = atp.getThemedDrawable(PRE_PATH_PREFIX + imageNamePress, true);
               } else {
               	d = this.getResources().getDrawable(R.drawable.elrivo_widget_search_btn_voice);
               	d1 = this.getResources().getDrawable(R.drawable.elrivo_widget_search_btn_voice_press);
               }

               StateListDrawable sd = new StateListDrawable();
               sd.addState(PRESSED_ENABLED_STATE_SET, d1);
               sd.addState(ENABLED_STATE_SET, d);
               if (sd != null)
                  child.setBackgroundDrawable(sd);

               // 음성검색 지원가능 여부 확인
               final PackageManager pm = getContext().getPackageManager();
               // MATCH_DEFAULT_ONLY limits the check to activities that accept an implicit start,
               // which is how onClick launches the intent.
               final ResolveInfo ri = pm.resolveActivity(mVoiceSearchIntent, PackageManager.MATCH_DEFAULT_ONLY);
               boolean voiceSearchVisible = ri != null;
               // Without a resolving activity, the button is disabled and given no listeners, so
               // its taps never reach onClick.
               if(voiceSearchVisible) {
                  child.setClickable(true);
                  child.setOnClickListener(this);
                  child.setOnLongClickListener(this);
               }
               else {
               	//when voice search disabled
               	child.setEnabled(false);
               }
            }

         } // end of Btn_voice

		}// end of for(int i=0;i<count;i++)
	}

	private static void closeSafely(Closeable c) {
		try {
			c.close();
		} catch (final IOException e) {
		}
	}

	@Override
	public void onClick(View v) {
		final Object obj = v.getTag();
		// Only a view whose tag string is exactly "Btn_voice" tries voice search.
		if (obj != null && obj.toString() != null && obj.toString().equals("Btn_voice")) {
			try {
				getContext().startActivity(mVoiceSearchIntent);
				return;
			} catch (final ActivityNotFoundException e) {
				// A failed voice launch falls through to global search instead of dropping the
				// tap.
				Log.w(TAG, "Could not find voice search activity");
			}
		}
		// The background, the text button and failed voice launches all end here.
		onClickStart(getContext());

	}

	@Override
	public boolean onLongClick(View v) {
		// Forwards a child's long press to this frame's own long-click handling, so the host
		// treats it as a long press on the widget.
		return performLongClick();
	}
}
