/*
 * Lists the applications that have a user icon or title and lets the user reset them. onCreate
 * opens an IconCacheDbAdapter that stays open until onDestroy closes it, builds row views from it,
 * and fills the list. fillList turns the class names stored in that database into package and
 * class pairs by matching them against the launcher activities. A reset goes through confirm,
 * writes to the database, then calls reload, which broadcasts the changed class names to the
 * launcher and calls fillList again.
 */
package net.elrivo.butterfly.launcher.themesettings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import net.elrivo.butterfly.launcher.IconCacheDbAdapter;
import net.elrivo.butterfly.launcher.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The applications whose icon or title the user changed (the drawer's "recent" button), each with
 * its changed icon and title; reset gives one, reset all gives every one its own back.
 */
public class IconSelectActivity extends Activity {

    /**
     * Opened in onCreate and closed in onDestroy; every icon, title and reset call goes through
     * it.
     */
    private IconCacheDbAdapter mIcAdapter;
    /**
     * Each item is a pair: index 0 the package name, index 1 the activity class name.
     */
    private ArrayAdapter<String[]> mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.elrivo_iconselect);
        mIcAdapter = new IconCacheDbAdapter(this);
        mIcAdapter.open();

        // The resource id is 0 because getView inflates its own row layout.
        mAdapter = new ArrayAdapter<String[]>(this, 0) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Captured as final so the reset runnable acts on this row's app.
                final String[] app = getItem(position);
                View view = convertView != null ? convertView : LayoutInflater.from(getContext())
                        .inflate(R.layout.elrivo_iconmaker_iconitem, parent, false);
                ((ImageView) view.findViewById(R.id.user_icon_img)).setImageBitmap(
                        mIcAdapter.getIcon(app[0], app[1]));
                ((TextView) view.findViewById(R.id.icon_title)).setText(mIcAdapter.getTitle(app[0], app[1]));
                // The listener is set on every bind, which replaces the one a recycled row held
                // for an earlier app.
                view.findViewById(R.id.btn_reset).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        confirm(R.string.elrivo_iconedit_popup_reset_title,
                                R.string.elrivo_iconedit_popup_reset_msg, new Runnable() {
                            public void run() {
                                // Both user values are written as null, then only this app's class
                                // name is broadcast and the list is rebuilt.
                                mIcAdapter.updateUserIcon(app[0], app[1], null);
                                mIcAdapter.updateUserTitle(app[0], app[1], null);
                                reload(new String[] { app[1] });
                            }
                        });
                    }
                });
                return view;
            }
        };
        ((ListView) findViewById(R.id.usericonlist)).setAdapter(mAdapter);

        ((Button) findViewById(R.id.btnResetAll)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                confirm(R.string.elrivo_iconedit_popup_resetall_title,
                        R.string.elrivo_iconedit_popup_resetall_msg, new Runnable() {
                    public void run() {
                        // The class names that clearUserIconAndTitle returns are the ones
                        // broadcast; if it returns null, nothing is broadcast but the list is
                        // still refilled.
                        reload(mIcAdapter.clearUserIconAndTitle());
                    }
                });
            }
        });
        fillList();
    }

    @Override
    protected void onDestroy() {
        // Closed before super.onDestroy, which ends the open that onCreate made.
        mIcAdapter.close();
        super.onDestroy();
    }

    /**
     * The changed applications, by package and class name.
     */
    private void fillList() {
        // Cleared first so that reload's refill never keeps stale rows.
        mAdapter.clear();
        // A null result means no changed apps; the list then stays empty.
        final String[] classNames = mIcAdapter.getUserIconClsName();
        if (classNames != null) {
            // Only launcher activities are searched, so a stored class with no such activity, for
            // example after its app is gone, gets no row.
            final Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            final List<ResolveInfo> apps = getPackageManager().queryIntentActivities(main, 0);
            for (String cls : classNames) {
                for (ResolveInfo ri : apps) {
                    // The first activity whose class name matches supplies the package; if two
                    // packages share that class name, only the first one found is listed.
                    if (ri.activityInfo.name.equals(cls)) {
                        mAdapter.add(new String[] { ri.activityInfo.packageName, cls });
                        break;
                    }
                }
            }
        }
        // The whole section is hidden when no row was added.
        findViewById(R.id.layoutRecent).setVisibility(mAdapter.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * action runs only on the OK button; cancel just dismisses the dialog.
     */
    private void confirm(int title, int message, final Runnable action) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.elrivo_settings_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        action.run();
                    }
                })
                .setNegativeButton(R.string.elrivo_settings_cancel, null)
                .show();
    }

    /**
     * Tells the launcher to show these applications' icons anew, and lists what is left.
     */
    private void reload(String[] classNames) {
        // A null list skips the broadcast, but the list is still rebuilt.
        if (classNames != null) {
            Intent reloadLauncher = new Intent(IconMakerActivity.ACTION_RELOAD_ICON);
            reloadLauncher.putExtra(IconMakerActivity.RELOAD_CLASS_NAME, classNames);
            sendBroadcast(reloadLauncher);
        }
        fillList();
    }
}
