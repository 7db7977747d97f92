/*
 * Shows an open user folder as a title button over a grid of the folder's shortcuts. fromXml
 * inflates it and sets the launcher only after inflation. By then onFinishInflate has already
 * wired the grid and the button, and bind then attaches the folder's data. A grid tap starts the
 * tapped shortcut through the launcher, and a tap on the title button asks the launcher to close
 * this folder.
 */
package net.elrivo.butterfly.launcher;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * An open user folder (R.layout.user_folder): its title, which closes it, over a grid of its
 * shortcuts; a tap on one starts it.
 */
public class Folder extends LinearLayout implements AdapterView.OnItemClickListener, View.OnClickListener {

    private Launcher mLauncher;
    private UserFolderInfo mInfo;
    private GridView mContent;
    private Button mCloseButton;

    public Folder(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Children are drawn directly, not from a drawing cache, even while the folder animates.
        setAlwaysDrawnWithCacheEnabled(false);
    }

    static Folder fromXml(Launcher launcher) {
        // Inflated with no parent, so the caller adds it to a page. mLauncher is set after
        // inflation, so onFinishInflate cannot use it.
        Folder folder = (Folder) LayoutInflater.from(launcher).inflate(R.layout.user_folder, null);
        folder.mLauncher = launcher;
        return folder;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Both views come from R.layout.user_folder. bind uses them, so bind must follow
        // inflation.
        mContent = (GridView) findViewById(R.id.folder_content);
        mContent.setOnItemClickListener(this);
        mCloseButton = (Button) findViewById(R.id.folder_close);
        mCloseButton.setOnClickListener(this);
    }

    void bind(UserFolderInfo info) {
        mInfo = info;
        mCloseButton.setText(info.title);
        final LauncherApplication app = (LauncherApplication) getContext().getApplicationContext();
        final IconCacheDbAdapter iconCache = app.getIcAdapter();
        // The adapter works on info.contents itself. Resource 0 is never inflated because getView
        // builds each row. Calling bind again replaces the previous adapter.
        mContent.setAdapter(new ArrayAdapter<ShortcutInfo>(getContext(), 0, info.contents) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                final ShortcutInfo item = getItem(position);
                // A recycled row is reused as it is; only its icon, text and tag are reset below.
                TextView view = (TextView) (convertView != null ? convertView
                        : LayoutInflater.from(getContext()).inflate(R.layout.application_boxed, parent, false));
                // The icon is read from the application's icon cache on every getView, so a
                // changed cache shows on the next redraw.
                view.setCompoundDrawablesWithIntrinsicBounds(null,
                        new FastBitmapDrawable(item.getIcon(iconCache)), null, null);
                view.setText(item.title);
                view.setTag(item);
                return view;
            }
        });
    }

    UserFolderInfo getInfo() {
        return mInfo;
    }

    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // The tapped row's ShortcutInfo comes from the adapter. startActivitySafely adds NEW_TASK
        // and reports a failed start with a toast.
        final ShortcutInfo item = (ShortcutInfo) parent.getItemAtPosition(position);
        mLauncher.startActivitySafely(item.intent, item);
    }

    public void onClick(View v) {
        // The title button is the only view given this listener, so any click here closes the
        // folder.
        mLauncher.closeFolder(this);
    }

    /**
     * Called by FolderAnimator when its animation draws the first frame.
     */
    @Override
    protected void onAnimationStart() {
        super.onAnimationStart();
    }

    /**
     * Called by FolderAnimator when its animation has ended.
     */
    @Override
    protected void onAnimationEnd() {
        super.onAnimationEnd();
    }
}
