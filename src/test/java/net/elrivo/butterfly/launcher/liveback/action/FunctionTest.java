/*
 * Checks that Function.getFunction parses a nested PLUS expression from a StringBuffer into
 * something that evaluates to 6 with a null argument, and that it gives null for an unfinished
 * expression.
 */
package net.elrivo.butterfly.launcher.liveback.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FunctionTest {

    @Test
    public void nestedExpressionsEvaluateAndBadSyntaxIsRefused() {
        assertEquals(6, Function.getFunction(new StringBuffer("PLUS(1,PLUS(2,3))")).evaluateLong(null));
        assertNull(Function.getFunction(new StringBuffer("PLUS(1,")));
    }
}
