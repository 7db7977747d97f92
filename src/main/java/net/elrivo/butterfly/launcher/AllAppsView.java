package net.elrivo.butterfly.launcher;

import android.graphics.Bitmap;

import java.util.ArrayList;

/**
 * The application drawer as the Launcher and the DragController see it: it shows and hides by
 * zoom, keeps in step with the model's applications, and takes the drags of menu editing.
 */
public interface AllAppsView extends DropTarget, DragScroller {

    void setLauncher(Launcher launcher);

    void setDragController(DragController dragger);

    void zoom(float zoom, boolean animate);

    boolean isVisible();

    boolean isOpaque();

    void setApps(ArrayList<ApplicationInfo> list);

    void addApps(ArrayList<ApplicationInfo> list);

    void removeApps(ArrayList<ApplicationInfo> list);

    void updateApps(ArrayList<ApplicationInfo> list);

    void dumpState();

    void surrender();

    void onDragStart(DragSource source, Object info, int dragAction);

    void onDragEnd();

    /**
     * The picture the dragged item takes over this drop place, or null.
     */
    Bitmap estimateDropView(DragSource source, int x, int y, int xOffset, int yOffset,
            DragView dragView, Object dragInfo);

    void onDragEndAnimationStart(DragView dragView);

    void onDragEndAnimationing(DragView dragView, float interpolatorValue);

    void onDragEndAnimationEnd(DragView dragView);
}
