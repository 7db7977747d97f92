/*
 * A full-screen promotion for another launcher app. The background image is chosen by Android
 * version (Ice Cream Sandwich or later versus older) and by whether the default locale's language
 * is Korean. The exit button closes the screen and opens ThemeSettingsActivity. The download
 * button closes the screen and opens the app's store page. It tries a market: link first and falls
 * back to the web store page when nothing handles that link.
 */
package net.elrivo.butterfly.launcher.themesettings;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import java.util.Locale;

import net.elrivo.butterfly.launcher.R;

public class AdAtomLauncherActivity extends Activity {

	/**
	 * Package id appended to both store URLs.
	 */
	static final String ATOM_PACKAGE_NAME = "com.dlto.atom.launcher";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Resources res = this.getResources();
		setContentView(R.layout.ad_atomlauncher);
		View view = findViewById(R.id.ad_atomlauncher_layout);
		// Takes the first two characters of the locale string, so "ko_KR" gives "ko" and selects
		// the Korean artwork.
		final String locale = Locale.getDefault().toString().substring(0,2);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			if("ko".equalsIgnoreCase(locale)) {
				view.setBackgroundDrawable(res.getDrawable(R.drawable.ad_atom_ics_kor));
			} else {
				view.setBackgroundDrawable(res.getDrawable(R.drawable.ad_atom_ics_eng));
			}
	    } else {
			if("ko".equalsIgnoreCase(locale)) {
				view.setBackgroundDrawable(res.getDrawable(R.drawable.ad_atom_low_kor));
			} else {
				view.setBackgroundDrawable(res.getDrawable(R.drawable.ad_atom_low_eng));
			}
	    }
		Button b = (Button)view.findViewById(R.id.ad_exit_button);
		b.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// finish only schedules closing, so startThemeSetting still runs from this
				// activity afterwards.
				AdAtomLauncherActivity.this.finish();
				startThemeSetting();
			}
		});
		
		b = (Button)view.findViewById(R.id.ad_download_button);
		b.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AdAtomLauncherActivity.this.finish();
				startPlayStore();
			}
		});
		// On older versions the download button is hidden, leaving exit as the only action.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			b.setVisibility(View.GONE);
		}
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void startThemeSetting() {
		Intent i = new Intent(AdAtomLauncherActivity.this,
				ThemeSettingsActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		startActivity(i);
	}
	
	private void startPlayStore() {

		try {
			Intent storeLaunch = new Intent(Intent.ACTION_VIEW);
			storeLaunch.setData(Uri.parse("market://details?id="+ATOM_PACKAGE_NAME));
			storeLaunch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(storeLaunch);
		} catch (ActivityNotFoundException eAnf) {
			eAnf.printStackTrace();
			// No market app available, fall back to the web store page
			try {
				Intent storeLaunch = new Intent(Intent.ACTION_VIEW);
				storeLaunch
						.setData(Uri
								.parse("https://play.google.com/store/apps/details?id="+ATOM_PACKAGE_NAME));
				storeLaunch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(storeLaunch);
			} catch (ActivityNotFoundException eAnfB) {
				eAnfB.printStackTrace();
			}
		}
	}
}
