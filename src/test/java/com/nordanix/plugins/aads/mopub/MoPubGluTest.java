package com.nordanix.plugins.aads.mopub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.nordanix.plugins.aads.ResultCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MoPubGluTest {
    private final List<Object> mResults = new ArrayList<>();
    /**
     * Records a success value as is, and an error as "SimpleClassName: message".
     */
    private final ResultCallback<Integer> mCallback = (error, result) ->
            mResults.add(error != null ? error.getClass().getSimpleName() + ": " + error.getMessage() : result);
    /**
     * Counts activity lookups; the assertions expect one per interstitial that is actually
     * created.
     */
    private int mActivityCalls;
    private MoPubGlu mGlu;

    @Before
    public void setUp() {
        MoPubInterstitial.sNextError = null;
        MoPubInterstitial.sClickOnShow = false;
        final Activity activity = Robolectric.setupActivity(Activity.class);
        mGlu = new MoPubGlu(() -> {
            mActivityCalls++;
            return activity;
        }, Collections.<String, Object>singletonMap("debug", true), "keywords");
    }

    private List<Object> results() {
        shadowOf(Looper.getMainLooper()).idle();
        // Copies and then clears the results, so each call returns only what arrived since the
        // previous one.
        final List<Object> result = new ArrayList<>(mResults);
        mResults.clear();
        return result;
    }

    @Test
    public void loadsOnceAndShows() {
        mGlu.load("unit", null, mCallback);
        // A successful load reports a null result.
        assertEquals(Arrays.asList((Object) null), results());
        assertTrue(mGlu.isLoaded("unit"));

        // Ready: answered without a load, which would fail.
        MoPubInterstitial.sNextError = MoPubErrorCode.NO_FILL;
        mGlu.load("unit", null, mCallback);
        assertEquals(Arrays.asList((Object) null), results());
        // Two loads of the same placement asked for the activity only once.
        assertEquals(1, mActivityCalls);

        MoPubInterstitial.sNextError = null;
        MoPubInterstitial.sClickOnShow = true;
        mGlu.show("unit", mCallback);
        // A shown and clicked interstitial reports the values 10, 30 and 50 in that order, and the
        // placement is no longer loaded afterwards.
        assertEquals(Arrays.<Object>asList(10, 30, 50), results());
        assertFalse(mGlu.isLoaded("unit"));
    }

    @Test
    public void refusesAndReportsFailures() {
        // A null placement is refused for both load and show, and showing a placement that isn't
        // loaded fails with "Not ready".
        mGlu.load(null, null, mCallback);
        mGlu.show(null, mCallback);
        mGlu.show("unit", mCallback);
        MoPubInterstitial.sNextError = MoPubErrorCode.NO_FILL;
        // A failed load is reported as an Exception carrying the error code and leaves the
        // placement not loaded.
        mGlu.load("unit", null, mCallback);
        assertEquals(Arrays.<Object>asList("IllegalArgumentException: placement can't be null",
                "IllegalArgumentException: placement can't be null",
                "IllegalStateException: Not ready",
                "Exception: code=NO_FILL"), results());
        assertFalse(mGlu.isLoaded("unit"));

        mGlu.load("unit", null, mCallback);
        results();
        // A failure during show is reported the same way, as "code=" followed by the error code.
        MoPubInterstitial.sNextError = MoPubErrorCode.INTERNAL_ERROR;
        mGlu.show("unit", mCallback);
        assertEquals(Arrays.<Object>asList("Exception: code=INTERNAL_ERROR"), results());
    }

    @Test
    public void destroyDropsEveryInterstitial() {
        mGlu.load("a", null, mCallback);
        mGlu.load("b", null, mCallback);
        // destroy drops both interstitials, so loading "a" again creates a new one: 3 activity
        // calls in all, for a, b and a.
        mGlu.destroy();
        results();
        assertFalse(mGlu.isLoaded("a") || mGlu.isLoaded("b"));

        mGlu.load("a", null, mCallback);
        results();
        assertEquals(3, mActivityCalls);
    }
}
