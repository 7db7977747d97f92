/*
 * Shows a full-screen preview gallery for one theme or icon pack, with title and button bars that
 * can apply, describe or delete it. onCreate reads the theme fields from the launching Intent and
 * loads preview images from external storage into mPreviewImg, which ImageAdapter then serves to
 * the Gallery. The bars hide themselves three seconds after each gallery tap. A button tap opens a
 * confirmation dialog. Confirming ends the screen through closeActivity, which returns a result
 * code and the theme name to the caller.
 */
package net.elrivo.butterfly.launcher.themesettings;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import net.elrivo.butterfly.launcher.R;
import net.elrivo.butterfly.launcher.themeservice.ThmThemePackage;

/**
 * One instance handles both gallery item taps (onItemClick) and button taps (onClick).
 */
public class ThemeDetailActivity extends Activity implements
		AdapterView.OnItemClickListener, View.OnClickListener {
	private static final String TAG = "Detail";

	/**
	 * These keys serve as Intent extras on launch, as saved-state keys, and as the result extra
	 * carrying the theme name back.
	 */
	public static final String DETAIL_THEME_NAME = "net.elrivo.butterfly.launcher.DETAIL_THEME_NAME";
	public static final String DETAIL_THEME_DESC = "net.elrivo.butterfly.launcher.DETAIL_THEME_DESC";
	public static final String DETAIL_THEME_LABEL = "net.elrivo.butterfly.launcher.DETAIL_THEME_LABEL";
	public static final String DETAIL_THEME_CURRENT = "net.elrivo.butterfly.launcher.DETAIL_THEME_CURRENT";
	public static final String DETAIL_ISICONPACK = "net.elrivo.butterfly.launcher.DETAIL_ISICONPACK";

	/**
	 * Ids passed to showDialog and matched in onCreateDialog.
	 */
	private static final int DIALOG_APPLY = 1;
	private static final int DIALOG_INFO = 2;
	private static final int DIALOG_DELETE = 3;
	private static final int DIALOG_APPLY_ICONPACK_HELP = 4;

	/**
	 * Result codes passed to setResult. They differ from RESULT_OK (-1) and RESULT_CANCELED (0),
	 * so the caller can tell an apply or a delete apart from a plain back press.
	 */
	static final int FINISH_APPLY = 1;
	static final int FINISH_DELETE = 2;

	private Gallery mImgList;
	private ImageAdapter mImgAdapter;

	private Animation mTopOut;
	private Animation mBottomOut;
	private Animation mFadeOut;

	private View mTopLayout;
	private View mBtmLayout;

	private View mCenterArrow;

	private String mThemeName;
	private String mThemeDesc;
	private String mThemeLabel;
	private boolean mIsCurrentTheme;
	private boolean mIsIconPack;

	/**
	 * Filled by getPreviewDrawableList during onCreate, before the adapter is attached. Entries
	 * can be null when an image file fails to decode.
	 */
	private List<Drawable> mPreviewImg = new ArrayList<Drawable>();
	private Handler mHandler = new Handler();
	
	/**
	 * Delay in milliseconds before rHide runs.
	 */
	private final static int BTN_SHOW_TIME = 3000;
	
	/**
	 * Slides out the title and button bars, fades out the centre arrow, and sets them GONE so the
	 * gallery fills the screen.
	 */
	private Runnable rHide = new Runnable() {
		public void run() {
			if (mTopLayout != null) {
				mTopLayout.startAnimation(mTopOut);
				mTopLayout.setVisibility(View.GONE);
			}
			if (mBtmLayout != null) {
				mBtmLayout.startAnimation(mBottomOut);
				mBtmLayout.setVisibility(View.GONE);
			}
			if (mCenterArrow != null) {
				mCenterArrow.startAnimation(mFadeOut);
				mCenterArrow.setVisibility(View.GONE);
			}
		}
	};
	
	/**
	 * Finishes the screen whenever file-scheme storage is mounted or unmounted, since the preview
	 * images are read from external storage.
	 */
	private BroadcastReceiver mExtMountedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
			return;
		}
	};

	/**
	 * This runs after onCreate, so the saved values replace those just read from the Intent.
	 * mIsCurrentTheme is not saved and keeps its Intent value.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		mThemeName = savedInstanceState.getString(DETAIL_THEME_NAME);
		mThemeDesc = savedInstanceState.getString(DETAIL_THEME_DESC);
		mThemeLabel = savedInstanceState.getString(DETAIL_THEME_LABEL);
		mIsIconPack = savedInstanceState.getBoolean(DETAIL_ISICONPACK);
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString(DETAIL_THEME_NAME, mThemeName);
		outState.putString(DETAIL_THEME_DESC, mThemeDesc);
		outState.putString(DETAIL_THEME_LABEL, mThemeLabel);
		outState.putBoolean(DETAIL_ISICONPACK, mIsIconPack);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onClick(View v) {
		// Buttons are told apart by the string tag set in onCreate, and views without a tag are
		// ignored.
		String launchTag = (String) v.getTag();
		if (launchTag == null) {
			return;
		}
		if (launchTag.equals("btn_apply")) {
			// An icon pack gets only a help dialog here, so no apply result is ever returned for
			// it.
			if (mIsIconPack) {
				this.showDialog(DIALOG_APPLY_ICONPACK_HELP);
			} else {
				this.showDialog(DIALOG_APPLY);
			}
		} else if (launchTag.equals("btn_info")) {
			this.showDialog(DIALOG_INFO);
		} else if (launchTag.equals("btn_delete")) {
			this.showDialog(DIALOG_DELETE);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Sends the single-argument form to the Bundle form, so every dialog is built in one
		// place.
		return onCreateDialog(id, null);
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		Dialog dialog;
		// Every dismissal path calls removeDialog, so the next showDialog builds a fresh dialog
		// rather than reusing a cached one.
		switch (id) {
		case DIALOG_APPLY:
			dialog = new CustDlg.Builder(this).setIcon(0).setMessage(
					R.string.detailview_apply_dialog_msg).setOnCancelListener(
					new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							ThemeDetailActivity.this.removeDialog(DIALOG_APPLY);
						}
					}).setNegativeButton(getString(R.string.cancel_action),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							ThemeDetailActivity.this.removeDialog(DIALOG_APPLY);
						}
					}).setPositiveButton(
					getString(R.string.rename_action),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							ThemeDetailActivity.this.removeDialog(DIALOG_APPLY);
							// The dialog is removed before closeActivity finishes the activity.
							ThemeDetailActivity.this.closeActivity(FINISH_APPLY);
						}
					}).create();
			break;
		case DIALOG_INFO:
			// The message is taken from mThemeDesc each time this dialog is built.
			dialog = new CustDlg.Builder(this).setIcon(
					R.drawable.elrivo_settings_information_icon).setMessage(
					mThemeDesc).setOnCancelListener(
					new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							ThemeDetailActivity.this.removeDialog(DIALOG_INFO);
						}
					}).setPositiveButton(
					getString(R.string.rename_action),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							ThemeDetailActivity.this.removeDialog(DIALOG_INFO);
						}
					}).create();
			break;
		case DIALOG_DELETE:
			dialog = new CustDlg.Builder(this).setIcon(0).setMessage(
					R.string.detailview_delete_dialog_msg)
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							ThemeDetailActivity.this.removeDialog(DIALOG_DELETE);
						}
					}).setNegativeButton(getString(R.string.cancel_action),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									ThemeDetailActivity.this
											.removeDialog(DIALOG_DELETE);
								}
							})
					.setPositiveButton(
							getString(R.string.rename_action),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									ThemeDetailActivity.this
											.removeDialog(DIALOG_DELETE);
									ThemeDetailActivity.this
											.closeActivity(FINISH_DELETE);
								}
							}).create();
			break;
		case DIALOG_APPLY_ICONPACK_HELP:
			dialog = new CustDlg.Builder(this).setIcon(
					R.drawable.elrivo_settings_information_icon).setMessage(
					R.string.elrivo_iconpack_apply_help_msg).setOnCancelListener(
					new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							ThemeDetailActivity.this.removeDialog(DIALOG_APPLY_ICONPACK_HELP);
						}
					}).setPositiveButton(
					getString(R.string.rename_action),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							ThemeDetailActivity.this.removeDialog(DIALOG_APPLY_ICONPACK_HELP);
						}
					}).create();
			break;
		default:
			// Unknown ids fall back to the platform behaviour.
			dialog = super.onCreateDialog(id, args);
			break;
		}
		return dialog;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.elrivo_themedetail);

		mImgList = (Gallery) findViewById(R.id.detailview_gallery);

		Intent intent = getIntent();
		mThemeName = intent.getStringExtra(DETAIL_THEME_NAME);
		mThemeDesc = intent.getStringExtra(DETAIL_THEME_DESC);
		mThemeLabel = intent.getStringExtra(DETAIL_THEME_LABEL);
		mIsCurrentTheme = intent.getBooleanExtra(DETAIL_THEME_CURRENT, false);
		mIsIconPack = intent.getBooleanExtra(DETAIL_ISICONPACK, false);

		TextView tv = (TextView) findViewById(R.id.txt_title);
		tv.setCompoundDrawablesWithIntrinsicBounds(
				R.drawable.elrivo_settings_detailview_icon_title, 0, 0, 0);
		tv.setCompoundDrawablePadding(8);
		tv.setText(mThemeLabel);

		mTopLayout = findViewById(R.id.layout_title);
		mBtmLayout = findViewById(R.id.layout_btn);
		mCenterArrow = findViewById(R.id.layout_center_arrow);

		// Workspace previews are loaded before menu previews, so the gallery shows them in that
		// order.
		getPreviewDrawableList("theme_preview_workspace");
		getPreviewDrawableList("theme_preview_menu");
		
		mImgAdapter = new ImageAdapter(this);
		mImgList.setAdapter(mImgAdapter);
		mImgList.setOnItemClickListener(this);

		mTopOut = AnimationUtils.loadAnimation(this,
				R.anim.elrivo_settings_top_out);
		mBottomOut = AnimationUtils.loadAnimation(this,
				R.anim.elrivo_settings_bottom_out);
		mFadeOut = AnimationUtils.loadAnimation(this,
				R.anim.elrivo_settings_fade_out);

		// The bars start out visible and are hidden after BTN_SHOW_TIME unless a gallery tap
		// resets the timer.
		mHandler.postDelayed(rHide, BTN_SHOW_TIME);

		TextView btn_apply = (TextView) findViewById(R.id.btn_apply);
		btn_apply.setTag("btn_apply");
		
		TextView btn_info = (TextView) findViewById(R.id.btn_info);
		btn_info.setOnClickListener(this);
		btn_info.setTag("btn_info");

		TextView btn_delete = (TextView) findViewById(R.id.btn_delete);
		btn_delete.setTag("btn_delete");

		// For the theme already in use, apply and delete get no click listener: apply shows a
		// "used" label in red, and delete is hidden. Info stays clickable in both cases.
		if (mIsCurrentTheme) {
			btn_apply.setText(R.string.label_elrivo_btn_used);
			btn_apply.setTextColor(0xFFFF3333);			
			btn_delete.setVisibility(View.GONE);
		} else {
			btn_apply.setOnClickListener(this);
			btn_delete.setOnClickListener(this);
		}

		// Registered here and unregistered in onDestroy. The "file" data scheme is needed for
		// media mount broadcasts to match.
		IntentFilter f = new IntentFilter();
		f.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		f.addAction(Intent.ACTION_MEDIA_MOUNTED);
		f.addDataScheme("file");
		registerReceiver(mExtMountedReceiver, f);
	}
	
	@Override
	protected void onDestroy() {
		// Frees the preview bitmaps and clears each drawable's callback. It skips null entries
		// left by images that failed to decode.
		if (mPreviewImg != null) {
			for (Drawable d : mPreviewImg) {
				if (d != null && d instanceof BitmapDrawable) {
					Bitmap bitmap = ((BitmapDrawable)d).getBitmap();
					if (bitmap != null) {
						bitmap.recycle();
					}
				}
				if (d != null) {
					d.setCallback(null);
				}
			}
		}
		// Drops a pending rHide so it cannot run against a destroyed activity.
		mHandler.removeCallbacks(rHide);
		unregisterReceiver(mExtMountedReceiver);
		super.onDestroy();
	}

	/**
	 * Any tap on a preview shows the bars again and restarts the hide countdown.
	 */
	public void onItemClick(AdapterView<?> parent, View v, int position,
			long id) {
		if (mTopLayout != null) {
			mTopLayout.setVisibility(View.VISIBLE);
		}
		if (mBtmLayout != null) {
			mBtmLayout.setVisibility(View.VISIBLE);
		}
		if (mCenterArrow != null) {
			mCenterArrow.setVisibility(View.VISIBLE);
		}
		
		// The pending hide is removed before a new one is posted, so only one hide is ever queued.
		mHandler.removeCallbacks(rHide);
		mHandler.postDelayed(rHide, BTN_SHOW_TIME);
	}

	/**
	 * Each gallery item is a fresh view whose background is the preview drawable at that position.
	 * getItem returns just the position.
	 */
	public class ImageAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public ImageAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		/**
		 * The count is fixed once onCreate has loaded mPreviewImg.
		 */
		public int getCount() {
			return mPreviewImg.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			Log.d(TAG, "pos:" + position);

			// 获取预览图前景层
			View view = mInflater.inflate(R.layout.elrivo_themedetail_item,
					parent, false);
			ImageView iv = (ImageView) view.findViewById(R.id.detail_img);

			// 获取预览图背景
			iv.setBackgroundDrawable(mPreviewImg.get(position));

			return view;
		}
	}

	/**
	 * Sorts by File.compareTo, which compares pathnames as strings. For example,
	 * "theme_preview_menu10" sorts before "theme_preview_menu2".
	 */
	private static class FilenameComparator implements Comparator<File> {
		public int compare(File file1, File file2) {
			return file1.compareTo(file2);
		}
	}
	
	/**
	 * Accepts a name only when it begins with the prefix. "theme_preview_menu" matches
	 * "theme_preview_menu1.png" but not "theme_preview_workspace1.png".
	 */
	private static class PrefixFilenameFilter implements FilenameFilter {
		private String prefix = null;
		
		public PrefixFilenameFilter(String prefix) {
			super();
			this.prefix = prefix;
		}

		@Override
		public boolean accept(File dir, String filename) {
			return filename.indexOf(prefix) == 0;
		}
	}
	
	/**
	 * Appends every preview file in the theme's folder whose name starts with srcName, sorted by
	 * path, to mPreviewImg. It looks under previews first and under iconpack_preview only if that
	 * listing fails.
	 */
	private void getPreviewDrawableList(String srcName) {
		try {
			// 获得预览图
			String themeDirPath = mThemeName.substring(0, mThemeName.indexOf(".thm"));
			File previewsDir = new File(Environment
					.getExternalStorageDirectory(), "/themelauncher/previews/" + themeDirPath);
			File[] previewsFilenameArray = previewsDir
					.listFiles(new PrefixFilenameFilter(srcName));
			// listFiles returns null when the folder is missing or unreadable. An existing but
			// empty folder gives an empty array, which still returns here without trying the icon
			// pack folder.
			if (previewsFilenameArray != null) {
				Arrays.sort(previewsFilenameArray, new FilenameComparator());
				for (File previewsFile : previewsFilenameArray) {
					// createFromPath returns null for a file it cannot decode, and that null is
					// stored as is.
					mPreviewImg.add(Drawable.createFromPath(previewsFile.getAbsolutePath()));						
				}
				return;
			}
			
			// Fallback location for icon pack previews, filtered and sorted the same way.
			previewsDir = new File(Environment
					.getExternalStorageDirectory(), "/themelauncher/iconpack_preview/" + themeDirPath);
			previewsFilenameArray = previewsDir
					.listFiles(new PrefixFilenameFilter(srcName));
			if (previewsFilenameArray != null) {
				Arrays.sort(previewsFilenameArray, new FilenameComparator());
				for (File previewsFile : previewsFilenameArray) {
					mPreviewImg.add(Drawable.createFromPath(previewsFile.getAbsolutePath()));						
				}
			}
		} catch (Exception e) {
			Log.e("", "");
		}
	}

	/**
	 * Sets the result code and the theme-name extra for the caller, then finishes. Modes other
	 * than the two FINISH_ codes do nothing.
	 */
	private void closeActivity(int mode) {
		Intent intent;
		switch (mode) {
		case FINISH_APPLY:
			intent = new Intent();
			intent.putExtra(ThemeDetailActivity.DETAIL_THEME_NAME, mThemeName);
			this.setResult(FINISH_APPLY, intent);
			this.finish();
			break;
		case FINISH_DELETE:
			// The theme package is deleted before the result is set, so the caller is told of a
			// delete that has already happened.
			ThmThemePackage.deleteTheme(mThemeName, false);

			intent = new Intent();
			intent.putExtra(ThemeDetailActivity.DETAIL_THEME_NAME, mThemeName);
			this.setResult(FINISH_DELETE, intent);
			this.finish();
			break;
		default:
			break;
		}
	}
}
