/*
 * Lets the user pick an icon image from a folder on external storage and returns it to the caller
 * as PNG bytes. onCreate binds an empty grid adapter to mIconList and starts a background thread
 * that decodes each readable file in the folder into a Drawable. The thread then posts to the main
 * thread, which appends the results to the shared list, rebuilds the adapter and swaps the
 * progress bar for the grid. Tapping a cell copies that icon into a new bitmap, compresses it, and
 * finishes with the bytes under the "data" extra. onDestroy recycles the decoded bitmaps and
 * unregisters the storage receiver registered in onCreate.
 */
package net.elrivo.butterfly.launcher.themesettings;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import net.elrivo.butterfly.launcher.R;

public class IconSelectForUserGalleryActivity extends Activity {
	private static final String TAG = "IconSelectForUserGalleryAcvitivity";
	private static final boolean DEBUG = false;
	
	public static final String SELECT_THEME_ICON_BITMAP = "IconSelectForThemeActivity.SELECT_THEME_ICON_BITMAP";

	private GridView mIconGridView;
	private ProgressBar mIconLoading;
	private IconListAdapter mIconListAdapter;
	private Handler mHandler = new Handler();
	private int mIconSize;
	
	private Toast mToast;
	
	/**
	 * Evaluated once, when the class is initialized; IconLoadThread lists this folder and tries to
	 * create it if absent.
	 */
	public static final String USERICON_FOLDER_PATH = Environment.getExternalStorageDirectory() +
				"/themelauncher/usericon";

	/**
	 * Filled only on the main thread by the handler post; the adapter and click handler read it,
	 * and clearIconList recycles its bitmaps.
	 */
	private ArrayList<Drawable> mIconList = new ArrayList<Drawable>();

