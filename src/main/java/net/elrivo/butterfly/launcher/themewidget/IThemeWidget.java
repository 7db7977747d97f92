/*
 * Callbacks a theme widget implements for theme changes, its page resuming or pausing, and its
 * removal.
 */
package net.elrivo.butterfly.launcher.themewidget;

import net.elrivo.butterfly.launcher.themeservice.AbstractThemePackage;

public interface IThemeWidget {
    
    public void onThemeChanged(AbstractThemePackage themePackage);
    public void onPageResume();
    public void onPagePause();
    
    public void onRemove();
}
