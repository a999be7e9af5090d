/*
 * Checks which licence gate DRMLicensing hands over to under its static flags, and what each gate
 * shows and does. With no flag set it leads to BuyScreen, ENABLE_VCAST_DRM leads to VZWLicense and
 * ENABLE_BN_DRM leads to BNLicense. The flags are static and outlive a test, so each test sets its
 * own and resetFlags turns them back afterwards.
 */
package com.syravan.mbedemo;

import static com.syravan.mbedemo.GameScreenBase.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LicenceGateTest {
    @After
    public void resetFlags() {
        // Restores every flag to off and the debug return value to -1, so no test's choice of gate
        // carries into the next.
        DRMLicensing.ENABLE_VCAST_DRM = false;
        DRMLicensing.DEBUG_VCAST_DRM = false;
        DRMLicensing.ENABLE_BN_DRM = false;
        VZWLicense.DEBUG_RET_VALUE = -1;
    }

    /** Starts DRMLicensing as Android would and returns the gate it hands over to. */
    private static Intent gate(Class<? extends Activity> expected) {
        DRMLicensing drm = Robolectric.buildActivity(DRMLicensing.class).setup().get();
        // DRMLicensing hands over only once its queued main-looper work runs, so the looper is
        // idled before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(drm).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        assertTrue(drm.isFinishing());
        return next;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void googleGateShowsValidatingThenBuyScreen() {
        DRMLicensing drm = Robolectric.buildActivity(DRMLicensing.class).setup().get();
        // Right after setup, before the looper runs, the gate shows the validating text with a
        // visible progress bar.
        assertEquals(drm.getString(R.string.drm_validating), text(drm, R.id.drm_menu_text));
        assertEquals(View.VISIBLE, drm.findViewById(R.id.progress_bar).getVisibility());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BuyScreen.class.getName(), shadowOf(drm).getNextStartedActivity().getComponent().getClassName());
        assertTrue(drm.isFinishing());
    }

    @Test
    public void verizonGateRefusesEvenInDebugAndOkCloses() throws Exception {
        DRMLicensing.ENABLE_VCAST_DRM = true;
        // Both values of DEBUG_VCAST_DRM must end in the same refusal, and each pass builds a
        // fresh gate and VZWLicense.
        for (boolean debug : new boolean[] {false, true}) {
            DRMLicensing.DEBUG_VCAST_DRM = debug;
            VZWLicense vzw = Robolectric.buildActivity(VZWLicense.class, gate(VZWLicense.class)).setup().get();
            View ok = vzw.findViewById(R.id.Button02);
            // The OK button appears once the licence answer arrives, so waitFor idles the looper
            // until then, for up to ten seconds.
            waitFor(() -> ok.getVisibility() == View.VISIBLE);
            assertEquals(vzw.getString(R.string.license_no_purchased), text(vzw, R.id.drm_menu_text));
            assertEquals(View.GONE, vzw.findViewById(R.id.progress_bar).getVisibility());
            assertNull(shadowOf(vzw).getNextStartedActivity());
            ok.performClick();
            assertTrue(vzw.isFinishing());
        }
    }

    @Test
    public void barnesAndNobleGateShowsRetryScreensAndExits() {
        DRMLicensing.ENABLE_BN_DRM = true;
        Intent start = gate(BNLicense.class);
        ConnectivityManager net = (ConnectivityManager) org.robolectric.RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo connected = net.getActiveNetworkInfo();
        // The network is taken away before BNLicense is created so that its first check finds
        // none; the saved NetworkInfo is put back before the retry.
        shadowOf(net).setActiveNetworkInfo(null);
        BNLicense bn = Robolectric.buildActivity(BNLicense.class, start).setup().get();
        assertEquals(bn.getString(R.string.drm_network_error), text(bn, R.id.retry_text));
        shadowOf(net).setActiveNetworkInfo(connected);
        bn.findViewById(R.id.retry_button).performClick();
        // With the network back, the retry shows the licence error instead of the network error,
        // and still starts nothing.
        assertEquals(bn.getString(R.string.bn_drm_error), text(bn, R.id.bn_error));
        assertNull(shadowOf(bn).getNextStartedActivity());
        bn.findViewById(R.id.exit_button).performClick();
        assertTrue(bn.isFinishing());
    }

    @Test
    public void buyScreenShowsItsLayoutAndOpensTheStorePage() {
        BuyScreen buy = Robolectric.buildActivity(BuyScreen.class).setup().get();
        // The layout is the first child of the content view, and the first child of that layout
        // holds the refusal text.
        ViewGroup layout = (ViewGroup) ((ViewGroup) buy.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(buy.getString(R.string.license_no_purchased), ((TextView) layout.getChildAt(0)).getText().toString());
        // BuyScreen opens BUY_URL by itself during setup, with no click.
        Intent store = shadowOf(buy).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(MBE.BUY_URL, store.getDataString());
    }
}
