package net.elrivo.butterfly.launcher;

import android.view.View;

/**
 * A view a drag can start from; it receives the drop outcome.
 */
public interface DragSource {
    void setDragController(DragController dragger);
    
    void onDragViewVisible();

    // @param view the view that was just dragged
    // @param success true if the drop target considers this a success
    void onDropCompleted(View view, boolean success);
}
