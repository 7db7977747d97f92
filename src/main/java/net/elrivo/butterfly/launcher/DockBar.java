package net.elrivo.butterfly.launcher;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * The dock under the home pages: a DockScreen row of NUMBER_CELLS_X slots, the last holding the
 * applications button. Dock shortcuts are favorites of the container CONTAINER_DOCKBAR, their slot
 * in cellX.
 */
public class DockBar extends FrameLayout {

    /**
     * The tag of a slot that holds no shortcut.
     */
    static final String EMPTY_SLOT_TAG = "empty_slot";

    static final int CONTAINER_DOCKBAR = -101;

    private DockScreen mDockScreen;
    private View mAllAppsButton;

    public DockBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    DockScreen getDockScreen() {
        return mDockScreen;
    }

    View getAllAppsButton() {
        return mAllAppsButton;
    }

    /**
     * Builds the row: empty slots, then the applications button, which opens the drawer.
     */
    void setup(Launcher launcher) {
        final LayoutInflater inflater = LayoutInflater.from(getContext());
        mDockScreen = (DockScreen) inflater.inflate(R.layout.dockbar_screen, this, false);
        addView(mDockScreen);
        for (int i = 0; i < Launcher.NUMBER_CELLS_X - 1; i++) {
            final TextView empty = (TextView) inflater.inflate(R.layout.application_dockbar, mDockScreen, false);
            empty.setCompoundDrawablesWithIntrinsicBounds(null,
                    getResources().getDrawable(R.drawable.icon_empty), null, null);
            empty.setTag(EMPTY_SLOT_TAG);
            mDockScreen.addView(empty);
        }
        final TextView button = (TextView) inflater.inflate(R.layout.application_dockbar, mDockScreen, false);
        button.setCompoundDrawablesWithIntrinsicBounds(null,
                getResources().getDrawable(R.drawable.icon_allapps), null, null);
        button.setText(R.string.all_apps_button_label);
        button.setOnClickListener(launcher);
        mDockScreen.addView(button);
        mAllAppsButton = button;
    }

    /**
     * Empties the shortcut slots.
     */
    void clearItems() {
        for (int i = 0; i < Launcher.NUMBER_CELLS_X - 1; i++) {
            final View child = mDockScreen.getChildAt(i);
            if (child.getTag() instanceof ShortcutInfo) {
                mDockScreen.removeItem(child);
            }
        }
    }
}
