package net.elrivo.butterfly.launcher.themesettings;

import android.content.Context;

import net.elrivo.butterfly.launcher.R;

/**
 * The icon set types of IconSelectForThemeActivity (all, themes, icon packs), the selected one
 * checked; an item's position is its type.
 */
public class IconSelectCustPopupDlg extends IconMakerCustPopupDlg {

    public IconSelectCustPopupDlg(Context context, int selected) {
        super(context, selected);
        String[] types = context.getResources().getStringArray(R.array.elrivo_iconedit_arrIcontype);
        for (int i = 0; i < types.length; i++) {
            add(types[i], i);
        }
    }
}
