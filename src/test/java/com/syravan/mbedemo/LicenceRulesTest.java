/*
 * Checks how VZWLicense turns each licence result code into a message or a next screen, and how
 * DRMLicensing keeps its grace-run and launch counters in shared preferences. The counters are
 * static, so resetCounters zeroes them after each test. Each test first creates DRMLicensing, as
 * its creation prepares what savePrefs and loadPrefs use.
 */
package com.syravan.mbedemo;

import static com.syravan.mbedemo.GameScreenBase.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LicenceRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void resetCounters() {
        DRMLicensing.drmGraceRun = 0;
        DRMLicensing.timesAppLaunched = 0;
    }

    /**
     * setMessage keeps the text to show in a private field, which is read here by reflection.
     */
    private static String message(VZWLicense vzw) throws Exception {
        Field message = VZWLicense.class.getDeclaredField("message");
        message.setAccessible(true);
        return (String) message.get(vzw);
    }

    /**
     * Gives the short class name of an explicitly started activity, the data URI of an implicit
     * intent, or null when nothing was started.
     */
    private static String next(VZWLicense vzw) {
        Intent intent = shadowOf(vzw).getNextStartedActivity();
        return intent == null ? null : intent.getComponent() != null ? intent.getComponent().getShortClassName() : intent.getDataString();
    }

    @Test
    public void verizonResultCodesAndGraceRuns() throws Exception {
        Robolectric.buildActivity(DRMLicensing.class).create(); // loads the counters (none: grace 0)
        assertEquals(0, DRMLicensing.drmGraceRun);
        VZWLicense vzw = Robolectric.buildActivity(VZWLicense.class).setup().get();
        waitFor(() -> vzw.findViewById(R.id.Button02).getVisibility() == View.VISIBLE); // the stand-in's refusal
        // The intent started by the first refusal is discarded, so next() sees only what each
        // setMessage call starts.
        shadowOf(vzw).clearNextStartedActivities(); // the Google gate's own refusal

        vzw.setMessage(VZWLicense.ITEM_NOT_FOUND);
        assertEquals(vzw.getString(R.string.license_not_found), message(vzw));
        vzw.setMessage(VZWLicense.ERROR_SECURITY);
        assertEquals(vzw.getString(R.string.license_error), message(vzw));
        vzw.setMessage(-1); // checkLicense threw
        assertEquals(vzw.getString(R.string.license_error), message(vzw));
        assertNull(next(vzw));

        vzw.setMessage(VZWLicense.LICENSE_TRIAL_OK);
        assertEquals(".MBE", next(vzw));
        vzw.setMessage(VZWLicense.LICENSE_NOT_FOUND);
        assertEquals("vzw://s/MBEANDROIDDRM", next(vzw));
        // With checkActivities on, Robolectric fails a start whose intent no activity resolves,
        // which gives the content handler case its device without the handler app.
        shadowOf(app).checkActivities(true); // no VCAST app on this device
        vzw.setMessage(VZWLicense.ERROR_CONTENT_HANDLER);
        assertEquals(vzw.getString(R.string.vcast_not_installed), message(vzw));
        shadowOf(app).checkActivities(false);

        // Each connection failure up to the third is a grace run: the game starts anyway and
        // drmGraceRun counts 1, 2, 3.
        for (int run = 1; run <= 3; run++) {
            vzw.setMessage(VZWLicense.ERROR_UNABLE_TO_CONNECT_TO_CDS);
            assertEquals(".MBE", next(vzw));
            assertEquals(run, DRMLicensing.drmGraceRun);
        }
        // Zeroing the field and reloading shows that each grace run was written to preferences.
        DRMLicensing.drmGraceRun = 0;
        DRMLicensing.loadPrefs(app); // each grace run was saved
        assertEquals(3, DRMLicensing.drmGraceRun);
        // With three grace runs used, the fourth failure shows the connection error, starts
        // nothing and keeps the count at 3.
        vzw.setMessage(VZWLicense.ERROR_UNABLE_TO_CONNECT_TO_CDS);
        assertEquals(vzw.getString(R.string.connect_error), message(vzw));
        assertNull(next(vzw));
        assertEquals(3, DRMLicensing.drmGraceRun);
    }

    @Test
    public void graceCountersSurvivePrefsOnlyThroughTheObfuscator() {
        Robolectric.buildActivity(DRMLicensing.class).create(); // makes the obfuscator as the gate does
        DRMLicensing.drmGraceRun = 2;
        DRMLicensing.timesAppLaunched = 7;
        DRMLicensing.savePrefs(app);
        SharedPreferences prefs = app.getSharedPreferences("DRM_ONE", 0);
        // The stored text differs from the plain number, yet loadPrefs restores both counters
        // exactly.
        assertNotEquals("2", prefs.getString("GraceRunOne", null));
        DRMLicensing.drmGraceRun = 0;
        DRMLicensing.timesAppLaunched = 0;
        DRMLicensing.loadPrefs(app);
        assertEquals(2, DRMLicensing.drmGraceRun);
        assertEquals(7, DRMLicensing.timesAppLaunched);

        // A value written by hand as "0" reads back as 3, which leaves no grace run, while cleared
        // preferences read as 0.
        prefs.edit().putString("GraceRunOne", "0").commit(); // edited by hand
        DRMLicensing.loadPrefs(app);
        assertEquals(3, DRMLicensing.drmGraceRun);
        prefs.edit().clear().commit();
        DRMLicensing.loadPrefs(app);
        assertEquals(0, DRMLicensing.drmGraceRun);
    }
}
