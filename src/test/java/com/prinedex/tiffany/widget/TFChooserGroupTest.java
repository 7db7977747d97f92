/*
 * Builds a chooser group of three buttons in code, calls onFinishInflate as inflation would, and
 * then checks two things. The first button starts checked. A click on the third button checks only
 * that one, moves the group's index to 2, and reports the change exactly once.
 */
package com.prinedex.tiffany.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TFChooserGroupTest {

    @Test
    public void choosingAButtonChecksItUnchecksTheOthersAndReportsOnce() {
        Context context = RuntimeEnvironment.getApplication();
        TFChooserGroup group = new TFChooserGroup(context);
        TFChooserButton[] buttons = new TFChooserButton[3];
        for (int i = 0; i < buttons.length; i++) {
            buttons[i] = new TFChooserButton(context);
            group.addView(buttons[i], new LinearLayout.LayoutParams(0, 40));
        }
        // as the layout inflater finishes it
        group.onFinishInflate();
        // The listener is added after the initial check, so only the click can be recorded.
        final List<Integer> choices = new ArrayList<Integer>();
        group.setOnChoiceChangeListener(new TFChooserGroup.OnChoiceChangeListener() {
            public void onChoiceChanged(TFChooserGroup parent, int index) {
                choices.add(index);
            }
        });
        assertTrue(buttons[0].isChecked());

        buttons[2].performClick();
        assertTrue(buttons[2].isChecked());
        assertFalse(buttons[0].isChecked());
        assertFalse(buttons[1].isChecked());
        assertEquals(2, group.getChoiceIndex());
        // A single report shows that unchecking the other buttons triggers no extra callbacks.
        assertEquals(1, choices.size());
        assertEquals(Integer.valueOf(2), choices.get(0));
    }
}
