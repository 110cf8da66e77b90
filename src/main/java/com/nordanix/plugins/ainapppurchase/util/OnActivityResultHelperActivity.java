package com.nordanix.plugins.ainapppurchase.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Starts an activity for result on behalf of code that has no activity of its own. The caller
 * registers a starter and a callback under an id and starts this activity with that id in its "id"
 * extra; the result, or the starter's error, goes to the callback and this activity finishes.
 */
public class OnActivityResultHelperActivity extends Activity
{
    public interface ActivityForResultStarter
    {
        void start(Activity activityToStart);
    }

    public interface Callback
    {
        void onActivityResult(int requestCode, int resultCode, Intent data);

        void onError(Throwable error);
    }

    private static final Map<String, ActivityForResultStarter> sStarters =
        new ConcurrentHashMap<String, ActivityForResultStarter>();
    private static final Map<String, Callback> sCallbacks = new ConcurrentHashMap<String, Callback>();

    private Callback mCallback;

    public static void register(final String id, final ActivityForResultStarter starter, final Callback callback)
    {
        Common.require(starter != null && callback != null, "starter and callback can't be null");

        sStarters.put(id, starter);
        sCallbacks.put(id, callback);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        final String id = getIntent().getStringExtra("id");
        final ActivityForResultStarter starter = (id == null) ? null : sStarters.remove(id);
        mCallback = (id == null) ? null : sCallbacks.remove(id);

        if (starter == null || mCallback == null)
        {
            finish();
            return;
        }

        try
        {
            starter.start(this);
        }
        catch (final RuntimeException e)
        {
            mCallback.onError(e);
            finish();
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        if (mCallback != null)
        {
            mCallback.onActivityResult(requestCode, resultCode, data);
        }

        finish();
    }
}
