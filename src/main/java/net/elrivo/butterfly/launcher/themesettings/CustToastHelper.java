/*
 * Shows a caller-supplied Toast with a freshly inflated custom layout holding the message; the two
 * methods differ only in duration. Each call replaces the toast's view, so reusing one Toast
 * discards its previous content.
 */
package net.elrivo.butterfly.launcher.themesettings;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import net.elrivo.butterfly.launcher.R;

public class CustToastHelper {

	public static void showShort (Toast t, LayoutInflater inflater, final String msg)	{
		final View v = inflater.inflate(R.layout.elrivo_custom_toast, null);
		final TextView tv = (TextView) v.findViewById(R.id.elrivo_toast_msg);
		tv.setText(msg);
		t.setView(v);
		t.setDuration(Toast.LENGTH_SHORT);
		t.show();		
	}
	
	public static void showLong (Toast t, LayoutInflater inflater, final String msg)	{
		final View v = inflater.inflate(R.layout.elrivo_custom_toast, null);
		final TextView tv = (TextView) v.findViewById(R.id.elrivo_toast_msg);
		tv.setText(msg);
		t.setView(v);
		t.setDuration(Toast.LENGTH_LONG);
		t.show();		
	}
	
}
