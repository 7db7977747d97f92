/*
 * Shows a looping, muted video as a live background. loadScheme reads the video element of a theme
 * scheme. It opens the source file from the theme package and stores position and size either as
 * pixels or as screen percentages, which setScreenSize converts later. resume builds a MediaPlayer
 * on the surface holder and prepares it asynchronously; onPrepared then sizes the surface, starts
 * playback and seeks to the saved position, and the finished seek tells the OnVideoStateListener
 * that the video has started. pause saves the position and releases the player, and recycle also
 * closes the source.
 */
package net.elrivo.butterfly.launcher.liveback;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import net.elrivo.butterfly.launcher.liveback.common.DebugInfo;
import net.elrivo.butterfly.launcher.liveback.common.LivebackScheme;
import net.elrivo.butterfly.launcher.themeservice.AbstractThemePackage;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/***
 * 
 * 视频动态壁纸
 *
 */

public class VideoLivebackDrawer extends LivebackDrawer
	implements MediaPlayer.OnPreparedListener,
	MediaPlayer.OnSeekCompleteListener {
	/** 视频播放器 **/
	private MediaPlayer mMediaPlayer = null;
	/** 视频源 **/
	private ParcelFileDescriptor mSrc;
	/** 当前播放位置 **/
	private int mCurPlayPosition;
	/** 视频播放宽度 **/
	private int mVideoWidth;
	/** 视频播放高度 **/
	private int mVideoHeight;
	/** 视频播放X坐标偏移 **/
	private int mVideoPosX;
	/** 视频播放Y坐标偏移 **/
	private int mVideoPosY;
	/** X坐标偏移加载配置文件时的显示是像素还是屏幕百分比 **/
	private boolean mIsPosXRatio = false;
	/**
	 * Percentage of screen width, used only while mIsPosXRatio is true.
	 */
	private int mPosXRatio;
	/** Y坐标偏移加载配置文件时的显示是像素还是屏幕百分比 **/
	private boolean mIsPosYRatio = false;
	private int mPosYRatio;
	/**
	 * Set when the width attribute ended in %, so that setScreenSize derives mVideoWidth from
	 * mWidthRatio.
	 */
	private boolean mIsWidthRatio = false;
	private int mWidthRatio;
	private boolean mIsHeightRatio = false;
	private int mHeightRatio;
	
	/**
	 * Notified from onSeekComplete.
	 */
	private OnVideoStateListener mVideoStateListener;

	public VideoLivebackDrawer(Context context) {
		super(context);
		mLivebackType = "video";
	}
	
	public void setOnVideoStateListener(OnVideoStateListener listener) {
		mVideoStateListener = listener;
	}
	
	/**
	 * 通过当前屏幕大小，计算Live背景大小	
	 */
	public void setScreenSize(int screenWidth, int screenHeight) {
		mScreenWidth = screenWidth;
		mScreenHeight = screenHeight;
		// Percentages become pixels only here, so this must run after loadScheme for scheme values
		// to take effect. For example, width "50%" on a 1080-pixel screen gives 540. Pixel values
		// stay as loaded.
		if (mIsWidthRatio || mIsHeightRatio || mIsPosXRatio || mIsPosYRatio) {
			if (mIsPosXRatio) {
				mVideoPosX = (int)(mPosXRatio / 100f * screenWidth);
			}
			if (mIsPosYRatio) {
				mVideoPosY = (int)(mPosYRatio / 100f * screenHeight);
			}
			if (mIsWidthRatio) {
				mVideoWidth = (int)(mWidthRatio / 100f * screenWidth);
			}
			if (mIsHeightRatio) {
				mVideoHeight = (int)(mHeightRatio / 100f * screenHeight);
			}
		}
	}
	
	public int getVideoWidth() {
		return mVideoWidth;
	}
	
	public int getVideoHeight() {
		return mVideoHeight;
	}
	
	public int getVideoPosX() {
		return mVideoPosX;
	}
	
	public int getVideoPosY() {
		return mVideoPosY;
	}

	@Override
	public void apply() {
	}
	
	private void play() {
		// Without a source nothing is played.
		if (mSrc != null) {
			if (mMediaPlayer == null) {
				mMediaPlayer = new MediaPlayer();
			}
			MediaPlayer player = mMediaPlayer;
			// Resets to the idle state so that setDataSource is accepted by both a fresh and a
			// reused player.
			player.reset();
			try {
				player.setDataSource(mSrc.getFileDescriptor());
				player.getVideoWidth();
				player.getVideoHeight();
				// Muted and looping, so the video repeats with no sound.
				player.setVolume(0, 0);
				player.setLooping(true);
				player.setDisplay(mHolder);
				player.setOnPreparedListener(this);
				player.setOnSeekCompleteListener(this);
				// Preparation finishes in onPrepared; any failure in these calls is only printed,
				// and no playback starts.
				player.prepareAsync();
			} catch (Exception ie) {
				ie.printStackTrace();
			}
		}
	}
	
	@Override
	public void pause() {
		DebugInfo.log("[VideoLivebackDrawer.pause]");
		super.pause();
		if (mMediaPlayer != null) {
			DebugInfo.log("[VideoLivebackDrawer.pause]stop Media player");
			MediaPlayer player = mMediaPlayer;
			// The position is saved before release so that the next resume continues from here.
			mCurPlayPosition = player.getCurrentPosition();
			player.stop();
			player.setDisplay(null);
			player.release();
			// Cleared so that play builds a new player, since a released one cannot be reused.
			mMediaPlayer = null;
		}
	}
	
	@Override
	public void resume() {
		DebugInfo.log("[VideoLivebackDrawer.resume]");
		super.resume();
		// The superclass resumes first, then a new player is prepared.
		play();
	}

	@Override
	public void recycle() {
		DebugInfo.log("[VideoLivebackDrawer.recycle]");
		if (mMediaPlayer != null) {
			MediaPlayer player = mMediaPlayer;
			player.stop();
			player.setDisplay(null);
			player.release();
			mMediaPlayer = null;
		}
		// After this, play does nothing until loadScheme or setVideoSrc supplies a new source.
		closeSrc();
	}

	private void closeSrc() {
		if (mSrc != null) {
			try {
				// An IOException on close is printed, and the field is still cleared.
				mSrc.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			mSrc = null;
		}
	}

	@Override
	/**
	 * 当媒体文件准备播放时调用的方法
	 */
	public void onPrepared(MediaPlayer mplayer) {
		DebugInfo.log("[VideoLivebackDrawer.onPrepared]");
		startVideoPlayback();
	}
	
	/**
	 * 开始播放视频
	 */
	private void startVideoPlayback() {
		DebugInfo.log("[VideoLivebackDrawer.startVideoPlayback]");
		// Gives the surface the scheme size; after setScreenSize these values are pixels.
		mHolder.setFixedSize(mVideoWidth, mVideoHeight);
		mMediaPlayer.start();
		// Seeking after start resumes at the saved position, and the finished seek calls
		// onSeekComplete.
		mMediaPlayer.seekTo(mCurPlayPosition);
	}

	@Override
	/**
	 * 读取视频具体信息
	 */
	public boolean loadScheme(XmlPullParser xpp, AbstractThemePackage atp) {
		// Tracks open tags. It starts with the element the parser is on, which the first loop pass
		// sees again as a start tag but does not push.
		ArrayList<String> stack = new ArrayList<String>();
		String tag = xpp.getName();
		DebugInfo.log("[VideoLivebackDrawer.loadScheme]<" + tag + ">");
		stack.add(tag);
		try {
			int event;
			// Reads the current event and advances at the bottom, so the loop runs until
			// END_DOCUMENT.
			do {
				event = xpp.getEventType();
				tag = xpp.getName();
				if (event == XmlPullParser.START_TAG) {
					String parentTag = stack.get(stack.size() - 1);
					// Only video tags are checked and pushed. A video element must sit directly
					// under liveback, otherwise the load fails with the line number.
					if (tag.equals("video")) {
						if (!parentTag.equals("liveback")) {
							return LivebackScheme.schemeFail("invalid scheme", xpp.getLineNumber());
						}
						int attCount = xpp.getAttributeCount();
						for (int i = 0; i < attCount; i++) {
							String attName = xpp.getAttributeName(i);
							String attrValue = xpp.getAttributeValue(i);
							if (attName.equals("x")) {
								// "25%" keeps 25 as a percentage. A plain number is taken as
								// pixels and clears the flag, so an older percentage is not
								// applied. A non-integer such as "12.5%" throws
								// NumberFormatException and fails the load.
								if (attrValue.contains("%")) {
									mIsPosXRatio = true;
									String posXRatio = attrValue.substring(0, attrValue.indexOf("%"));
									mPosXRatio = Integer.parseInt(posXRatio);
								} else {
									mIsPosXRatio = false;
									mVideoPosX = Integer.parseInt(attrValue);
								}
							} else if (attName.equals("y")) {
								if (attrValue.contains("%")) {
									mIsPosYRatio = true;
									String posYRatio = attrValue.substring(0, attrValue.indexOf("%"));
									mPosYRatio = Integer.parseInt(posYRatio);
								} else {
									mIsPosYRatio = false;
									mVideoPosY = Integer.parseInt(attrValue);
								}
							} else if (attName.equals("src")) {
								if (attrValue != null) {
									closeSrc();
									// Any earlier source is closed first; the file is looked up
									// under metainfo/liveback/ in the theme package.
									mSrc = atp.openResourceFileDescriptor("metainfo/liveback/" + attrValue);
								}
							} else if (attName.equals("width")) {
								if (attrValue.contains("%")) {
									mIsWidthRatio = true;
									String widthRatio = attrValue.substring(0, attrValue.indexOf("%"));
									mWidthRatio = Integer.parseInt(widthRatio);
								} else {
									mIsWidthRatio = false;
									mVideoWidth = Integer.parseInt(attrValue);
								}
							} else if (attName.equals("height")) {
								if (attrValue.contains("%")) {
									mIsHeightRatio = true;
									String heightRatio = attrValue.substring(0, attrValue.indexOf("%"));
									mHeightRatio = Integer.parseInt(heightRatio);
								} else {
									mIsHeightRatio = false;
									mVideoHeight = Integer.parseInt(attrValue);
								}
							} else {
								// The result is not returned, so an unknown attribute is reported
								// but loading continues.
								LivebackScheme.schemeFail("unknown attribute " + attName, xpp.getLineNumber());
							}
						}
						DebugInfo.logScheme("[VideoLivebackDrawer.loadScheme]<" + tag + ">");
						stack.add(tag);
					} 
				} else if (event == XmlPullParser.END_TAG) {
					String topTag = stack.get(stack.size() - 1);
					DebugInfo.logScheme("[VideoLivebackDrawer.loadScheme]</" + xpp.getName() + ">");
					// A closing tag must match the last pushed tag. Because other start tags are
					// never pushed, a nested element other than video usually fails here.
					if (topTag.equals(xpp.getName())) {
						stack.remove(stack.size() - 1);
					} else {
						DebugInfo.logScheme("[VideoLivebackDrawer.loadScheme]loadScheme : not match tag!");
						return LivebackScheme.schemeFail("invalid scheme", xpp.getLineNumber());
					}
				}
				event = xpp.next();
			} while (event != XmlPullParser.END_DOCUMENT);
		} catch (NumberFormatException e) {
			e.printStackTrace();
			// A bad number fails with the line number; parser and IO errors fail without one.
			return LivebackScheme.schemeFail("invalid scheme", xpp.getLineNumber());
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			return LivebackScheme.schemeFail("unknown error");
		} catch (IOException e) {
			e.printStackTrace();
			return LivebackScheme.schemeFail("unknown error");
		}
		stack.clear();
		return true;
	}
	
	@Override
	/**
	 *确认滑动屏幕页面时视频背景的位置 
	 */
	public void onOffsetChanged(float offset) {
		super.onOffsetChanged(offset);
	}

	@Override
	/**
	 * 当进行一次seek操作时，会调用此方法
	 */
	public void onSeekComplete(MediaPlayer mp) {
		if (mVideoStateListener != null) {
			mVideoStateListener.onVideoStarted();
		}
	}
	
	/**
	 * 你所需要的视频可以作为本地文件加载
	 */
	public void setVideoSrc(String fileName) {
		File file = new File(fileName);
		try {
			// Opens the file read-only before closing the old source, so a missing file leaves the
			// current source in place.
			ParcelFileDescriptor src = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
			closeSrc();
			mSrc = src;
			// Resets the scroll offset for the new video; the new file is played at the next
			// resume.
			mOffset = 0.0f;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 视频状态监听器接口
	 */
	public static interface OnVideoStateListener {
		/**
		 * Called when the seek that follows the start completes.
		 */
		void onVideoStarted();
	}
}
