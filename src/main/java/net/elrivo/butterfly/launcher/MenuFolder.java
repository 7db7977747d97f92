/*
 * Hosts one drawer folder's applications in a grid and sends taps, long presses and close requests
 * to the launcher's all-apps grid. fromXml inflates the view, which wires the grid and close
 * button in onFinishInflate, then builds the dim layer. setLauncher must be called before any tap,
 * since every listener reads mLauncher only when it fires. bind must come before onOpen or
 * onClose, which set the opened flag on the bound info.
 */
package net.elrivo.butterfly.launcher;

import android.content.Context;
import android.graphics.Rect;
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
 * An open folder of the drawer (R.layout.menu_folder): its title, which closes it, over a grid of
 * its applications. A tap starts one; a long press drags it, out of the folder over the dim layer
 * around it, which closes the folder and hands the drag to the drawer.
 */
public class MenuFolder extends LinearLayout implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener {

    private Launcher mLauncher;
    private DragController mDragController;
    private MenuFolderInfo mInfo;
    private GridView mContent;

    /**
     * The dim layer around the open folder: a tap closes the folder, a drag over it leaves it.
     */
    FolderDimLayer mFolderDimLayer;

    public MenuFolder(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    static MenuFolder fromXml(Launcher launcher) {
        // Inflated with no parent, so the caller adds both the folder and its dim layer to a
        // container.
        MenuFolder folder = (MenuFolder) LayoutInflater.from(launcher).inflate(R.layout.menu_folder, null);
        // An inner-class instance, so its listeners reach this folder's mLauncher.
        folder.mFolderDimLayer = folder.new FolderDimLayer(launcher);
        return folder;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mContent = (GridView) findViewById(R.id.folder_content);
        mContent.setOnItemClickListener(this);
        mContent.setOnItemLongClickListener(this);
        findViewById(R.id.folder_close).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Passes true, where a drag entering the dim layer passes false.
                mLauncher.getAllAppsGrid().closeFolder(true);
            }
        });
    }

    void setLauncher(Launcher launcher) {
        mLauncher = launcher;
    }

    void setDragController(DragController dragController) {
        mDragController = dragController;
    }

    /**
     * The resource id 0 given to ArrayAdapter is never inflated, because getView below inflates
     * R.layout.application_boxed itself.
     */
    void bind(MenuFolderInfo info) {
        mInfo = info;
        ((Button) findViewById(R.id.folder_close)).setText(info.title);
        mContent.setAdapter(new ArrayAdapter<ApplicationInfo>(getContext(), 0, info.contents) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                final ApplicationInfo app = getItem(position);
                // A recycled row gets its icon and title set again below, so it shows the
                // application at the new position.
                TextView view = (TextView) (convertView != null ? convertView
                        : LayoutInflater.from(getContext()).inflate(R.layout.application_boxed, parent, false));
                view.setCompoundDrawablesWithIntrinsicBounds(null, new FastBitmapDrawable(app.iconBitmap), null, null);
                view.setText(app.title);
                return view;
            }
        });
    }

    MenuFolderInfo getInfo() {
        return mInfo;
    }

    void onOpen() {
        // Needs bind first; with mInfo still null this throws.
        mInfo.opened = true;
    }

    void onClose() {
        mInfo.opened = false;
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter's item at this position, taken from the bound info.contents.
        final ApplicationInfo app = (ApplicationInfo) parent.getItemAtPosition(position);
        mLauncher.startActivitySafely(app.intent, app);
    }

    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        final int[] location = new int[2];
        // Screen coordinates of the pressed cell, so the drawer can start the drag where the icon
        // stands.
        view.getLocationOnScreen(location);
        // The drawer's result is returned; true consumes the long press, so no click follows.
        return mLauncher.getAllAppsGrid().folderItemLongClick(view, location,
                (ApplicationInfo) parent.getItemAtPosition(position));
    }

    class FolderDimLayer extends View implements DropTarget {

        FolderDimLayer(Context context) {
            super(context);
            // A translucent black over what lies behind the folder.
            setBackgroundColor(0x99000000);
            setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    mLauncher.getAllAppsGrid().closeFolder(true);
                }
            });
        }

        public void onDragEnter(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo) {
            // The folder closes as soon as a drag enters the layer; the dim layer itself takes no
            // drop.
            mLauncher.getAllAppsGrid().closeFolder(false);
        }

        public boolean acceptDrop(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo) {
            // Never accepts, so onDrop is not expected to run and stays empty.
            return false;
        }

        public Rect estimateDropLocation(DragSource source, int x, int y, int xOffset, int yOffset,
                DragView dragView, Object dragInfo, Rect recycle) {
            return null;
        }

        public void onDrop(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo) {
        }

        public void onDragOver(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo) {
        }

        public void onDragExit(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo) {
        }
    }
}
