/*
 * Lists the device's videos from MediaStore and saves the one the user taps as a shared preference
 * for other code to read. The selected path is stored Base64-encoded in the "liveback"
 * preferences, together with the width and height of its mini thumbnail. A broadcast then
 * announces the change and the screen closes. The list adapter and the click listener read from
 * the same cursor, and each moves it to the needed row before reading.
 */
package net.elrivo.butterfly.launcher.themesettings;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import net.elrivo.butterfly.launcher.R;

public class VideoListActivity extends Activity {

	private SharedPreferences mPrefs;

	public static final String USER_SELECT_FILE = "videoliveback_userselect_filepath";
	public static final String ACTION_USER_SELECT_FILE_CHANGED = "action.videoliveback_userslsected_changed";
	public static final String USER_SELECT_FILE_WIDTH = "videoliveback_userselect_width";
	public static final String USER_SELECT_FILE_HEIGHT = "videoliveback_userselect_height";
	
	private ListView mVideoList;
	private Cursor mCursor;
	private String mFileName;
	private int mCnt;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.elrivo_videolist);
		
		// The columns queried: id for the thumbnail lookup, data for the file path, display name
		// for the list label, plus size and resolution.
		String[] proj = {
		         MediaStore.Video.Media._ID,
		         MediaStore.Video.Media.DATA,
		         MediaStore.Video.Media.DISPLAY_NAME,
		         MediaStore.Video.Media.SIZE,
		         "resolution"
		};
		
		// MODE_MULTI_PROCESS lets another process reading "liveback" see these values. The earlier
		// selection is decoded from Base64 into mFileName.
		mPrefs = this.getSharedPreferences("liveback", MODE_MULTI_PROCESS);
		String preStr = mPrefs.getString(USER_SELECT_FILE, "");
		byte[] decoded = Base64.decode(preStr.getBytes(), Base64.NO_WRAP);
		mFileName = new String(decoded);
		// managedQuery ties the cursor to this activity's lifecycle.
		mCursor = managedQuery(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
				                    proj, null, null, null);
		// The row count is captured once and serves as the adapter's fixed count.
		mCnt = mCursor.getCount();
		mVideoList = (ListView)this.findViewById(R.id.videoList);
		mVideoList.setAdapter(new VideoListAdapter(this));
		mVideoList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int pos,
					long arg3) {
				
				
				// The tapped position maps directly to the cursor row, and the DATA column gives
				// the file path.
				int vci = mCursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
				
				mCursor.moveToPosition(pos);
				
				String fileName = mCursor.getString(vci);
				
				ContentResolver cr = getContentResolver();
				int idColumbIndex = mCursor.getColumnIndex(MediaStore.Video.Media._ID);
				int videoId = mCursor.getInt(idColumbIndex);
				Bitmap bmp = MediaStore.Video.Thumbnails.getThumbnail(cr,
				                                      videoId,
				                                      MediaStore.Images.Thumbnails.MINI_KIND,
				                                      null);
				// Without a mini thumbnail nothing is saved or broadcast, and the list stays open.
				if (bmp == null) {
					Log.w("Test", "no thumbnail for " + fileName);
					return;
				}
				Log.i("Test", "bmp width="+bmp.getWidth()+" height="+bmp.getHeight());
				int width = bmp.getWidth();
				int height = bmp.getHeight();
				bmp.recycle();
				
				// Width and height come from the thumbnail bitmap, not from the video itself. The
				// path is Base64-encoded with NO_WRAP so the stored string has no line breaks.
				SharedPreferences.Editor ed = mPrefs.edit();
				String encStr;
				encStr = Base64.encodeToString(fileName.getBytes(), Base64.NO_WRAP);
				ed.putString(USER_SELECT_FILE, encStr);
				ed.putInt(USER_SELECT_FILE_WIDTH, width);
				ed.putInt(USER_SELECT_FILE_HEIGHT, height);
				ed.commit();
				Log.d("xxx", "src : " + fileName + " enc : " + encStr);
				
				// Sent only after commit has written the values, so receivers that read the
				// preferences see the new selection.
				Intent intent = new Intent(ACTION_USER_SELECT_FILE_CHANGED);
				sendBroadcast(intent);
				
				VideoListActivity.this.finish();
				
			}
			
		});

	}
	
	
	/**
	 * Recycles row views and shows each row's display name. The cursor is repositioned on every
	 * getView call because the click listener moves the same cursor.
	 */
	public class VideoListAdapter extends BaseAdapter {
		private LayoutInflater  mInflater = (LayoutInflater) getApplicationContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		public VideoListAdapter(Context ctx) {
			
		}
		
		@Override
		public int getCount() {
			return mCnt;
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		@Override
		public View getView(int pos, View v, ViewGroup arg2) {
			if (v == null){
				v = mInflater.inflate(R.layout.elrivo_videolist_item, null);
			}
			TextView tv = (TextView)v.findViewById(R.id.icon_title);
			
			int index = mCursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME);
			mCursor.moveToPosition(pos);
			tv.setText(mCursor.getString(index));
			return v;
		}
		
	}

}
