package com.nordanix.plugins.ainapppurchase.googlev3;

import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public final class IABUtils
{
    private static final String[] RESPONSE_DESCRIPTIONS = {
        "0:OK", "1:User Canceled", "2:Service Unavailable", "3:Billing Unavailable", "4:Item unavailable",
        "5:Developer Error", "6:Error", "7:Item Already Owned", "8:Item not owned"
    };

    private IABUtils()
    {
    }

    public static String getResponseDesc(final long code)
    {
        if ((code >= 0) && (code < RESPONSE_DESCRIPTIONS.length))
        {
            return RESPONSE_DESCRIPTIONS[(int) code];
        }

        return code + ":Unknown response";
    }

    /**
     * The store's RESPONSE_CODE, an int or a long; a bundle without one means OK.
     */
    public static long getResponseCodeFromBundle(final Bundle bundle)
    {
        final Object code = (bundle == null) ? null : bundle.get("RESPONSE_CODE");

        return (code == null) ? 0L : ((Number) code).longValue();
    }

    public static int getResponseCodeFromIntent(final Intent intent)
    {
        return (int) getResponseCodeFromBundle(intent.getExtras());
    }

    /**
     * The key's value as text, or null when it is missing or the JSON is malformed.
     */
    public static String getValueFromJSON(final String key, final String json)
    {
        try
        {
            return new JSONObject(json).optString(key, null);
        }
        catch (final JSONException e)
        {
            return null;
        }
    }
}
