/*
 * Checks that makeThemePackageInfo reads the label, version name, version code and description
 * from the theme-name, versionName, versionCode and theme-description elements of the theme XML.
 */
package net.elrivo.butterfly.launcher.themeservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ThemePackageInfoTest {

    @Test
    public void themeInfoGivesNameVersionAndDescription() {
        ThemePackageInfo info = ThemePackageInfo.makeThemePackageInfo("Sky",
                "<theme><theme-name>Blue Sky</theme-name><versionName>2.1</versionName>"
                + "<versionCode>7</versionCode><theme-description>Clouds</theme-description></theme>", 5L);
        assertEquals("Blue Sky", info.label);
        assertEquals("2.1", info.versionName);
        assertEquals(7, info.versionCode);
        assertEquals("Clouds", info.description);
        // An empty theme element gives null instead of an info with blank fields.
        assertNull(ThemePackageInfo.makeThemePackageInfo("x", "<theme/>", 0L));
    }
}
