/*
 * Fetches an XML list of the most recent themes and turns it into NewestItem records with a pull
 * parser. getNewestItemList builds a query for page 1 with the requested page size and downloads
 * the text through digHtmlFromWeb. It then walks the parser events: each theme_info start tag
 * appends a new item, and non-blank text is stored in the latest item under the most recent start
 * tag. The list, the last tag and the state flag are instance fields, so calls on one instance
 * must not overlap.
 */
package net.elrivo.butterfly.launcher.themewidget;

import android.util.Log;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class NewestItemDataMiner extends AbstractDataMiner {

	private static final boolean DEBUG = false;
	private static final String TAG = "NewestItemDataMiner";
	
	private static final String ENCODING = "utf-8";
	
	/**
	 * The same list object is cleared at the start of each call and returned directly, so a
	 * caller's reference is emptied by the next call.
	 */
	private ArrayList<NewestItem> mItemList = new ArrayList<NewestItem>();

	/**
	 * The state turns to DATA at the first theme_info and is never reset. Text that comes before
	 * any item is dropped by the list-size check in the parse loop.
	 */
	private int mParseState = 0;
	private static final int PARSE_STATE_NONE = 0;
	private static final int PARSE_STATE_DATA = 1;
	/**
	 * End tags don't change this value, so it always names the most recent start tag.
	 */
	private String mLastTag = "";
	
	private int mItemCount = 0;
	
	/**
	 * For example, a getCount of 2 gives the query string ?pageNo=1&pageSize=2.
	 */
	private static final String makeQueryURL(int getCount) {
		StringBuffer sb = new StringBuffer();
		
		sb.append("http://themes.example/display/recentThemeAllXML.action");
		sb.append("?pageNo=");
		sb.append("1");
		sb.append("&pageSize=");
		sb.append(String.valueOf(getCount));
		
		return sb.toString();
	}
	
	public ArrayList<NewestItem> getNewestItemList(int getCount) 
											throws NetException, DataException {
		mItemList.clear();
		
		String url = makeQueryURL(getCount);
		String html = digHtmlFromWeb(url, ENCODING);
		
		Log.d(TAG, "html downloaded. html length :"+html.length());
		
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser xmlPullParser = factory.newPullParser();
			xmlPullParser.setInput(new StringReader(html));
			
			int eventType = xmlPullParser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					String xml_tag = xmlPullParser.getName();
					// An error element anywhere in the reply aborts the parse. The DataException
					// is not caught here, so it reaches the caller.
					if ("error".equals(xml_tag)) {
						throw new DataException();
					}
					processXmlStartTag(xml_tag);
					break;
				case XmlPullParser.TEXT:
					String xml_text = xmlPullParser.getText();
					if (mItemList.size() > 0) {
						processXmlText(
								mItemList.get(mItemList.size() - 1),
								xml_text);
					}
					break;
				case XmlPullParser.END_TAG:
					break;
				}
				eventType = xmlPullParser.next();
			}
			if (eventType == XmlPullParser.END_DOCUMENT) {
				return mItemList;
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Reached after a parser or read exception. Newest treats the null as no update.
		return null;
	}
	
	private void processXmlStartTag(String tagName) {
		mLastTag = tagName;
		if ("theme_info".equals(tagName)) {
			mParseState = PARSE_STATE_DATA;
			NewestItem item = new NewestItem();
			mItemList.add(item);
		}
	}

	/**
	 * Whitespace between tags trims to empty and is skipped. A repeated element overwrites its
	 * field, so the last value wins.
	 */
	private void processXmlText(NewestItem data, String text) {
		String trimmed = text.trim();

		if (mParseState == PARSE_STATE_DATA && trimmed.length() > 0) {

			if ("item_type".equals(mLastTag)) {
				data.mType = trimmed;
			}
			if ("item_id".equals(mLastTag)) {
				data.mId = trimmed;
			}
			if ("theme_title".equals(mLastTag)) {
				data.mTitle = trimmed;
			}
			if ("theme_img_path".equals(mLastTag)) {
				data.mThemeImgPath = trimmed;
			}
			if ("brand_img_path".equals(mLastTag)) {
				data.mBrandImgPath = trimmed;
			}
			if ("theme_new_yn".equals(mLastTag)) {
				data.mIsNew = isTrue(trimmed);
			}
			if ("theme_liveback_yn".equals(mLastTag)) {
				data.mIsLiveback = isTrue(trimmed);
			}
			if ("theme_widget_yn".equals(mLastTag)) {
				data.mIsWidget = isTrue(trimmed);
			}
			if ("theme_package_yn".equals(mLastTag)) {
				data.mIsPackage = isTrue(trimmed);
			}
			if ("theme_free_yn".equals(mLastTag)) {
				data.mIsFree = isTrue(trimmed);
			}
			if ("theme_url".equals(mLastTag)) {
				data.mThemeURL = trimmed;
			}	
		}
    }
	
	/**
	 * "Y" and "y" give true; any other value, including "N", gives false.
	 */
	private static boolean isTrue(String value) {
		return value.equalsIgnoreCase("Y");
	}
	
	/**
	 * Each field is filled from the XML element named in its comment. Elements missing from the
	 * reply leave null or false.
	 */
	static class NewestItem {
		public String mType;		// item_type
		public String mId;			// item_id
		public String mTitle;		// theme_title
		public String mThemeImgPath;// theme_img_path
		public String mBrandImgPath;// brand_img_path
		public boolean mIsNew;		// theme_new_yn
		public boolean mIsLiveback;	// theme_liveback_yn
		public boolean mIsWidget;	// theme_widget_yn
		public boolean mIsPackage;	// theme_package_yn
		public boolean mIsFree;		// theme_free_yn
		public String mThemeURL;	// theme_url
		
		/**
		 * Logs every field under the miner's TAG.
		 */
		void dump() {
			Log.d(TAG, "mType : "+mType);
			Log.d(TAG, "mId : "+mId);
			Log.d(TAG, "mTitle : "+mTitle);
			Log.d(TAG, "mThemeImgPath : "+mThemeImgPath);
			Log.d(TAG, "mBrandImgPath : "+mBrandImgPath);
			Log.d(TAG, "mIsNew : "+mIsNew);
			Log.d(TAG, "mIsLiveback : "+mIsLiveback);
			Log.d(TAG, "mIsWidget : "+mIsWidget);
			Log.d(TAG, "mIsPackage : "+mIsPackage);
			Log.d(TAG, "mIsFree : "+mIsFree);
			Log.d(TAG, "mThemeURL : "+mThemeURL);
		}
		
	}

}
