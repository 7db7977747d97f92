/*
 * A workspace shortcut icon that is also a drop target: dropping an app or another shortcut onto
 * it replaces it with a new folder containing both items. While a valid item hovers, onDragEnter
 * swaps the icon for a folder preview built from the themed folder background and this shortcut's
 * icon. onDragExit puts the original icon and title back. createShortcut is the intended way to
 * build one, because it sets the launcher and shortcut data that the drop callbacks read.
 */
package net.elrivo.butterfly.launcher;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;

public class ShortcutIcon extends BubbleTextView implements DropTarget {

	private Context mContext;
	private Launcher mLauncher;
	private ShortcutInfo mInfo;

	public ShortcutIcon(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ShortcutIcon(Context context) {
		super(context);
		init(context);
	}

	public void init(Context context) {
		mContext = context;
	}

	/**
	 * Creates a new ShortcutIcon inflated from the given layoutResId.
	 *
	 * @param launcher The Launcher where this ShortcutIcon will be added
	 * @param info The data structure describing the shortcut
	 */
	static ShortcutIcon createShortcut(int layoutResId, Launcher launcher, ViewGroup parent,
			ShortcutInfo info, Bitmap preloaded_bitmap) {

		ShortcutIcon favorite = (ShortcutIcon)LayoutInflater.from(launcher).inflate(layoutResId, parent, false);
		// mInfo and mLauncher are set only here, and the drop callbacks use both without null
		// checks.
		favorite.mInfo = info;
		favorite.setCompoundDrawablesWithIntrinsicBounds(
				null, new FastBitmapDrawable(preloaded_bitmap), null, null);
		favorite.setText(info.title);
		favorite.setTag(info);
		favorite.setOnClickListener(launcher);
		favorite.mLauncher = launcher;

		return favorite;
	}

	/* Dropping an application or shortcut onto this icon turns it into a folder. */
	public boolean acceptDrop(DragSource source, int x, int y, int xOffset, int yOffset,
			DragView dragView, Object dragInfo) {
		// dragInfo must be an ItemInfo, or the cast throws. A drop is refused for this shortcut
		// itself, for types other than app (0) or shortcut (1), and for an item already held in a
		// container whose id equals this shortcut's id.
		final ItemInfo item = (ItemInfo) dragInfo;
		final int itemType = item.itemType;

		// item types: 0 = application, 1 = shortcut
		return (item.id != mInfo.id) && (itemType == 0 ||
				itemType == 1) && (item.container != mInfo.id);
	}

	public Rect estimateDropLocation(DragSource source, int x, int y, int xOffset, int yOffset,
			DragView dragView, Object dragInfo, Rect recycle) {
		// Offers no estimated drop rectangle.
		return null;
	}

	public void onDrop(DragSource source, int x, int y, int xOffset, int yOffset,
			DragView dragView, Object dragInfo) {

		ItemInfo itemInfo = (ItemInfo)dragInfo;
		int itemType = itemInfo.itemType;

		// create folder icon

		Resources res = mLauncher.getResources();
		Workspace workspace = mLauncher.getWorkspace();

		// The screen is saved before anything changes, because this view is removed from that
		// screen's layout further down.
		int insertScreen = mInfo.screen;

		// new user folder
		UserFolderInfo info = new UserFolderInfo();
		info.title = res.getText(R.string.folder_name);

		// -100 = desktop container
		LauncherModel.addItemToDatabase(mLauncher, info,
				-100L,
				workspace.getCurrentScreen(), mInfo.cellX, mInfo.cellY,
				false); 
		mLauncher.putFolder(info);

		// to FolderIcon
		FolderIcon newFolder = FolderIcon
				.fromXml(
						R.layout.folder_icon,
						mLauncher,
						(ViewGroup) workspace.getChildAt(workspace
								.getCurrentScreen()), info);
		// The folder view is added as 1x1, matching the shortcut it replaces.
		workspace.addInCurrentScreen(newFolder, mInfo.cellX, mInfo.cellY, 1, 1,
				mLauncher.isWorkspaceLocked()); // add newFolder to workspace

		if (itemType == 1
				|| itemType == 0) {

			// Move mInfo.(ShorcutInfo) to UserFolderInfo
			info.add(mInfo); 
			// Both items are moved into the folder's container at screen 0 and cell 0,0.
			LauncherModel.addOrMoveItemInDatabase(mLauncher, mInfo, info.id, 0, 0, 0); 

			final ShortcutInfo item;
			// An app from the app list is first turned into a shortcut, since folders hold
			// ShortcutInfo.
			if (dragInfo instanceof ApplicationInfo) {
				item = ((ApplicationInfo) dragInfo).makeShortcut();
			} else {
				item = (ShortcutInfo) dragInfo;
			}

			info.add(item);
			LauncherModel.addOrMoveItemInDatabase(mLauncher, item, info.id, 0,
					0, 0);

			CellLayout cellLayout = (CellLayout) workspace
					.getChildAt(insertScreen);

			// - remove this shortcut from its screen.
			cellLayout.removeView(this);
			// remove drop target (from dragController's drop targets list)
			mLauncher.getDragController().removeDropTarget(this); 

			//replace folder's icon to appropriate icon
			newFolder.createIconDrawableFromFolderInfo(false);

		}

	}

	public void onDragEnter(DragSource source, int x, int y, int xOffset, int yOffset,
			DragView dragView, Object dragInfo) {

		final ItemInfo item = (ItemInfo) dragInfo;
		final int itemType = item.itemType;

		// Uses the same test as acceptDrop, so the preview appears only for items that can
		// actually be dropped.
		if ((item.id != mInfo.id) && (itemType == 0 ||
				itemType == 1) && (item.container != mInfo.id)) {

			LauncherApplication app = (LauncherApplication) mContext.getApplicationContext();
			IconCacheDbAdapter iconCache = app.getIcAdapter();
			Resources res = mContext.getResources();
			// A drawable from the current theme is used when there is one; otherwise the app's own
			// folder background is used.
			Drawable folder_icon_bg = mLauncher.getCurThemePackage().getThemedDrawable("drawable/folder_icon_bg", true);
			if (folder_icon_bg == null) {
				folder_icon_bg = res.getDrawable(R.drawable.folder_icon_bg);
			}
			Bitmap bg = Utilities.createIconBitmap(folder_icon_bg, mContext);

			// Builds the preview from the folder background with this shortcut's icon at index 0,
			// its first slot.
			Bitmap b = Utilities.createPrettyFolderInnerResizedBitmapByIndex(
					bg, mInfo.getIcon(iconCache), mContext, 0);

			setCompoundDrawablesWithIntrinsicBounds(
					null, new FastBitmapDrawable(b), null, null);
			setText(R.string.folder_name);

		}
	}

	public void onDragOver(DragSource source, int x, int y, int xOffset,
			int yOffset, DragView dragView, Object dragInfo) {

	}

	public void onDragExit(DragSource source, int x, int y, int xOffset,
			int yOffset, DragView dragView, Object dragInfo) {

		LauncherApplication app = (LauncherApplication) mContext.getApplicationContext();
		IconCacheDbAdapter iconCache = app.getIcAdapter();
		// Restores from the cached icon rather than a stored bitmap, undoing the preview set by
		// onDragEnter.
		Bitmap b = mInfo.getIcon(iconCache);

		setCompoundDrawablesWithIntrinsicBounds(
				null, new FastBitmapDrawable(b), null, null);
		setText(mInfo.title);

	}

}
