/*
 * Lets the user replace the launcher icon and title of one app component, named by the
 * PACKAGE_NAME and CLASS_NAME extras, and stores the result through IconCacheDbAdapter. initData
 * loads the original icon, any user icon, the title and the keep flag. Tapping the destination
 * icon opens a source picker whose choice replaces mIconBitmap and drops mEffectedBitmap. Tapping
 * an entry in the frame strip rebuilds mEffectedBitmap from mIconBitmap. Apply writes the chosen
 * bitmap, title and flag, and broadcasts a reload. The adapter is opened in onCreate and closed in
 * onDestroy; when FROM_ACTIVITY is missing or short, the activity also starts the settings service
 * and later stops it and ends its own process.
 */
package net.elrivo.butterfly.launcher.themesettings;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;

import net.elrivo.butterfly.launcher.IconCacheDbAdapter;
import net.elrivo.butterfly.launcher.IconServiceForSettings;
import net.elrivo.butterfly.launcher.R;
import net.elrivo.butterfly.launcher.Utilities;

public class IconMakerActivity extends Activity implements View.OnClickListener {
	/**
	 * Intent extra keys read in initData; FROM_ACTIVITY also decides, by its length, whether this
	 * activity starts and stops IconServiceForSettings.
	 */
	public static final String				PACKAGE_NAME				= "PACKAGE_NAME";
	public static final String				CLASS_NAME					= "CLASS_NAME";
	public static final String				FROM_ACTIVITY				= "FROM_ACTIVITY";
	private static final boolean			DEBUG						= false;
	private EditText						mTitleEdit;
	private Button							mBtnApply;
	private Button							mBtnCancel;
	private ImageView						mDstIcon;
	private ImageView						mSrcIcon;
	private TextView						mDstIconTitlePreview;
	private TextView						mSrcIconTitlePreview;
	private LinearLayout					mIconFrame;
	/**
	 * Passed to the source dialog: slot 0 becomes 1 when the component has no current themed icon,
	 * else -1; slot 1 becomes 4 when the user icon folder is missing or empty, else -1. 1 and 4
	 * are the choice ids for the current icon and the user gallery in onItemClick.
	 */
	private int[]							mDisableIndex				= { -1, -1 };
	private static final int				DIALOG_SELECT_SOURCE		= 1;

	/**
	 * Action and extra of the broadcast sent by Apply when the last update it ran returned
	 * nonzero; the extra carries a one-element array holding the class name.
	 */
	public static final String				RELOAD_CLASS_NAME			= "net.elrivo.butterfly.RELOAD_CLASS_NAME";
	public static final String				ACTION_RELOAD_ICON			= "net.elrivo.butterfly.ACTION_RELOAD_ICON";

	private String							mPkgName;
	private String							mClsName;
	private String							mTitleStr;
	private IconCacheDbAdapter				mIcAdapter;

	/**
	 * Side of the square used for crop output, frame scaling and every new canvas.
	 */
	private int								mIconSize;

	private static final int				REQ_IMAGE_SELECT			= 1;
	private static final int				CROP_FROM_CAMERA			= 2;
	private Uri								mPhotoURI;
	/**
	 * Candidate icon; it can be the same object as mSrcIconBitmap after the current-icon choice.
	 */
	private Bitmap							mIconBitmap;
	/**
	 * Framed version of mIconBitmap, or null when no frame has been applied since the last source
	 * change.
	 */
	private Bitmap							mEffectedBitmap;
	private Bitmap							mSrcIconBitmap;

	private String							mFromActivity;
	/**
	 * Index 0 is no frame, 1 to 5 are cut frames and 6 to 10 are deco frames; applyFrame branches
	 * on these ranges and the index doubles as the strip view's tag, so the order matters.
	 */
	private int[]							mFrameIds					= { R.drawable.elrivo_iconmaker_none,
			R.drawable.elrivo_iconmaker_cut_01, R.drawable.elrivo_iconmaker_cut_02, R.drawable.elrivo_iconmaker_cut_03,
			R.drawable.elrivo_iconmaker_cut_04, R.drawable.elrivo_iconmaker_cut_05, R.drawable.elrivo_iconmaker_deco_01,
			R.drawable.elrivo_iconmaker_deco_02, R.drawable.elrivo_iconmaker_deco_03, R.drawable.elrivo_iconmaker_deco_04,
			R.drawable.elrivo_iconmaker_deco_05 };

