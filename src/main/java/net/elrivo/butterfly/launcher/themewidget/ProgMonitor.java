/*
 * A launcher widget that counts running applications and estimates their combined CPU share,
 * refreshing on a Handler loop. onThemeChanged inflates a layout from the theme's widget.xml or a
 * built-in fallback, and initTheme binds the tagged child views to fields that the refresh
 * Runnable later writes into. onPageResume starts the loop: a first run after 100 ms, two reruns
 * 1.8 s apart, then a 20-second cycle. onPagePause and onRemove cancel the loop, and onRemove also
 * drops the per-process CPU cache. Clicks on the background broadcast a request to show
 * running-task details.
 */
package net.elrivo.butterfly.launcher.themewidget;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

import net.elrivo.butterfly.launcher.R;
import net.elrivo.butterfly.launcher.RunningApps;
import net.elrivo.butterfly.launcher.themeservice.AbstractThemePackage;

/* *******************************************************************
 * 설 명 : 실행 중인 프로그램 수와 CPU 사용률을 표시
 *         클릭 시 실행 중인 작업 정보 보기를 요청
 * ******************************************************************/
public class ProgMonitor extends FrameLayout implements IThemeWidget, View.OnClickListener, View.OnLongClickListener {
	/**
	 * Theme asset paths for this widget are built by prefixing widget.xml and image names with
	 * this folder.
	 */
	private static final String PATH_PREFIX = "metainfo/progmonitor/";

	private static final String TAG = "InternalWidget";

	private static final boolean DEBUG = false;

	/**
	 * Interval in milliseconds between refreshes once the fast startup reruns are used up.
	 */
	private static final long UPDATE_CYCLE = 20 * 1000; //20초

	public static final String SHOW_RUNNING_TASKINFO = "net.elrivo.butterfly.launcher.SHOW_RUNNING_TASKINFO";

   /**
    * Indexed by load level: initTheme fills all three slots, and the refresh picks index 0 or 1 by
    * the 10% threshold.
    */
   private Drawable[] mColorDrawable = new Drawable[3];
	private TextView mProgCount;// 프로세스 개수값
	private TextView mDesc;// 시스템 사용률 값

	private int mProgCountValue;
	private float mCpuUsageValue;
	private Context mCtx;
	private Handler mHandler = new Handler();
	/**
	 * Last CPU counter read per pid. A pid's usage counts only from its second sample, as the
	 * difference from this value; entries are cleared only in onRemove.
	 */
	private HashMap<Integer, Long> mPidCache = new HashMap<Integer, Long>();

	private RunningApps mRunningApps;
	private View mColorView;

	public ProgMonitor(Context context) {
		this(context, null);
	}

