/*
 * Checks the static device helpers under Robolectric, changing Build values between calls so that
 * each helper reads the codename or SDK level that is current at call time.
 */
package com.bravitra.overimagine.viper4androidinstaller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class Device_InfoTest {

    @Test
    public void detectDeviceTakesOnlyListedCodenames() {
        // One codename passes and another fails, so detection depends on the codename itself and
        // not on the device merely existing.
        ShadowBuild.setDevice("angler");
        assertTrue(Device_Info.DetectDevice());
        ShadowBuild.setDevice("hammerhead");
        assertFalse(Device_Info.DetectDevice());
    }

    @Test
    public void checkAndroidNamesTheRelease() {
        // SDK_INT is a final static field, so reflection sets it; 22 must map to Lollipop and 23
        // to Marshmallow.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        assertEquals("Lollipop", Device_Info.check_Android());
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 23);
        assertEquals("Marshmallow", Device_Info.check_Android());
    }
}