	private static final int				REQ_SELECT_ICON_FOR_THEME	= 4;
	private static final int				REQ_SELECT_ICON_FOR_USER_GALLERY	= 5;

	private CheckBox						mOption;
	/**
	 * Keep flag as loaded; Apply writes only when the checkbox state maps to a different value.
	 */
	private int								mOptionFlag;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.elrivo_iconmaker);

		final Resources res = getResources();
		mIconSize = getResources().getDimensionPixelSize(android.R.dimen.app_icon_size);

		mIcAdapter = new IconCacheDbAdapter(this);
		// Must be open before initData reads from it; onDestroy closes it.
		mIcAdapter.open();

		mSrcIcon = (ImageView) findViewById(R.id.src_icon);
		mDstIcon = (ImageView) findViewById(R.id.dst_icon);
		mDstIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				showDialog(DIALOG_SELECT_SOURCE);
			}
		});

		mSrcIconTitlePreview = (TextView) findViewById(R.id.src_icon_title_preview);
		mDstIconTitlePreview = (TextView) findViewById(R.id.dst_icon_title_preview);

		// frames
		mIconFrame = (LinearLayout) findViewById(R.id.iconframe);
		for (int i = 0; i < mFrameIds.length; i++) {
			ImageView iv = new ImageView(this);
			// The tag is the index into mFrameIds that onClick reads back.
			iv.setTag(i);
			iv.setOnClickListener(this);
			iv.setBackgroundResource(R.drawable.elrivo_iconmaker_frame_item_bg);
			iv.setImageResource(mFrameIds[i]);
			LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(mIconSize, mIconSize);
			ll.leftMargin = 3;
			ll.rightMargin = 3;
			iv.setLayoutParams(ll);
			iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
			mIconFrame.addView(iv);
		}

		mTitleEdit = (EditText) findViewById(R.id.appname);
		mTitleEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			}

			@Override
			public void afterTextChanged(Editable arg0) {
				// Only the preview changes while typing; Apply reads the title from this preview.
				mDstIconTitlePreview.setText(arg0.toString());
			}
		});

		mBtnApply = (Button) findViewById(R.id.btn_apply);
		mBtnApply.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Each update below overwrites ret, so the broadcast depends on the last update
				// run: an icon update returning 1 followed by a title update returning 0 sends
				// nothing.
				long ret = 0;
				final String srcTitle = mSrcIconTitlePreview.getText().toString();
				final String dstTitle = mDstIconTitlePreview.getText().toString();
				String title = dstTitle.trim();
				// A blank or whitespace-only title is rejected and the edit box is reset to the
				// original title.
				if (title.length() < 1) {
					Toast.makeText(IconMakerActivity.this, res.getString(R.string.elrivo_iconmaker_invalid_title),
							Toast.LENGTH_SHORT).show();
					mTitleEdit.setText(srcTitle);
					mTitleEdit.setSelection(srcTitle.length());
					return;
				}
				// A framed bitmap wins over the plain choice; when the chosen pixels equal the
				// original icon, null is passed instead of a bitmap.
				if (mEffectedBitmap != null) {
					if (sameAs(mSrcIconBitmap, mEffectedBitmap)) {
						ret = mIcAdapter.updateUserIcon(mPkgName, mClsName, null);
					}
					else {
						ret = mIcAdapter.updateUserIcon(mPkgName, mClsName, mEffectedBitmap);
					}
				}
				else if (sameAs(mSrcIconBitmap, mIconBitmap)) {
					ret = mIcAdapter.updateUserIcon(mPkgName, mClsName, null);
				}
				else if (mIconBitmap != null) {
					ret = mIcAdapter.updateUserIcon(mPkgName, mClsName, mIconBitmap);
				}
				// The title is written only when it differs from the original one.
				if (srcTitle != null && srcTitle.length() > 0 && !srcTitle.equals(dstTitle)) {
					ret = mIcAdapter.updateUserTitle(mPkgName, mClsName, dstTitle);
				}

				// keep flag: 1 when the option is checked, 2 otherwise
				int keepFlag = mOption.isChecked() ? 1 : 2;
				// Example: a loaded flag of 0 with the box unchecked maps to 2, so Apply writes 2.
				if (mOptionFlag != keepFlag) {
					ret = mIcAdapter.updateKeepFlag(mPkgName, mClsName, keepFlag);
				}
				if (ret != 0) {
					Intent reloadLauncher = new Intent(ACTION_RELOAD_ICON);
					reloadLauncher.putExtra(RELOAD_CLASS_NAME, new String[] { mClsName });
					sendBroadcast(reloadLauncher);
				}
				setResult(RESULT_OK);
				finish();
			}
		});

		mBtnCancel = (Button) findViewById(R.id.btn_cancel);
		mBtnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		// Bound before initData, which sets its checked state.
		mOption = (CheckBox) findViewById(R.id.option);
		initData();
	}

	/**
	 * Null on either side gives false. From API 12 on this is Bitmap.sameAs; below that, config,
	 * width and height must match and then every pixel is compared, returning false at the first
	 * difference.
	 */
	private boolean sameAs(Bitmap src, Bitmap dst) {
		boolean ret = false;
		if (src == null || dst == null) {
			return ret;
		}
		if (Build.VERSION.SDK_INT >= 12) {
			ret = src.sameAs(dst);
		}
		else {
			if (src.getConfig() == dst.getConfig() && src.getWidth() == dst.getWidth()
					&& src.getHeight() == dst.getHeight()) {
				int w = src.getWidth();
				int h = src.getHeight();
				for (int y = 0; y < h; y++) {
					for (int x = 0; x < w; x++) {
						int s = src.getPixel(x, y);
						int t = dst.getPixel(x, y);
						if (s != t) {
							return ret;
						}
					}
				}
				ret = true;
			}
		}
		return ret;
	}

	private void initData() {
		final String pkgName = getIntent().getStringExtra(PACKAGE_NAME);
		final String clsName = getIntent().getStringExtra(CLASS_NAME);

		mFromActivity = getIntent().getStringExtra(FROM_ACTIVITY);
		// The same test in onDestroy stops the service and ends the process, so both places must
		// stay in step.
		if (mFromActivity == null || mFromActivity.length() <= 4) {
			startService(new Intent(this, IconServiceForSettings.class));
		}

		Bitmap b = null;
		// The package and class fields are set only when an original icon exists; otherwise they
		// stay null for Apply and getImageFromSystem.
		mSrcIconBitmap = mIcAdapter.getOriginIcon(pkgName, clsName);
		if (mSrcIconBitmap != null) {
			mSrcIcon.setImageBitmap(mSrcIconBitmap);
			mPkgName = pkgName;
			mClsName = clsName;
		}
		// A stored user icon preloads the destination; without one the layout's default image
		// stays.
		b = mIcAdapter.getUserIcon(pkgName, clsName);
		if (b != null) {
			clearBitmap(mIconBitmap);
			mIconBitmap = b;
			mDstIcon.setImageBitmap(mIconBitmap);
		}
		if (mIcAdapter.isCurrThemedIcon(pkgName, clsName)) {
			mDisableIndex[0] = -1;
		}
		else {
			mDisableIndex[0] = 1;
		}
		mTitleStr = mIcAdapter.getTitle(pkgName, clsName);
		mTitleEdit.setText(mTitleStr);
		// getTitle must return non-null here, since the selection uses its length.
		mTitleEdit.setSelection(mTitleStr.length());
		mSrcIconTitlePreview.setText(mTitleStr);
		mDstIconTitlePreview.setText(mTitleStr);

		mOptionFlag = mIcAdapter.getKeepFlag(pkgName, clsName);
		// Only 1 checks the box; any other stored value leaves it unchecked.
		if (mOptionFlag == 1) {
			mOption.setChecked(true);
		}
		else {
			mOption.setChecked(false);
		}
	}

	/**
	 * Callers overwrite or null the field right after, so a recycled bitmap is never shown again.
	 */
	private void clearBitmap(Bitmap b) {
		// The source icon stays: the current-icon choice shares it.
		if (b != null && !b.isRecycled() && b != mSrcIconBitmap) {
			b.recycle();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Cancelled picks and results without data are ignored.
		if (resultCode != RESULT_OK || data == null) {
			return;
		}
		Bundle extras = data.getExtras();
		switch (requestCode) {
		case REQ_IMAGE_SELECT:
			if (data.equals(null)) {
				break;
			}

			// The picked image goes to the crop activity for a square of icon size, with
			// return-data so the crop comes back in the "data" extra.
			mPhotoURI = data.getData();
			Intent intent = new Intent("com.android.camera.action.CROP");
			intent.setDataAndType(mPhotoURI, "image/*");
			intent.putExtra("outputX", mIconSize);
			intent.putExtra("outputY", mIconSize);
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			intent.putExtra("scale", true);
			intent.putExtra("return-data", true);
			intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());
			startActivityForResult(intent, CROP_FROM_CAMERA);

			break;
		case CROP_FROM_CAMERA:
			if (extras != null) {
				// An opaque crop is drawn at the top-left of a transparent ARGB_8888 canvas of
				// icon size; one with alpha is copied to ARGB_8888. The incoming bitmap is
				// recycled once the copy exists.
				Bitmap b = (Bitmap) extras.getParcelable("data");
				if (b != null) {
					clearBitmap(mIconBitmap);
					// The old frame belonged to the previous icon, so it is dropped.
					clearBitmap(mEffectedBitmap);
					mEffectedBitmap = null;
					if (b.hasAlpha() == false) {
						mIconBitmap = Bitmap.createBitmap(mIconSize, mIconSize, Bitmap.Config.ARGB_8888);
						Canvas c = new Canvas(mIconBitmap);
						c.drawBitmap(b, 0, 0, null);
					}
					else {
						mIconBitmap = b.copy(Bitmap.Config.ARGB_8888, true);
					}
					b.recycle();
					mDstIcon.setImageBitmap(mIconBitmap);
				}
			}
			break;
		case REQ_SELECT_ICON_FOR_THEME:
		case REQ_SELECT_ICON_FOR_USER_GALLERY:
			// The theme and user-gallery pickers return encoded image bytes under "data", which
			// are decoded and normalized the same way as a crop.
			byte[] b = extras.getByteArray("data");
			if (b != null) {
				Bitmap orgBitmap = BitmapFactory.decodeByteArray(b, 0, b.length);
				if (orgBitmap != null) {
					clearBitmap(mIconBitmap);
					clearBitmap(mEffectedBitmap);
					mEffectedBitmap = null;
					if (orgBitmap.hasAlpha() == false) {
						mIconBitmap = Bitmap.createBitmap(mIconSize, mIconSize, Bitmap.Config.ARGB_8888);
						Canvas c = new Canvas(mIconBitmap);
						c.drawBitmap(orgBitmap, 0, 0, null);
					}
					else {
						mIconBitmap = orgBitmap.copy(Bitmap.Config.ARGB_8888, true);
					}
					orgBitmap.recycle();
					mDstIcon.setImageBitmap(mIconBitmap);
				}
			}
			break;
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// After closing the adapter, a run without a long enough FROM_ACTIVITY also stops the
		// service and kills this process.
		mIcAdapter.close();

		if (mFromActivity == null || mFromActivity.length() <= 4) {
			stopService(new Intent(this, IconServiceForSettings.class));
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}

	private void getImageFromSystem() {
		PackageManager pm = getPackageManager();
		try {
			// clearBitmap runs only after the lookup succeeds, so an unknown component leaves the
			// current icon as it was.
			ActivityInfo ai = pm.getActivityInfo(new ComponentName(mPkgName, mClsName), 0);
			clearBitmap(mIconBitmap);
			clearBitmap(mEffectedBitmap);
			mEffectedBitmap = null;
			mIconBitmap = Utilities.createIconBitmap(ai.loadIcon(pm), this);
			mDstIcon.setImageBitmap(mIconBitmap);
		}
		catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	private void getImageFromGallary() {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		startActivityForResult(intent, REQ_IMAGE_SELECT);
	}

	/**
	 * Shares the source bitmap without copying, which is why clearBitmap never recycles
	 * mSrcIconBitmap.
	 */
	private void getImageFromThis() {
		clearBitmap(mEffectedBitmap);
		mEffectedBitmap = null;
		mIconBitmap = mSrcIconBitmap;
		mDstIcon.setImageBitmap(mIconBitmap);
	}

	private void getImageFromTheme() {
		Intent i = new Intent();
		i.setClassName(this, IconSelectForThemeActivity.class.getName());
		startActivityForResult(i, REQ_SELECT_ICON_FOR_THEME);
	}

	private void getImageFromUserGallary() {
		Intent i = new Intent();
		i.setClassName(this, IconSelectForUserGalleryActivity.class.getName());
		startActivityForResult(i, REQ_SELECT_ICON_FOR_USER_GALLERY);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Routes the older dialog callback to the Bundle form so both build the same dialog.
		return onCreateDialog(id, null);
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		Dialog dialog;
		switch (id) {
		case DIALOG_SELECT_SOURCE:
			// Recomputed on each build: slot 1 is 4 when the folder is missing, is not a
			// directory, or has no files.
			File d = new File(IconSelectForUserGalleryActivity.USERICON_FOLDER_PATH);
			if (d.exists() == true && d.isDirectory() == true) {
				if (d.listFiles().length > 0) {
					mDisableIndex[1] = -1;
				}
				else {
					mDisableIndex[1] = 4;
				}
			}
			else {
				mDisableIndex[1] = 4;
			}
			IconMakerCustPopupDlg dlg = new IconMakerCustPopupDlg(this, mDisableIndex);
			dialog = dlg;
			dlg.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long id) {
					// Removing the dialog makes the next showDialog rebuild it with fresh disable
					// slots.
					removeDialog(DIALOG_SELECT_SOURCE);
					// Switches on the item id, not the position: 0 theme, 1 current icon, 2 system
					// icon, 3 gallery, 4 user gallery.
					int index = (int) id;
					switch (index) {
					case 0:
						getImageFromTheme();
						break;
					case 1:
						getImageFromThis();
						break;
					case 2:
						getImageFromSystem();
						break;
					case 3:
						getImageFromGallary();
						break;
					case 4:
						getImageFromUserGallary();
						break;
					}
				}
			});
			dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface arg0) {
					removeDialog(DIALOG_SELECT_SOURCE);

				}
			});
			break;
		default:
			dialog = super.onCreateDialog(id, args);
		}
		return dialog;
	}

	@Override
	public void onClick(View v) {
		// The tag is the Integer set in onCreate; out-of-range indexes are ignored.
		int idx = (Integer) v.getTag();
		int maxIds = mFrameIds.length;
		if (idx < maxIds && idx >= 0) {
			applyFrame(idx);
		}
	}

	/**
	 * Always starts from mIconBitmap, so frames never stack; nothing happens without an icon.
	 */
	private void applyFrame(int idx) {
		if (mIconBitmap != null) {
			BitmapDrawable bd = (BitmapDrawable) getResources().getDrawable(mFrameIds[idx]);
			// The frame is scaled to icon size so it lines up with the icon. The pixel loop below
			// covers the part of this frame that the icon, at its top-left, covers.
			Bitmap b = Bitmap.createScaledBitmap(bd.getBitmap(), mIconSize, mIconSize, true);
			Bitmap frameBitmap = b.copy(Bitmap.Config.ARGB_8888, true);
			// a frame of icon size comes back as the resource's own bitmap, which the strip shows
			if (b != bd.getBitmap()) {
				// A scaled copy distinct from the resource bitmap is freed once frameBitmap holds
				// its pixels.
				b.recycle();
			}
			clearBitmap(mEffectedBitmap);
			if (idx == 0) {
				// Index 0 is a plain mutable copy, so "no frame" still yields a framed bitmap that
				// Apply prefers.
				mEffectedBitmap = mIconBitmap.copy(Bitmap.Config.ARGB_8888, true);
			}
			else if (idx < 6) {
				// cut frames: clear the icon wherever the frame is transparent
				mEffectedBitmap = mIconBitmap.copy(Bitmap.Config.ARGB_8888, true);
				// The copy is mutable so setPixel works; bounds use the smaller of icon size and
				// bitmap size. Example: a frame pixel with alpha 0 at (0,0) turns the icon pixel
				// there into transparent white.
				for (int x = 0; x < Math.min(mIconSize, mEffectedBitmap.getWidth()); x++) {
					for (int y = 0; y < Math.min(mIconSize, mEffectedBitmap.getHeight()); y++) {
						int clr = frameBitmap.getPixel(x, y);
						if (Color.alpha(clr) == 0) {
							mEffectedBitmap.setPixel(x, y, 0x00ffffff);
						}
					}
				}
			}
			else {
				// deco frames: clip the icon's corners, then draw the frame on top
				mEffectedBitmap = Bitmap.createBitmap(mIconSize, mIconSize, Bitmap.Config.ARGB_8888);
				Canvas c = new Canvas(mEffectedBitmap);

				// An octagon with 7-pixel corner cuts; for icon size 48 the points are (0,7),
				// (7,0), (41,0), (48,7), (48,41), (41,48), (7,48) and (0,41).
				Path path = new Path();
				path.moveTo(0, 7);
				path.lineTo(7, 0);
				path.lineTo(mIconSize - 7, 0);
				path.lineTo(mIconSize, 7);
				path.lineTo(mIconSize, mIconSize - 7);
				path.lineTo(mIconSize - 7, mIconSize);
				path.lineTo(7, mIconSize);
				path.lineTo(0, mIconSize - 7);
				path.close();

				// save and restore confine the clip to the icon, so the frame is drawn unclipped
				// on top.
				c.save();
				c.clipPath(path);
				c.drawBitmap(mIconBitmap, 0, 0, null);
				c.restore();

				c.drawBitmap(frameBitmap, 0, 0, null);

			}
			// frameBitmap is always a fresh copy, so freeing it leaves the resource untouched.
			clearBitmap(frameBitmap);
			mDstIcon.setImageBitmap(mEffectedBitmap);
		}
	}

	/**
	 * Averages the 3x3 neighbourhood channel by channel with equal weights; x and y must be at
	 * least one pixel inside every edge or getPixel throws.
	 */
	private int smooth(int x, int y, Bitmap bm) {
		int[][] mask = { { 1, 1, 1 }, { 1, 1, 1 }, { 1, 1, 1 } };
		int res_a = 0;
		int res_r = 0;
		int res_g = 0;
		int res_b = 0;
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++) {
				int xx = x - 1 + i;
				int yy = y - 1 + j;
				int argb = bm.getPixel(xx, yy);
				res_a += Color.alpha(argb) * mask[i][j];
				res_r += Color.red(argb) * mask[i][j];
				res_g += Color.green(argb) * mask[i][j];
				res_b += Color.blue(argb) * mask[i][j];
			}
		}
		// The mask sums to 9; nine pixels of alpha 255 give 2295 / 9 = 255.
		return Color.argb(res_a / 9, res_r / 9, res_g / 9, res_b / 9);
	}

	/**
	 * Writes one bitmap as a PNG into the user icon folder, named by the current time in
	 * milliseconds.
	 */
	class fileSaveThread extends Thread {
		private Bitmap	mImg;

		public fileSaveThread(Bitmap b) {
			mImg = b;
		}

		@Override
		public void run() {
			super.run();
			File d = new File(IconSelectForUserGalleryActivity.USERICON_FOLDER_PATH);
			// A plain file at the folder path is deleted so mkdir can create the directory.
			if (d.exists() == true && d.isFile() == true) {
				d.delete();
			}
			if (d.exists() == false) {
				d.mkdir();
			}
			Calendar c = Calendar.getInstance();
			File f = new File(d.getAbsolutePath() + File.separator + c.getTimeInMillis() + ".png");
			try {
				f.createNewFile();
			}
			catch (IOException e1) {
				e1.printStackTrace();
			}
			OutputStream out = null;
			try {
				out = new FileOutputStream(f);
			}
			catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			if (out != null) {
				// Compression runs only when the stream opened; an earlier failure only prints its
				// stack trace.
				mImg.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		}
	};

}
