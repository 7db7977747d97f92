/*
 * A small list dialog whose items are parallel label and id entries appended by add. The public
 * constructor fills them from SOURCE_LABELS, skipping disabled ids, and leaves nothing checked;
 * the package constructor only stores a checked position, so a subclass adds its own items.
 * onCreate puts an adapter over the two lists into the layout's ListView and passes each row click
 * to the listener set by setOnItemClickListener.
 */
package net.elrivo.butterfly.launcher.themesettings;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import net.elrivo.butterfly.launcher.R;

import java.util.ArrayList;

/**
 * The list of icon sources of IconMakerActivity: theme icon sets, the current theme's icon, the
 * system's, the gallery and the user icons. An item's id names its source (0 to 4); the ids in
 * disableIndex are left out.
 */
public class IconMakerCustPopupDlg extends Dialog {

    /**
     * An entry's index here is the id given to its item, so the order of this array fixes which
     * source each id means.
     */
    private static final int[] SOURCE_LABELS = {
        R.string.elrivo_iconmaker_popup_item_theme,
        R.string.elrivo_iconmaker_popup_item_theme_current,
        R.string.elrivo_iconmaker_popup_item_system,
        R.string.elrivo_iconmaker_popup_item_gallery,
        R.string.elrivo_iconmaker_popup_item_usergallery,
    };

    /**
     * mLabels and mIds are index-aligned: entry i of each belongs to list row i.
     */
    private final ArrayList<String> mLabels = new ArrayList<String>();
    private final ArrayList<Long> mIds = new ArrayList<Long>();
    /**
     * A list position compared in getView, not an id; -1 matches no row, so no check mark is
     * shown.
     */
    private final int mChecked;
    private AdapterView.OnItemClickListener mListener;

    /**
     * disableIndex must not be null, since the for-each over it would throw; an empty array keeps
     * all five items.
     */
    public IconMakerCustPopupDlg(Context context, int[] disableIndex) {
        this(context, -1);
        // With disableIndex {1, 3} the rows are theme, system and user gallery, at positions 0, 1
        // and 2 with ids 0, 2 and 4, so callers must read the id and not the position.
        for (int id = 0; id < SOURCE_LABELS.length; id++) {
            boolean disabled = false;
            // Each id is tested against every disabled entry; duplicates change nothing, and
            // values outside 0 to 4 match no id and are ignored.
            for (int d : disableIndex) {
                disabled |= d == id;
            }
            if (!disabled) {
                add(context.getString(SOURCE_LABELS[id]), id);
            }
        }
    }

    IconMakerCustPopupDlg(Context context, int checked) {
        super(context, R.style.ThemePopupDlg);
        mChecked = checked;
    }

    /**
     * Both lists grow together, which keeps them aligned for getItem and getItemId.
     */
    void add(String label, long id) {
        mLabels.add(label);
        mIds.add(id);
    }

    /**
     * The click wrapper reads mListener at click time, so this can be called before or after the
     * dialog is shown.
     */
    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.elrivo_iconmaker_custdlg);
        ListView list = (ListView) findViewById(R.id.itemlist);
        list.setAdapter(new BaseAdapter() {
            public int getCount() {
                return mLabels.size();
            }

            public Object getItem(int position) {
                return mLabels.get(position);
            }

            public long getItemId(int position) {
                // The stored id, not the position, becomes the id argument passed on to the
                // listener.
                return mIds.get(position);
            }

            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled row is reused as is; only its text and check mark are rebound below.
                View view = convertView != null ? convertView : LayoutInflater.from(getContext())
                        .inflate(R.layout.elrivo_iconmaker_custdlg_listitem, parent, false);
                ((TextView) view.findViewById(R.id.itemname)).setText(mLabels.get(position));
                // INVISIBLE rather than GONE keeps the mark's space, so the labels stay aligned
                // whether or not a row is checked.
                view.findViewById(R.id.itemchecked).setVisibility(
                        position == mChecked ? View.VISIBLE : View.INVISIBLE);
                return view;
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // With no listener set, clicks do nothing.
                if (mListener != null) {
                    mListener.onItemClick(parent, view, position, id);
                }
            }
        });
    }
}
