/*
 * Declares what an action can query and change on the object it runs against. Sub-interfaces add
 * capabilities by extension: AnimationActionTarget adds update start and stop, and
 * ImageActionTarget adds images and effects. PageActionTarget and PropertyActionTarget build on
 * images, and ObjectActionTarget and TextActionTarget build on properties.
 */
package net.elrivo.butterfly.launcher.liveback.action;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;

import net.elrivo.butterfly.launcher.liveback.effect.Effect;

public interface ActionTarget {
    void enableTrigger(String triggerId, boolean enable);

    boolean isTriggerEnable(String triggerId);

    /**
     * ActionRunnable.run uses this Actioner to register and unregister the currently running step.
     */
    Actioner getActioner();

    Actioner getActionerById(String actionerId);

    ActionTarget getActionTarget(String expression);

    Context getContext();

    void setActionState(String actionState);

    void pauseAction();

    void resumeAction();

    void cancelAction();

    int getTouchX();

    int getTouchY();

    int getPosX();

    int getPosY();

    int getWidth();

    int getHeight();

    float getFitRatioWidth();

    float getFitRatioHeight();

    interface AnimationActionTarget extends ActionTarget {
        /**
         * AnimationActionRunnable calls startUpdate when an animation starts, and calls stopUpdate
         * once at its end only if it had started.
         */
        void startUpdate();

        void stopUpdate();
    }

    interface ImageActionTarget extends AnimationActionTarget {
        void setImage(BitmapDrawable imageBitmapDrawable);

        void setToImage(BitmapDrawable imageBitmapDrawable, String transition);

        void setEffect(Effect effect, boolean add);

        String getImageName();
    }

    interface PageActionTarget extends ImageActionTarget {
        void setPageChangeEffect(Effect effect, boolean add);

        boolean setToPage(String pageName);

        void prepareTransition();

        void updateTransition();

        void endTransition();

        int getObjectCount(String resName);

        void createObject(String expression, int x, int y);

    }

    interface PropertyActionTarget extends ImageActionTarget {
        int getAlpha();

        void setAlpha(int alpha);

        void setPosition(int x, int y);

        /**
         * These have the same signatures as in ActionTarget, so redeclaring them adds nothing for
         * implementers.
         */
        int getPosX();

        int getPosY();

        int getAngle();

        void setAngle(int angle);

        int getScale();

        void setScale(int scale);

    }

    interface ObjectActionTarget extends PropertyActionTarget {
        void remove();
    }

    interface TextActionTarget extends PropertyActionTarget {
        void setText(String text);

        String getText();
    }

}
