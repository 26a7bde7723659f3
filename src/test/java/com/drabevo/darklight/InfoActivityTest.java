/*
 * Checks under Robolectric that InfoActivity leaves the button backlight to the system and that
 * going back kills and exits the process, using the exit check from MainActivityTest.
 */
package com.drabevo.darklight;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InfoActivityTest {

    @Test
    public void opensWithSystemButtonBacklightAndBackEndsTheApp() {
        InfoActivity activity = Robolectric.buildActivity(InfoActivity.class).setup().get();

        // A value of -1 is the window default and means no override of the button brightness.
        assertEquals(-1f, activity.getWindow().getAttributes().buttonBrightness, 0f);
        MainActivityTest.assertExits(activity::onBackPressed);
    }
}
