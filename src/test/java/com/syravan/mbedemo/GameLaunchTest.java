/*
 * Checks that a launcher intent given to StartupActivity makes it start MBE and finish itself,
 * read from Robolectric's record of started activities.
 */
package com.syravan.mbedemo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameLaunchTest {
    @Test
    public void launcherStartsTheGameAndFinishes() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        StartupActivity startup = Robolectric.buildActivity(StartupActivity.class, launcher).setup().get();
        // getNextStartedActivity returns the intent that the activity passed to startActivity
        // during setup, without running that activity.
        Intent started = shadowOf(startup).getNextStartedActivity();
        assertEquals(MBE.class.getName(), started.getComponent().getClassName());
        assertTrue(startup.isFinishing());
    }
}
