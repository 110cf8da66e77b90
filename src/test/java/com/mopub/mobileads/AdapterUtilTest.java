package com.mopub.mobileads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.jirbo.adcolony.AdColony;
import com.mopub.common.MoPub;
import com.nordanix.plugins.aads.mopub.MoPubRewardedVideoAdManager;
import com.nordanix.plugins.aads.util.Futures;

import java.util.Collections;
import java.util.concurrent.FutureTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AdapterUtilTest {
    /**
     * JUnit builds a new test instance for each test method, so every test gets its own set-up
     * activity.
     */
    private final Activity mActivity = Robolectric.setupActivity(Activity.class);

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void killSwitchIsTheOneRewardedVideoWasInitializedWith() {
        MoPub.initializeRewardedVideo(mActivity);
        // Before any manager has initialized, rewarded videos use the shared KillSwitch.DEFAULT
        // instance.
        assertSame(KillSwitch.DEFAULT, AdapterUtil.killSwitchForRewardedVideos());

        final KillSwitch killSwitch = new KillSwitch();
        // Initializing the manager with a new switch makes that exact instance the one AdapterUtil
        // reports. The check runs after the main looper is drained.
        new MoPubRewardedVideoAdManager(() -> mActivity, Collections.<String, String>emptyMap(), null, null)
                .initialize(killSwitch);
        idle();
        assertSame(killSwitch, AdapterUtil.killSwitchForRewardedVideos());
    }

    @Test
    public void enabledOnlyForNormallyCompletedFutures() {
        // Only a future that completed normally counts as enabled. A failed one, an un-run
        // FutureTask and null all give false.
        assertTrue(AdapterUtil.isEnabled(Futures.successful("admob")));
        assertFalse(AdapterUtil.isEnabled(Futures.failed(new IllegalStateException("disabled"))));
        assertFalse(AdapterUtil.isEnabled(new FutureTask<>(() -> "pending")));
        assertFalse(AdapterUtil.isEnabled(null));
    }

    private static boolean debug(Object value) {
        return AdapterUtil.isDebug(Collections.singletonMap("debug", value));
    }

    @Test
    public void debugOnlyForTrue() {
        // Only Boolean true or the exact string "true" count; the match is case-sensitive, so
        // "TRUE", 1 and null are false.
        assertTrue(debug(true));
        assertTrue(debug("true"));
        assertFalse(debug("TRUE"));
        assertFalse(debug(1));
        assertFalse(debug(null));
    }

    @Test
    public void adColonyZoneValidWhileLoadingAndActive() {
        // The configured zone is valid right after configure, while loading, and still valid after
        // the looper runs. An unconfigured zone is not.
        AdColony.configure(mActivity, "version:1", "app", "zone-1");
        assertTrue(AdapterUtil.isAdColonyAdZoneValid("zone-1"));
        idle();
        assertTrue(AdapterUtil.isAdColonyAdZoneValid("zone-1"));
        assertFalse(AdapterUtil.isAdColonyAdZoneValid("zone-2"));
    }

    @Test
    public void debugMessageOnlyInDebug() {
        // With debug off, no toast is shown at all; with debug on, the toast shows the given text.
        AdapterUtil.showDebugMessage(false, mActivity, "hidden");
        idle();
        assertNull(ShadowToast.getTextOfLatestToast());

        AdapterUtil.showDebugMessage(true, mActivity, "shown");
        idle();
        assertEquals("shown", ShadowToast.getTextOfLatestToast());
    }
}
