/*
 * Callback pair for scrolling left or right during a drag.
 */
package net.elrivo.butterfly.launcher;

public interface DragScroller {
    public void scrollLeft();
    public void scrollRight();
}
