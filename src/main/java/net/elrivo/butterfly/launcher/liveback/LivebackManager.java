/*
 * Shows a themed live background on a SurfaceView added to a container, and lets the host start,
 * stop and scroll it. When the theme changes, the current drawer is released and a LoaderThread
 * reads the theme's liveback XML. The type attribute picks a drawer, and the drawer parses the
 * rest of the XML. The result goes through the handler H, which either installs and configures the
 * drawer or releases it. Surface callbacks and the host's enable, pause, resume, offset and
 * workspace calls then drive the active drawer. For video backgrounds a spinner sits over the
 * video area until playback starts.
 */
package net.elrivo.butterfly.launcher.liveback;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import net.elrivo.butterfly.launcher.R;
import net.elrivo.butterfly.launcher.liveback.common.DebugInfo;
import net.elrivo.butterfly.launcher.liveback.common.LivebackScheme;
import net.elrivo.butterfly.launcher.themeservice.AbstractThemePackage;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class LivebackManager implements SurfaceHolder.Callback, VideoLivebackDrawer.OnVideoStateListener {

	private SurfaceView mSurfaceView;
	private SurfaceHolder mSurfaceHolder;

	/**
	 * Active drawer, assigned only in H's handleMessage; null means no liveback is shown, and most
	 * public calls then do nothing.
	 */
	private LivebackDrawer mLivebackDrawer;
	/**
	 * Written by loadScheme on the loader thread and passed to the handler in the message; it may
	 * hold a drawer whose parsing failed.
	 */
	private LivebackDrawer mLoadingDrawer;
	/**
	 * True from surfaceChanged until surfaceDestroyed; onResume will not start drawing without it.
	 */
	private boolean mSurfaceReady = false;
	private int     mWorkspaceCount = 0;
	private int     mCurrentWorkspaceIndex = 0;
	private Context mContext;
	private ViewGroup mContainer;
	private boolean mEnable = false;
	private boolean mEnableRolling = false;
	/**
	 * Last offset given to the drawer; createLiveback replays it so a newly loaded drawer starts
	 * at the current scroll position.
	 */
	private float   mBeforeOffset = 0;
	private LivebackChangeListener mLivebackChangeListener;
	private ProgressBar mVideoProgressBar = null;
	private boolean     mIsVideoLiveback = false;
	/**
	 * Makes setCurrentWorkspace derive the starting offset only on its first call.
	 */
	private boolean     mInit = false; 
	private H           mHandler = new H();
	/**
	 * Set when the workspace count changes so that the next onChangeOffsets reaches the drawer
	 * even if the offset is unchanged.
	 */
	private boolean     mChangeWorkspaceCount = false;

	public LivebackManager(Context context, ViewGroup container) {
		mContext   = context;
		mContainer = container;
	}

	/** 动态liveback改变时的事件通知 */
	public interface LivebackChangeListener {
		public void onChangeLiveback(boolean enable, boolean enableRolling);
	}

	/** 设置动态liveback改变时的事件通知接口 */
	public void setLivebackChangeListener(LivebackChangeListener listener) {
		mLivebackChangeListener = listener;
	}

	/**
	 * Recycles the drawer, tells the listener that the liveback is off and not rolling, and
	 * removes the surface and spinner.
	 */
	private void releaseLiveback() {
		DebugInfo.log("[LivebackManager.releaseLiveback]mLivebackDrawer=" + mLivebackDrawer);
		if (mLivebackDrawer != null) {
			mLivebackDrawer.recycle();
			mLivebackDrawer = null;
		}
		if (mLivebackChangeListener != null) {
			mLivebackChangeListener.onChangeLiveback(false, false);
		}
		releaseScreen();
	}

	/**
	 * Needs mLivebackDrawer to be set. The count and the current index are set before apply(), and
	 * the saved offset is replayed after it.
	 */
	private void createLiveback() {
		DebugInfo.log("[LivebackManager.createLiveback]");
		final LivebackDrawer livebackDrawer = mLivebackDrawer;
		livebackDrawer.setWorkspaceCount(mWorkspaceCount);
		livebackDrawer.setCurrentWorkspace(mCurrentWorkspaceIndex);
		livebackDrawer.apply();
		livebackDrawer.onOffsetChanged(mBeforeOffset);
		final String livebackType = livebackDrawer.getLivebackType();
		if (livebackType.equals("video")) {
			mIsVideoLiveback = true; 
		} else {
			mIsVideoLiveback = false;
		}
		// A surface is only created while enabled; enable(true) creates it later otherwise.
		if (mEnable == true) {
			newScreen();
		}
		if (mLivebackChangeListener != null) {
			// Rolling is reported for "page" types, and for "complex" ones only when they are
			// multi-page; every other type is reported as static.
			if (livebackType.equals("page")) {
				mLivebackChangeListener.onChangeLiveback(true, true);
			} else if (livebackType.equals("complex")) {
				CommonLivebackDrawer common = (CommonLivebackDrawer) livebackDrawer;
				if (common.isMultiPage()) {
					mLivebackChangeListener.onChangeLiveback(true, true);
				} else {
					mLivebackChangeListener.onChangeLiveback(true, false);
				}
			} else {
				mLivebackChangeListener.onChangeLiveback(true, false);
			}
		}
	}

	/**
	 * The spinner is only removed together with an existing surface view; the next screen then
	 * creates a fresh spinner.
	 */
	private void releaseScreen() {
		if (mSurfaceView != null) {
			DebugInfo.log("[LivebackManager.releaseScreen]");
			mContainer.removeView(mSurfaceView);
			mSurfaceView   = null;
			mSurfaceHolder = null;
			if (mVideoProgressBar != null) {
				mContainer.removeView(mVideoProgressBar);
				mVideoProgressBar = null;
			}
		}
	}

	/**
	 * Video surfaces are sized and placed at the video rectangle that the drawer derives from the
	 * container size; other types fill the container. Drawing waits until surfaceChanged reports
	 * the surface ready.
	 */
	private void newScreen() {
		if (mLivebackDrawer == null) {
			return;
		}
		DebugInfo.log("[LivebackManager.newScreen]");
		mSurfaceView = new SurfaceView(mContext);
		FrameLayout.LayoutParams lp;
		if (mLivebackDrawer.getLivebackType().equals("video")) {
			VideoLivebackDrawer video = (VideoLivebackDrawer) mLivebackDrawer;
			video.setScreenSize(mContainer.getWidth(), mContainer.getHeight());
			lp = new FrameLayout.LayoutParams(video.getVideoWidth(), video.getVideoHeight());
			lp.gravity = Gravity.LEFT | Gravity.TOP;
			lp.leftMargin = video.getVideoPosX();
			lp.topMargin  = video.getVideoPosY();
			mSurfaceHolder = mSurfaceView.getHolder();
			mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			video.setOnVideoStateListener(this);
		} else {
			lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
					FrameLayout.LayoutParams.FILL_PARENT);
			lp.gravity = Gravity.LEFT | Gravity.TOP;
			mSurfaceHolder = mSurfaceView.getHolder();
			mSurfaceHolder.addCallback(this);
			mLivebackDrawer.setHolder(mSurfaceHolder);
			removeProgressBar();
		}
		mSurfaceHolder.addCallback(this);
		mLivebackDrawer.setHolder(mSurfaceHolder);
		mContainer.addView(mSurfaceView, lp);
		if (mIsVideoLiveback) {
			addProgressBar();
		}
	}

	/**
	 * Variant used by setVideoSrc: the surface takes the given size and is vertically centred,
	 * with the left and top margins coming from the drawer's video position.
	 */
	private void newScreen(int screenWidth, int screenHeight) {
		if (mLivebackDrawer == null) {
			return;
		}
		DebugInfo.log("[LivebackManager.newScreen]");
		mSurfaceView = new SurfaceView(mContext);
		FrameLayout.LayoutParams lp;
		if (mLivebackDrawer.getLivebackType().equals("video")) {
			VideoLivebackDrawer video = (VideoLivebackDrawer) mLivebackDrawer;
			video.setScreenSize(screenWidth, screenHeight);
			lp = new FrameLayout.LayoutParams(screenWidth, screenHeight);
			lp.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
			lp.leftMargin = video.getVideoPosX();
			lp.topMargin  = video.getVideoPosY();
			mSurfaceHolder = mSurfaceView.getHolder();
			mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			video.setOnVideoStateListener(this);
		} else {
			lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
					FrameLayout.LayoutParams.FILL_PARENT);
			lp.gravity = Gravity.LEFT | Gravity.TOP;
			mSurfaceHolder = mSurfaceView.getHolder();
			mSurfaceHolder.addCallback(this);
			mLivebackDrawer.setHolder(mSurfaceHolder);
			removeProgressBar();
		}
		mSurfaceHolder.addCallback(this);
		mLivebackDrawer.setHolder(mSurfaceHolder);
		mContainer.addView(mSurfaceView, lp);
		if (mIsVideoLiveback) {
			addProgressBar();
		}
	}

	/**
	 * The surface can now be drawn on, so drawing is resumed if a drawer is waiting.
	 */
	public void surfaceChanged(SurfaceHolder holder, int format, int width, 
			int height) {
		mSurfaceReady = true;
		DebugInfo.log("[LivebackManager.surfaceChanged]holder=" + holder +
				" width=" + width + " height=" + height);
		onResume();
	}

	public void surfaceCreated(SurfaceHolder holder) {
		DebugInfo.log("[LivebackManager.surfaceCreated]holder=" + holder);
	}

	/**
	 * Pauses the drawer before the surface it draws into goes away.
	 */
	public void surfaceDestroyed(SurfaceHolder holder) {
		DebugInfo.log("[LivebackManager.surfaceDestroyed]");
		mSurfaceReady = false;
		onPause();
	}
	
	/**
	 * Created with the default Handler constructor, so messages run on the thread that built this
	 * manager. That lets the drawer and the views be changed off the loader thread.
	 */
	private class H extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// the scheme was loaded by LoaderThread; build the liveback on this thread
			case 100:
				mLivebackDrawer = (LivebackDrawer) msg.obj;
				createLiveback();
				break;
			// Loading failed; the drawer in the message, which may be null or half loaded, is
			// released and the listener is told the liveback is off.
			case 101:
				mLivebackDrawer = (LivebackDrawer) msg.obj;
				releaseLiveback();
				break;
			}
			super.handleMessage(msg);
		}
	}
	
	/**
	 * Reads and parses the scheme away from the handler's thread.
	 */
	private class LoaderThread extends Thread {
		private AbstractThemePackage mAtp = null;
		public LoaderThread(AbstractThemePackage atp) {
			mAtp = atp;
		}

		@Override
		public void run() {
			final AbstractThemePackage atp = mAtp;
			// When the theme has no scheme, no message is sent and no liveback is installed.
			final String scheme = atp.getThemedString("metainfo/liveback/liveback.xml");
			if (scheme != null) {
				InputStream is = null;
				try {
					is = new ByteArrayInputStream(scheme.getBytes("UTF-8"));
					// The drawer is built inside loadScheme on this thread and handed to the
					// handler thread with the message.
					final boolean loadScheme = loadScheme(is, atp);
					Message msg = Message.obtain();
					// For example, a root of liveback with type="video" that the drawer accepts
					// gives 100, and an unknown type gives 101.
					msg.what = loadScheme ? 100 : 101;
					msg.obj = mLoadingDrawer;
					mHandler.sendMessage(msg);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} finally {
					closeSafely(is);
				}
			}
		}
	}

	/**
	 * Releases the current liveback at once and loads the new one asynchronously; a null package
	 * only clears the liveback.
	 */
	public void onThemeChanged(AbstractThemePackage atp) {
		DebugInfo.log("[LivebackManager.onThemeChanged]");
		if (mLivebackDrawer != null) {
			releaseLiveback();
		}
		if (atp != null) {
			LoaderThread thread = new LoaderThread(atp);
			thread.start();
		}
	}
	
	/**
	 * Errors from close are ignored.
	 */
	private static void closeSafely(Closeable is) {
		try {
			is.close();
		} catch (IOException e) {
		}
	}

	/**
	 * Returns false when there is no start tag, when the root is not "liveback", when the type
	 * names no known drawer, or when the scheme can't be read.
	 */
	private boolean loadScheme(InputStream is, AbstractThemePackage atp) {
		DebugInfo.logScheme("[LivebackManager.loadScheme]");
		mLoadingDrawer = null;
		XmlPullParser parser;
		try {
			final XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			parser = factory.newPullParser();
			parser.setInput(is, null);
			int eventType = -1;
			// Starting from -1 forces at least one next() call; the loop stops at the first start
			// tag or at the end of the document.
			while ((eventType != XmlPullParser.START_TAG) && (eventType != XmlPullParser.END_DOCUMENT)) {
				eventType = parser.next();
			}
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				return false;
			}
			if (parser.getName().equals("liveback") == false) {
				return false;
			}
			// The root must carry exactly one attribute, and it must be named "type".
			if (parser.getAttributeCount() != 1)
				return LivebackScheme.schemeFail("incorrect attribute count",
						parser.getLineNumber());

			if (parser.getAttributeName(0)
					.equals("type")) {
				String livebackType = parser.getAttributeValue(0);
				mLoadingDrawer = createLivebackDrawer(livebackType);
				if (mLoadingDrawer == null) {
					return false;
				}
				// The drawer continues reading from the parser's current position, just after the
				// root tag.
				boolean parserCommonliveback = mLoadingDrawer.loadScheme(
						parser, atp);
				if (parserCommonliveback == false) {
					return LivebackScheme.schemeFail("invalid attribute value",
							parser.getLineNumber());
				}
			} else {
				return false;
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Maps the four known type names to new drawers; any other name returns null, which loadScheme
	 * treats as failure.
	 */
	private LivebackDrawer createLivebackDrawer(String type) { 
		LivebackDrawer livebackDrawer = null;
		if (type.equals("page")) {
			livebackDrawer = new PageLivebackDrawer(mContext);
		} else if (type.equals("object")) {
			livebackDrawer = new ObjectLivebackDrawer(mContext);
			
		} else if (type.equals("video")) {
			livebackDrawer = new VideoLivebackDrawer(mContext);
			
		} else if (type.equals("complex")) {
			livebackDrawer = new CommonLivebackDrawer(mContext);
		}
		return livebackDrawer;
	}

	/**
	 * Only a running drawer is paused, so repeated calls do nothing.
	 */
	public void onPause() {
		DebugInfo.log("[LivebackManager.onPause]");
		if (mLivebackDrawer != null && mLivebackDrawer.isResume()) {
			if (mIsVideoLiveback) {
				removeProgressBar();
			}
			mLivebackDrawer.pause();
		}
	}

	public void onResume() {
		DebugInfo.log("[LivebackManager.onResume]" + mBeforeOffset);
		// Needs a drawer, a ready surface and a paused drawer, so surfaceChanged and host resumes
		// can both call this without starting the drawer twice.
		if (mLivebackDrawer != null && mSurfaceReady && !mLivebackDrawer.isResume()) {
			if (mIsVideoLiveback) {
				addProgressBar();
			}
			mLivebackDrawer.resume();
		}
	}

	/**
	 * Offsets equal to the last one are dropped unless the workspace count changed since the last
	 * call.
	 */
	public void onChangeOffsets(float offset) {
		if (mLivebackDrawer != null 
				&& (offset != mBeforeOffset
				|| mChangeWorkspaceCount)) {
			mBeforeOffset = offset;
			mLivebackDrawer.onOffsetChanged(offset);
			if (mChangeWorkspaceCount) {
				mChangeWorkspaceCount = false;
			}
		}
	}

	/**
	 * The count is stored even without a drawer so that createLiveback can apply it later.
	 */
	public void onChangeWorkspaceCount(int workspaceCount) { 
		mWorkspaceCount = workspaceCount;
		if (mLivebackDrawer != null) {
			DebugInfo.log("[LivebackManager.onChangeWorkspaceCount]");
			mLivebackDrawer.setWorkspaceCount(workspaceCount);
			mChangeWorkspaceCount = true;
		}
	}

	/**
	 * Touches reach the drawer only while the liveback is enabled.
	 */
	public void onTouchEvent(MotionEvent event) {
		if (mEnable && mLivebackDrawer != null) {
			mLivebackDrawer.onTouchEvent(event);
		}
	}

	/**
	 * Only changes what isLivebackRolling reports; the drawer is not told.
	 */
	public void enableRolling(boolean enable) {
		if (mEnableRolling != enable) {
			mEnableRolling = enable; 
		}
	}

	/**
	 * Disabling pauses the drawer and removes its surface but keeps the drawer, so enabling again
	 * only rebuilds the surface.
	 */
	public void enable(boolean enable) {
		if (mEnable != enable) {
			if (enable) {
				if (mLivebackDrawer != null) {
					newScreen();
				}
			} else {
				if (mLivebackDrawer != null) {
					if (mLivebackDrawer.isResume()) {
						mLivebackDrawer.pause();
					}
					releaseScreen();
				}
			}
			mEnable = enable;
		}
	}
	
	/**
	 * Reuses an existing spinner by showing it again; otherwise creates one centred on the video
	 * rectangle. For example, a 400x300 video at (40,100) with a 48x48 drawable gives margins left
	 * 40+(400-48)/2=216 and top 100+(300-48)/2=226.
	 */
	private void addProgressBar() {
		if (mIsVideoLiveback) {
			if (mVideoProgressBar != null) {
				mVideoProgressBar.setVisibility(View.VISIBLE);
			} else {
				mVideoProgressBar = new ProgressBar(mContext);
				VideoLivebackDrawer videoLivebackDrawer = (VideoLivebackDrawer)mLivebackDrawer;
				Drawable drawable = mContext.getResources().getDrawable(R.drawable.common_spinner_loading);
				final int progrebarW = drawable.getIntrinsicWidth();
				final int progressbarH = drawable.getIntrinsicHeight();
				FrameLayout.LayoutParams progressBarLayoutParams = new FrameLayout.LayoutParams(progrebarW,progressbarH);
				progressBarLayoutParams.gravity = Gravity.LEFT | Gravity.TOP;  
				final int videoW = videoLivebackDrawer.getVideoWidth();
				final int videoH = videoLivebackDrawer.getVideoHeight();
				progressBarLayoutParams.leftMargin = 
						videoLivebackDrawer.getVideoPosX() + (videoW - progrebarW)/2;
				progressBarLayoutParams.topMargin = 
						videoLivebackDrawer.getVideoPosY() + (videoH - progressbarH)/2;
				mVideoProgressBar.setIndeterminateDrawable(drawable);
				mContainer.addView(mVideoProgressBar, progressBarLayoutParams);
			}
		}
	
	}
	
	

	/**
	 * Hides without removing, so addProgressBar can show the same view again.
	 */
	private void removeProgressBar()
	{
		if (mVideoProgressBar != null) {
			mVideoProgressBar.setVisibility(View.INVISIBLE);
		}

	}
	
	

	/**
	 * Playback has begun, so the loading spinner is hidden.
	 */
	public void onVideoStarted() {
		removeProgressBar();
		
	}

	/**
	 * On the first call the starting offset is index/(count-1); with 5 workspaces and index 2 this
	 * is 2/4=0.5, and with a single workspace it is 0.
	 */
	public void setCurrentWorkspace(int currentWorkspaceIndex) {
		DebugInfo.log("[LivebackManager.setCurrentWorkspace]index=" + currentWorkspaceIndex);
		mCurrentWorkspaceIndex = currentWorkspaceIndex;
		if (mInit == false) {
			float offset = 0;
			if (mWorkspaceCount == 1) {
				offset = 0.0f;
				mBeforeOffset = 0;
			} else {
				offset = (float) currentWorkspaceIndex / (mWorkspaceCount - 1);
			}
			mBeforeOffset = offset;
			mInit = true;
		}

		if (mLivebackDrawer != null) {
			mLivebackDrawer.setCurrentWorkspace(currentWorkspaceIndex);
		}
	}

	/**
	 * True only for "page" drawers, or multi-page "complex" drawers, while rolling is enabled.
	 */
	public boolean isLivebackRolling() {
		if (mLivebackDrawer != null) {
			if (mLivebackDrawer.getLivebackType().equals("page")) {
				if (mEnableRolling) {
					return true;
				} 
			} else if (mLivebackDrawer.getLivebackType().equals("complex")) {
				if (((CommonLivebackDrawer)mLivebackDrawer).isMultiPage()
						&& mEnableRolling) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * A landscape video is scaled to the container width. For example, with a 720-pixel container,
	 * a 1280x720 video gives a scale of 0.5625 and a height of 405. Other videos always rebuild
	 * the screen at the full video rectangle.
	 */
	public void setVideoSrc(String videoSrc, int videoWidth, int videoHeight) {
		if (mLivebackDrawer != null && mLivebackDrawer.getLivebackType() == "video") {
			VideoLivebackDrawer videoLivebackDrawer = (VideoLivebackDrawer)mLivebackDrawer;
			videoLivebackDrawer.setVideoSrc(videoSrc);
			final int cw = mContainer.getWidth();
			if ( videoWidth > videoHeight ) {
				final int sw = mContainer.getWidth();
				final float scale = (float) cw / videoWidth;
				final int sh = (int) (videoHeight * scale); 
				// The screen is rebuilt when either the width or the height differs from the
				// drawer's current screen size.
				if ((videoLivebackDrawer.getScreenWidth() != sw) || (videoLivebackDrawer.getScreenHeight() != sh)) {
					releaseScreen();
					newScreen(sw, sh);
				}
			} else {
				 releaseScreen();
				 newScreen();
			}
		}
	}
}
