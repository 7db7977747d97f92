/*
 * A launcher theme widget that shows pictures of the newest themes, using two item views drawn
 * from a theme-supplied layout. onThemeChanged builds the view tree from the theme's widget.xml,
 * or from a built-in default, records the two item views and schedules a refresh one second later.
 * The refresh then reschedules itself every hour on mHandler. Each refresh starts a worker thread
 * that asks the data miner for two items, and then one more thread per item to download its image.
 * Downloaded drawables go into mDrawItem, and a runnable posted to mHandler applies them to the
 * item views.
 */
package net.elrivo.butterfly.launcher.themewidget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import net.elrivo.butterfly.launcher.R;
import net.elrivo.butterfly.launcher.themeservice.AbstractThemePackage;

public class Newest extends FrameLayout implements IThemeWidget {

	private static final boolean DEBUG = true;
	private static final String TAG = "InternalWidget";
	
	/**
	 * The prefix is joined directly to both "widget.xml" and the Background image name, so it must
	 * end with the separator.
	 */
	private static final String PATH_PREFIX = "metainfo/newest/"; /* Path should ends with '/' */
	/**
	 * This count sizes both arrays, sets the page size of the query and is the exact list length a
	 * fetch needs before it loads any image.
	 */
	private static final int GET_ITEM_COUNT = 2;
	
	/**
	 * 60 * 60 * 1000 = 3,600,000 ms.
	 */
	private static final long UPDATE_CYCLE = (60L * 60L * 1000L); /* 1 hour */

	private NewestItemDataMiner dataMiner = new NewestItemDataMiner();
	
	// Android View Components
	private View[] mItem = new View[GET_ITEM_COUNT];
	/**
	 * Worker threads write into these slots by item index. A slot keeps its last decoded drawable,
	 * so a failed download leaves the previous picture in place.
	 */
	private Drawable[] mDrawItem = new Drawable[GET_ITEM_COUNT];
	private Runnable mSetDrawable = new Runnable()
	{
		public void run()
		{
			// Only non-null slots are applied. Because this runs through mHandler, the view
			// changes happen on the handler's thread rather than on the download threads.
			for(int i = 0 ; i < GET_ITEM_COUNT ; i++)
			{
				if(mDrawItem[i] != null)
				{
					mItem[i].setBackgroundDrawable(mDrawItem[i]);
				}
			}
		}
	};
	
	// Refresh
    private Handler mHandler = new Handler();
    private Runnable mRefreshRunnable = new Runnable() {

		public void run() {
			// the list comes over the network: it is fetched on a worker thread, as the images are
			new Thread(mFetchRunnable).start();
			// The runnable reposts itself, so the hourly cycle goes on until removeCallbacks
			// cancels the pending post.
			mHandler.postDelayed(mRefreshRunnable, UPDATE_CYCLE);
		}
	};

