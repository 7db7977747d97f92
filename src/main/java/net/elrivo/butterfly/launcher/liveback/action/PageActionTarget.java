/*
 * Declares what page actions call on their target: switching pages, counting and creating objects,
 * transition prepare, update and end calls, and page-change effects.
 */
package net.elrivo.butterfly.launcher.liveback.action;

import net.elrivo.butterfly.launcher.liveback.effect.Effect;

public interface PageActionTarget extends ActionTarget {
    boolean setToPage(String pageName);
    int getObjectCount(String objectName);
    void createObject(String name, int objectSize, int thickness);
    void prepareTransition();
    void updateTransition();
    void endTransition();
    void setPageChangeEffect(Effect pageChangeEffect, boolean packet);
}
