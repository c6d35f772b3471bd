/*
 * Checks that getColor reads both rgba text with a 0..1 alpha and hex text.
 */
package br.com.cymeto.radio.wtcgoiania.util;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    @Test
    public void getColorReadsRgbaWithAlphaFromZeroToOneAndHex() {
        // An alpha of 0.5 is 127.5 of 255 and is expected as 128, so it is rounded up here rather
        // than truncated. Spaces after commas are accepted.
        assertEquals(Color.argb(128, 0, 87, 155), Util.getColor("rgba(0, 87, 155, 0.5)"));
        assertEquals(Color.argb(255, 255, 0, 0), Util.getColor("rgba(255,0,0,1)"));
        assertEquals(Color.rgb(0x1E, 0x88, 0xE5), Util.getColor("#1E88E5"));
    }
}