	private BroadcastReceiver mExtMountedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.elrivo_iconselect_for_usergallery);
		
		// Each grid cell is a square of the platform app icon size, in pixels.
		mIconSize = getResources().getDimensionPixelSize(android.R.dimen.app_icon_size);
		
		mToast = new Toast(this);
		mIconLoading = (ProgressBar) findViewById(R.id.iconloading);
		mIconGridView = (GridView) findViewById(R.id.icongridview);
		
		mIconListAdapter = new IconListAdapter(this, 0, mIconList);
		mIconGridView.setAdapter(mIconListAdapter);
		
		// The loading happens on a background thread; the posted runnable adds the icons,
		// swaps in the adapter and reveals the grid.
		new IconLoadThread().start();
		
		mIconGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				
				// pos indexes mIconList directly, which matches the grid because every adapter
				// built here wraps this same list.
				Drawable d = mIconList.get(pos);
				// The icon is drawn into a new ARGB bitmap at its intrinsic size, so the
				// compressed bytes come from a copy rather than from the list's bitmap.
				Bitmap b = Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
				Canvas c = new Canvas(b);
				c.drawBitmap(((BitmapDrawable)d).getBitmap(), 0, 0, null);

				ByteArrayOutputStream stream = new ByteArrayOutputStream();
			
				if (b != null) {
					// PNG is lossless, so the quality value of 100 has no effect on the output.
					b.compress(Bitmap.CompressFormat.PNG, 100, stream);
					byte[] icon = stream.toByteArray();
					Intent i = new Intent();
					Bundle extras = new Bundle();
					extras.putByteArray("data", icon);
					i.putExtras(extras);
					IconSelectForUserGalleryActivity.this.setResult(RESULT_OK, i);
				} else
					IconSelectForUserGalleryActivity.this.setResult(RESULT_CANCELED);
				
				// Finishing leads to onDestroy, which recycles the list's bitmaps; the PNG bytes
				// have already been captured by then.
				IconSelectForUserGalleryActivity.this.finish();
			}
		});

		IntentFilter mExtMountedFilter = new IntentFilter();
		mExtMountedFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		mExtMountedFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		// Media mount broadcasts carry a file URI, so without this scheme the filter would match
		// none of them.
		mExtMountedFilter.addDataScheme("file");
		registerReceiver(mExtMountedReceiver, mExtMountedFilter);
	}

	/**
	 * Returns null when decoding fails or throws; the caller skips any null result.
	 */
	private Drawable makeDrawableFromInputStream(InputStream inputStream) {
		Drawable d = null;

		try {

			BitmapFactory.Options bfo = new BitmapFactory.Options();
			bfo.inPreferredConfig = Bitmap.Config.ARGB_8888;
			// Files are treated as high density and scaled to the device density, e.g. a 72 px
			// image decodes to 96 px on a 320 dpi screen (72 × 320 / 240).
			bfo.inDensity = DisplayMetrics.DENSITY_HIGH;
			bfo.inTargetDensity = DisplayMetrics.DENSITY_DEVICE;

			TypedValue tv = new TypedValue();
			tv.data = 28;

			try {
				d = Drawable.createFromResourceStream(null, tv, inputStream, null, bfo);
			} catch(OutOfMemoryError e) {
				Log.d(TAG, "OutOfMemoryError!!");
				// Running out of memory leaves d null so the file is skipped.
			} catch(NullPointerException e) {
				Log.d(TAG, "NullPointerException!!");
			}
		} catch(Exception e) {
			e.printStackTrace();
		}

		return d;
	}	
	
	@Override
	protected void onDestroy() {
		clearIconList(mIconList);
		this.unregisterReceiver(mExtMountedReceiver);
		super.onDestroy();
	}
	
	private void clearIconList(ArrayList<Drawable> list) {
		for(Drawable drawable : list) {
			// The cast assumes each entry is a BitmapDrawable; the isRecycled check keeps a second
			// pass from recycling a bitmap twice.
			BitmapDrawable bmpDrawable = (BitmapDrawable) drawable;
			if (!bmpDrawable.getBitmap().isRecycled())
				bmpDrawable.getBitmap().recycle();
		}
		list.clear();
	}

	// Returns true when external storage is NOT mounted.
	private boolean isExtUnmounted() {
		return !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	@Override
	protected void onResume() {
		// Only warns; loading still goes ahead and will show an empty grid. Cancelling first stops
		// toasts from stacking on repeated resumes.
		if (isExtUnmounted()) {
			mToast.cancel();
			CustToastHelper.showLong(mToast, getLayoutInflater(),
					getResources().getString(R.string.elrivo_sdcard_unstart));
		}
		super.onResume();
	}

	class IconListAdapter extends ArrayAdapter<Drawable> {
		private Context mCtx;
		private List<Drawable> mList;

		public IconListAdapter(Context ctx, int textViewResourceId, List<Drawable> list) {
			super(ctx, textViewResourceId, list);
			mCtx = ctx;
			mList = list;
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			ImageView iv;
			// New cells get a square mIconSize size with 2 px padding; recycled cells keep the
			// settings they already have.
			if (convertView == null) {
				iv = new ImageView(mCtx);
				iv.setLayoutParams(new AbsListView.LayoutParams(mIconSize, mIconSize));
				iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
				iv.setPadding(2, 2, 2, 2);
			} else {
				iv = (ImageView) convertView;
			}
	
			// Set on every bind, so recycled and new cells look the same.
			iv.setBackgroundResource(R.drawable.elrivo_iconselect_fro_theme_icon_bg);

			iv.setImageDrawable(mList.get(pos));

			return iv;
		}
	}
	
	Runnable mUpdateIconsRunnable = new Runnable() {
		@Override
		public void run() {
			// A fresh adapter over the same list makes the grid redraw with the icons that were
			// just added.
			mIconListAdapter = new IconListAdapter(IconSelectForUserGalleryActivity.this, 0, mIconList);
			mIconGridView.setAdapter(mIconListAdapter);
			
			mIconLoading.setVisibility(View.INVISIBLE);
			mIconGridView.setVisibility(View.VISIBLE);
		}
	};
	
	class IconLoadThread extends Thread {
		@Override
		public void run() {
			super.run();
			File iconFolder = new File(USERICON_FOLDER_PATH);
			// mkdir creates only the last path segment; if that fails, listFiles returns null and
			// the null check below skips loading.
			if(!iconFolder.exists()) {
				iconFolder.mkdir();
			}
		
			File[] files = iconFolder.listFiles();
			// Collected off the main thread so that mIconList is not touched until the handler
			// runs.
			final ArrayList<Drawable> loaded = new ArrayList<Drawable>();
			if (files != null) {
				for (File f : files) {
					if (f.exists() && f.canRead()) {
						FileInputStream fis = null;
						try {
							fis = new FileInputStream(f);
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						}
						Drawable d = makeDrawableFromInputStream(fis);
						if (fis != null) {
							try {
								fis.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						if (d != null) {
							loaded.add(d);
						}
					}
				}
			}
			// List, grid and progress-bar changes go through the handler.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					// mHandler was created when the activity was constructed, so this runs on the
					// main thread, where the adapter reads the list.
					mIconList.addAll(loaded);
					mUpdateIconsRunnable.run();
				}
			});
		}
	}
}
