/*
 * Shows a help page in a WebView, loading the URL passed as the "urlLink" intent extra. A progress
 * bar stays visible until loading reaches 100 percent. Links tapped inside the page are not
 * followed in the WebView but handed to another app through ACTION_VIEW, and the close button
 * finishes the activity.
 */
package net.elrivo.butterfly.launcher.themesettings;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import net.elrivo.butterfly.launcher.R;

public class HelpWebViewActivity extends Activity {
	/**
	 * Shared with the inner chrome client, which toggles it as pages load.
	 */
	private ProgressBar mProgressBar = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.elrivo_settings_help_webview);
		this.mProgressBar = (ProgressBar) findViewById(R.id.custom_webview_activity_progress);
		
		final String urlLink = getIntent().getStringExtra("urlLink");

		WebView webView = (WebView) findViewById(R.id.custom_webview_activity_webview);
        webView.setWebViewClient(new LocalWebClient());
        webView.setVerticalFadingEdgeEnabled(true);
        webView.setScrollbarFadingEnabled(false);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        webView.setWebChromeClient(new LocalWebChromeClient());
		webView.loadUrl(urlLink);
		
		Button closeBtn = (Button) findViewById(R.id.help_close_button);
        closeBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				HelpWebViewActivity.this.finish();
			}
   	     });
        TextView tv1 = (TextView)findViewById(R.id.help_title_text);
        
	} //-- end of onCreate

	class LocalWebChromeClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);

			// Progress runs 0 to 100, so 40 shows the bar and 100 hides it. INVISIBLE keeps the
			// bar's layout space reserved.
			if (newProgress < 100) {
				HelpWebViewActivity.this.mProgressBar.setVisibility(View.VISIBLE);
			} else {
				HelpWebViewActivity.this.mProgressBar.setVisibility(View.INVISIBLE);
			}
		}
	}

	class LocalWebClient extends WebViewClient {

		/**
		 * Opens clicked links in an external viewer instead of this WebView.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
    		Intent intent= new Intent(Intent.ACTION_VIEW, Uri.parse(url));              
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // No installed app handles this link; stay on the current page.
            }
            // Returning true stops the WebView from loading the URL itself, whether or not another
            // app opened it.
            return true;
            
		}
	}
}