    private Runnable mFetchRunnable = new Runnable() {

		public void run() {
			if(DEBUG) Log.d(TAG, "mRefreshRunnable run()");
			
			try {
				// The lock matters because the miner clears and refills one shared list on every
				// call, so two overlapping refreshes would mix their items.
				synchronized (dataMiner) {
				ArrayList<NewestItemDataMiner.NewestItem> itemList = dataMiner.getNewestItemList(GET_ITEM_COUNT);

				if(DEBUG) Log.d(TAG, "itemList:"+itemList+" size:"+(itemList != null ? itemList.size() : 0));
				
				// A null or short list, such as one item instead of two, skips image loading
				// entirely, and the current pictures stay.
				if( (itemList != null) && 
					(itemList.size() == GET_ITEM_COUNT) )
				{
					for(int i = 0 ; i < GET_ITEM_COUNT ; i++)
					{
						Runnable mDrawRunnable = new GetDrawable(i,
								 itemList.get(i).mThemeImgPath);
						Thread t = new Thread(mDrawRunnable);
						t.start();
					}
				}
				}
				
			} catch (AbstractDataMiner.NetException e) {
				e.printStackTrace();
			} catch (AbstractDataMiner.DataException e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Downloads the image for one item position. The result goes into mDrawItem at that index, and
	 * mSetDrawable is then posted to apply it.
	 */
	private class GetDrawable implements Runnable
    {
  	  int index;
  	  String mUrl;
  	  
  	  GetDrawable(int i, String url) {
  	    index = i;
  	    mUrl = url;  
  	  }
  	  
  	  public void run() {
          try {
      		  if(DEBUG) Log.d(TAG, "mURL : "+mUrl);
  			  URL path = new URL(mUrl);
  			  URLConnection conn = path.openConnection();
  		      InputStream stream = conn.getInputStream();
  		      
  		      // use larger buffer for Drawable.createFromStream
  		      BufferedInputStream bis = new BufferedInputStream(stream, 512*1024);
  		      
  		      // createFromStream returns null when the bytes can't be decoded, and the slot is
  		      // then left unchanged.
  		      Drawable drawable = Drawable.createFromStream(bis, "tmp.9.png");
  		      
  		      bis.close();
  		      
  		      if(drawable != null)
  		    	mDrawItem[index] = drawable;
  		      
  			  // The runnable is posted even when decoding failed, and it reapplies whatever
  			  // drawables the slots already hold.
  			  mHandler.post(mSetDrawable);
  		  } 
          catch (MalformedURLException e) 
          {				
      		  e.printStackTrace();

  		  }
          catch (IOException e) 
          {
  			e.printStackTrace();
  		  }
  	  }
    }
    
	/**
	 * The other two constructors chain here, with null attributes and a default style of 0.
	 */
	public Newest(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public Newest(Context context) {
		this(context, null);
	}
	
	public Newest(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public void onThemeChanged(AbstractThemePackage atp) {
		if(DEBUG)
			Log.i(TAG, "onThemeChanged()");
		
		// Dropping the pending post first keeps repeated theme changes from starting several
		// parallel hourly cycles. The first fetch comes one second after the change.
		mHandler.removeCallbacks(mRefreshRunnable);
		mHandler.postDelayed(mRefreshRunnable, 1000L);
		
		String str = null;
		if(atp != null) {
			str = atp.getThemedString(PATH_PREFIX + "widget.xml");
		}

		ThemeWidgetInflater inf = new ThemeWidgetInflater(getContext());
		InputStream inputStream = null;
		
		// This fallback runs when there is no package or the package has no widget.xml. Setting
		// atp to null makes initTheme take the bundled background resource. The default layout is
		// 190x120, with two 66x93 items at x=30 and x=110.
		if(str == null || str.length() < 1) {
			Log.d(TAG, "str is null or zero");
			atp = null;
			str = "<Newest>\n"
				+ "<layout Name=\"Background\" Width=\"190\" Height=\"120\" X=\"0\" Y=\"0\" />\n"
				+ "<layout Name=\"Item1\" Width=\"66\" Height=\"93\" X=\"30\" Y=\"12\" />\n"
				+ "<layout Name=\"Item2\" Width=\"66\" Height=\"93\" X=\"110\" Y=\"12\" />\n"
				+ "<Image Name=\"Background\" Src=\"default\" />\n"
				+ "</Newest>\n";
		}
		
		try {
			inputStream = new ByteArrayInputStream(str.getBytes("UTF-8"));
			// The inflated root carries its parsed data as its tag. initTheme records the item
			// views before the old children are removed.
			View v = inf.inflate(inputStream);
			initTheme(v, atp);
			removeAllViews();
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT);
			lp.gravity = Gravity.CENTER;
			addView(v, lp);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} finally {
			// The stream is closed whether inflation succeeded or not. closeSafely swallows any
			// error on close.
			closeSafely(inputStream);
		}

	}
	
	private static void closeSafely(Closeable fis) {
		try {
			if (fis != null)
				fis.close();
		} catch (IOException ioe) {
		}
	}
	
	/**
	 * Only the direct children of the root are examined, and they are matched by their tag text.
	 * "Item1" and "Item2" fill mItem[0] and mItem[1].
	 */
	private void initTheme(View v, AbstractThemePackage atp) 
	{
		ViewGroup fl = (ViewGroup) v;
		Object tag = fl.getTag();
		
		// A root without a tag records no item views, so mItem keeps the references from the
		// previous theme.
		if(tag == null) {
			return;
		}
	
		ThemeWidgetScheme.Data data = (ThemeWidgetScheme.Data) tag;
		
		if(data.data != null) 
		{
			
			int count = fl.getChildCount();
			
			for(int i=0; i<count; i++) {
				
				View child = fl.getChildAt(i);
				tag = child.getTag();
				
				if(DEBUG) Log.d(TAG, "initTheme child="+child+" tag="+tag);
				
				if(tag != null) {
					
					String t = tag.toString();
					
					if(t.equals("Background"))
					{
						// The image name only gates this branch when atp is null. For example, the
						// default layout's "default" leads to the bundled resource instead of a
						// package lookup.
						String image = data.data.get("Background");
						if (child != null && image != null) {
							Drawable drawable;
							if (atp != null) {
								drawable = atp.getThemedDrawable(PATH_PREFIX + image, true);
							} else {
								drawable = getResources().getDrawable(R.drawable.elrivo_widget_newest_bg);
							}							
							if(DEBUG) Log.d(TAG, "initTheme image("+image+") drawable="+drawable);
							if(drawable != null) {
								child.setBackgroundDrawable(drawable);
							}
						}
					}
					else if(t.equals("Item1"))
					{
						mItem[0] = child;
					}
					else if(t.equals("Item2"))
					{
						mItem[1] = child;
					}
				}
			}

		}

	}
	
	/**
	 * Resuming and pausing the page only log, and the hourly refresh keeps running.
	 */
	public void onPageResume() {
		if(DEBUG) Log.i(TAG, "onPageResume");
	}

	public void onPagePause() {
		if(DEBUG) Log.i(TAG, "onPagePause");
	}

	public void onRemove() {
		if(DEBUG) Log.i(TAG, "onRemove");
		// Only the scheduled refresh is cancelled. Fetch and download threads that are already
		// running still finish and post mSetDrawable.
		mHandler.removeCallbacks(mRefreshRunnable);
	}



}
