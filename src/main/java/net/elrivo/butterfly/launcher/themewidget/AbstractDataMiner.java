/*
 * Downloads the body of a URL as text in a given character encoding, and turns times into
 * millisecond-stamp strings and back into readable text. Every network or URL failure in the
 * download is printed and rethrown as the checked NetException, so callers handle one exception
 * type. makeUpdateDateTimeStampString produces the string that makeUpdateDateString later parses.
 */
package net.elrivo.butterfly.launcher.themewidget;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

public abstract class AbstractDataMiner {
	
	private static final String TAG = "AbstractDataMiner";
	private static final boolean	DEBUG = false;

	/**
	 * The connect timeout is 20 seconds; the read timeout of 10 seconds applies to each blocking
	 * read, not to the whole download.
	 */
	private static final int NETWORK_CONNECTION_TIMEOUT = 20 * 1000;
	private static final int NETWORK_READ_TIMEOUT = 10 * 1000;
	
	/**
	 * Reads the stream in 8192-char chunks until end of stream. The reader and then the connection
	 * are released in finally, on success and on failure. SocketTimeoutException is a subclass of
	 * IOException, so its catch must stay before the IOException one.
	 */
	protected static String digHtmlFromWeb(String urlAddr, String enc) throws NetException {
		HttpURLConnection conn = null;
		InputStreamReader reader = null;
		try {
			URL url = new URL(urlAddr);
			conn = (HttpURLConnection) url.openConnection();
			conn.setDoInput(true);
			conn.setConnectTimeout(NETWORK_CONNECTION_TIMEOUT);
			conn.setReadTimeout(NETWORK_READ_TIMEOUT);
			conn.connect();
			reader = new InputStreamReader(conn.getInputStream(), enc);
			StringBuilder sb = new StringBuilder();
			char[] buffer = new char[8192];
			int readSize;
			while((readSize = reader.read(buffer)) != -1) {
				sb.append(buffer, 0, readSize);
			}
			return sb.toString();
		} catch(MalformedURLException e) {
			e.printStackTrace();
			throw new NetException();
		} catch(SocketTimeoutException e) {
			e.printStackTrace();
			throw new NetException();
		} catch (IOException e) {
			e.printStackTrace();
			throw new NetException();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
	
	public static String makeUpdateDateTimeStampString() {
		Date d = new Date();
		long timeStamp = d.getTime();
		return String.valueOf(timeStamp);
	}
	
	/**
	 * Long.valueOf throws NumberFormatException for null or non-numeric input. The result uses a
	 * short date and medium time in Korean formatting and the default time zone.
	 */
	public static String makeUpdateDateString(String strTimeStamp) {
		Date d = new Date(Long.valueOf(strTimeStamp));
		DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM, Locale.KOREAN);
		String str = df.format(d);
		return str;
	}
	

	public static class	NetException extends Exception {
		private static final long serialVersionUID = -9108155598947092725L;
		public NetException() { super(); }
		public NetException(String s) { super(s); }
	}
	
	public static class DataException extends Exception {
		private static final long serialVersionUID = -5122420188285358458L;
		public DataException() { super(); }
		public DataException(String s) { super(s); }
	}
}