	public ProgMonitor(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ProgMonitor(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mCtx = context;
		mProgCountValue = 0;
		mCpuUsageValue = 0;

	   // The refreshes run while the widget's page is shown, from onPageResume on.

		mRunningApps = new RunningApps(mCtx);
	}

	/**
	 * Counts the remaining 1.8-second reruns; onPageResume sets it to 2, and each refresh
	 * decrements it.
	 */
	private int mResumeUpdateCount = 2;
	private Runnable mRefreshRunnable = new Runnable() {
		@Override
		public void run() {

			// Rebuilds the exclusion list on every run so the launcher's own component is left out
			// of both the count and the CPU sum.
			mRunningApps.clearAllExceptApps();
			mRunningApps.addExceptApp(new ComponentName(getContext().getPackageName(), getContext().getClass().getName()), false);
			ArrayList<RunningApps.RunningApplicationInfo> runningAppsList = mRunningApps.loadRunningAppsList(null);

			long TotalCnt = 0;
			int AppCnt = runningAppsList.size();

			for (RunningApps.RunningApplicationInfo rai : runningAppsList) {
				// A pid seen for the first time adds nothing to the total. For example, pid 100
				// cached at 500 and now reading 530 adds 30, while a new pid 200 only seeds the
				// cache.
				long tmpCnt = WidgetUtils.getProcessCpuUsage(rai.pid);
				if (mPidCache.containsKey(rai.pid)) {
					TotalCnt += (tmpCnt - mPidCache.get(rai.pid));
				}
				rai.cpuUseCount = tmpCnt;
				mPidCache.put(rai.pid, rai.cpuUseCount);
			}

			long totalCpuUsage = WidgetUtils.calcTotalCpuUsage();
			float res;

			// A total of 0 or 1 is treated as no data, which also keeps the division below from
			// running on zero.
			if (totalCpuUsage <= 1) {
				res = 0;
			} else {
				// Example: summed deltas of 30 against a total of 1000 give 3.0, shown as "3.00%".
				res = 100f * TotalCnt / totalCpuUsage;
			}

			// mDesc stays null unless the theme layout has a Description child; the built-in
			// fallback has none, so it shows no percentage.
			if (mDesc != null) {
				String text = String.format("%.2f", res) + "%";
				mDesc.setText(text);
			}

			// 상태 값에 따라 색 변경
			int setColor = 0xFF333333;

			// Under 10% uses the level 0 drawable and the dark count text; otherwise it uses level
			// 1 and a red count. initTheme must already have bound mColorView, because it is used
			// here without a null check.
			if (res < 10.0) { //good 0<--10
				mColorView.setBackgroundDrawable(mColorDrawable[0]);
			} else {
				// Raising the counter here cancels the decrement below, so high usage holds the
				// counter where it is. For example, at 0 it becomes 1, passes the >0 test,
				// reschedules in 1.8 s and ends back at 0.
				mResumeUpdateCount++;
				mColorView.setBackgroundDrawable(mColorDrawable[1]);
				setColor = 0xFFC02D14;
			}

			if (mProgCount != null) {
				mProgCount.setText(Integer.toString(AppCnt));
				mProgCount.setTextColor(setColor);
			}

			// Post-decrement means the test sees the old value, so a counter of 2 gives two 1.8 s
			// reruns before the loop moves to UPDATE_CYCLE. After that, under low usage, the
			// counter keeps going negative.
			if (mResumeUpdateCount-- > 0) { //처음 시작시 짧은 시간내에 두번 호출
				mHandler.postDelayed(mRefreshRunnable, 1800);
			} else {
				mHandler.postDelayed(mRefreshRunnable, UPDATE_CYCLE);
			}
		}
	};

	/**
	 * Activity의 onPause()에 해당하는 메소드
	 * 화면이 보이지 않게 되었을때 호출된다.
	 * 백그라운드 작업을 중단할 수 있다.
	 */
	@Override
	public void onPagePause() {
		Log.i(TAG, "onPagePause");
		mResumeUpdateCount = 0;
		// Each run posts the next one, so dropping the pending post stops the loop.
		mHandler.removeCallbacks(mRefreshRunnable);
	}

	/**
	 * Activity의 onResume()에 해당하는 메소드
	 * 동적으로 Workspace에 등록된 Widget을 사용자가 보게 될때 호출된다.
	 * 백그라운드 작업은 이곳에서 시작 할 수 있다.
	 */
	@Override
	public void onPageResume() {
		Log.i(TAG, "onPageResume");
	   mResumeUpdateCount = 2;
	   // one refresh loop: a resume while it runs starts it anew
	   mHandler.removeCallbacks(mRefreshRunnable);
	   // The first run comes after 100 ms; with the counter at 2, it is followed by two reruns 1.8
	   // s apart.
	   mHandler.postDelayed(mRefreshRunnable, 100); //초기작업
	}

	/**
	 * 동적으로 등록된 Widget을 삭제할 때 호출된다.
	 * 갱신 작업을 중단하고 캐시를 비운다.
	 */
	@Override
	public void onRemove() {
		Log.i(TAG, "onRemove");
		mResumeUpdateCount = 0;
		mHandler.removeCallbacks(mRefreshRunnable);
	    // After this, every pid sample starts fresh, and the next refresh yields no deltas.
	    mPidCache.clear();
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
			// The fallback declares Background, StateColor and StateCount but no Description. atp
			// is cleared so that initTheme takes the built-in drawables.
			xml = "<ProgMonitor> \n" + "<layout Name=\"Background\" Width=\"192\" Height=\"98\" X=\"0\" Y=\"0\" /> \n"
					+ "<layout Name=\"StateColor\" Width=\"93\" Height=\"29\" X=\"21\" Y=\"34\" /> \n"
					+ "<Text Name=\"StateCount\" Width=\"44\" Height=\"30\" X=\"124\" Y=\"32\" Size=\"30\" Color=\"FFe0e0e0\" /> \n"
					+ "<Image Name=\"Background\" Src=\"default.png\" />\n" + "</ProgMonitor>";
			atp = null;
		}

		// 3. inflate한 View를 자식으로 추가한다.
		try {
			themeStream = new ByteArrayInputStream(xml.getBytes("UTF-8"));
			View v = inflater.inflate(themeStream);
			initTheme(v, atp);
			// initTheme has already rebound the fields to the new children before the previous
			// layout is removed and the new root is centered in this frame.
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
		// The root's tag is expected to be a ThemeWidgetScheme.Data whose data map gives image
		// names by key; without it, no child is bound.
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
			// Children are matched by their tag string, and untagged ones are skipped.
			if (tag == null) {
				continue;
			}

			final String name = tag.toString();

			// 2.1 Background
			if (name.equals("Background")) {
				final String imageName = data.data.get("Background");
            Drawable d;
				// The Background image name must be present even when atp is null, although the
				// built-in resource is then used regardless of that name.
				if (child != null && imageName != null) {
					//Theme로부터 이미지 요청시 null처리 고려바람
					if (atp != null){
                  d = atp.getThemedDrawable(PRE_PATH_PREFIX + imageName, true);
               } else {
               	d = this.getResources().getDrawable(R.drawable.elrivo_widget_programmonitor_bg);
               }

               // Only the background assignment depends on d; the click and long-click wiring
               // below runs whenever the image name exists.
               if (d != null)
                  child.setBackgroundDrawable(d);
                  child.setClickable(true);
                  child.setOnClickListener(this);
                  child.setOnLongClickListener(this);
				}
			}
			// 2.2 StateBg
         else if(name.equals("StateBg")) {
            final String imageName = data.data.get("StateBg");
            Drawable d;
            if(child != null && imageName != null) {
               //Theme로부터 이미지 요청시 null처리 고려바람
               if (atp != null){
                  d = atp.getThemedDrawable(PRE_PATH_PREFIX + imageName, true);
               } else {
                  d = this.getResources().getDrawable(R.drawable.elrivo_widget_programmonitor_state_bg);
               }

               if(d != null)
                  child.setBackgroundDrawable(d);
            }

         } // end StateBg
			// 2.3 StateColor
         else if (name.equals("StateColor")) {
            final String imageName0 = data.data.get("StateColor_Level0");
            final String imageName1 = data.data.get("StateColor_Level1");
            final String imageName2 = data.data.get("StateColor_Level2");
            if (child != null) {
               //Theme로부터 이미지 요청시 null처리 고려바람
               if(imageName0 != null && atp != null) {
                  // Each level falls back to its built-in drawable on its own when its name is
                  // missing or there is no theme.
                  mColorDrawable[0] = atp.getThemedDrawable(PRE_PATH_PREFIX + imageName0, true);
               } else {
                  mColorDrawable[0] = this.getResources().getDrawable(R.drawable.elrivo_widget_programmonitor_state_level0);
               }
               if(imageName1 != null && atp != null) {
                  mColorDrawable[1] = atp.getThemedDrawable(PRE_PATH_PREFIX + imageName1, true);
               } else {
                  mColorDrawable[1] = this.getResources().getDrawable(R.drawable.elrivo_widget_programmonitor_state_level1);
               }
               if(imageName2 != null && atp != null) {
                  mColorDrawable[2] = atp.getThemedDrawable(PRE_PATH_PREFIX + imageName2, true);
               } else {
                  mColorDrawable[2] = this.getResources().getDrawable(R.drawable.elrivo_widget_programmonitor_state_level2);
               }

					// Starts at level 0; mColorView is the view the refresh later switches.
					child.setBackgroundDrawable(mColorDrawable[0]);
               mColorView = child;
            }
         }
         // 2.4 StateCount
         else if(name.equals("StateCount")) {
            mProgCount = (TextView)child;
            // mProgCountValue starts at 0; the refresh writes the live count straight to the view
            // instead.
            mProgCount.setText(String.valueOf(mProgCountValue));
         }
         // 2.5 Description
         else if(name.equals("Description")){
            mDesc = (TextView)child;
            // String.valueOf on a float gives "0.0" here, without the percent format that the
            // refresh uses.
            mDesc.setText(String.valueOf(mCpuUsageValue));
         }

		}// end of for(int i=0;i<count;i++)
	}

	private static void closeSafely(Closeable c) {
		try {
			c.close();
		} catch (final IOException e) {
		}
	}

	@Override
	public boolean onLongClick(View arg0) {
		// Forwards a long press on a child to this frame's own long-click handling, so the host
		// sees it as a long press on the widget.
		return performLongClick();
	}

	@Override
	public void onClick(View arg0) {
		Log.i(TAG, "onClick");
		// 실행 중인 작업 정보 보기 요청
		Intent intent = new Intent(SHOW_RUNNING_TASKINFO);
		// Broadcasts the action with no extras; whatever receiver listens for
		// SHOW_RUNNING_TASKINFO handles it.
		getContext().sendBroadcast(intent);
	}
}
