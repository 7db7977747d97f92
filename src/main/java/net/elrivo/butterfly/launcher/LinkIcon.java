/*
 * A BubbleTextView subclass that shows a link item. createLinkIcon inflates the given layout,
 * whose root must be a LinkIcon for the cast to succeed. It binds the LinkInfo as tag and text,
 * routes clicks to the launcher, and draws the bitmap above the text. setLinkAppIcon swaps that
 * top drawable for the fixed application icon resource; the chosen drawable does not depend on the
 * info passed.
 */
package net.elrivo.butterfly.launcher;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;

public class LinkIcon extends BubbleTextView {
    private Context mContext;
    private Launcher mLauncher;
    private LinkInfo mInfo;

    public LinkIcon(Context context) {
        super(context);
        init(context);
    }

    public LinkIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        mContext = context;
    }

    static LinkIcon createLinkIcon(int layoutResId, Launcher launcher, ViewGroup group,
                                          LinkInfo info, Bitmap icon) {
        // Passing false for attachToRoot uses the group only for layout parameters; the caller
        // must add the view itself.
        LinkIcon icView = (LinkIcon) LayoutInflater.from(launcher)
                .inflate(layoutResId, group, false);

        icView.mInfo = info;

        icView.setText(info.title);
        icView.setTag(info);
        icView.setOnClickListener(launcher);
        icView.mLauncher = launcher;
        // The only non-null argument is the top slot, so the icon appears above the title.
        icView.setCompoundDrawablesWithIntrinsicBounds(null, new FastBitmapDrawable(icon), null, null);

        return icView;
    }

    public void setLinkAppIcon(LinkInfo info) {
        final Resources res = mContext.getResources();
        final Drawable d = res.getDrawable(R.drawable.ic_launcher_application);
        setCompoundDrawablesWithIntrinsicBounds(null, d, null, null);
    }
}
