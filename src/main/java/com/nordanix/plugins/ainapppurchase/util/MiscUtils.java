/*
 * Helpers for the billing code: narrowing a purchase type by whether the item is managed, and
 * opening a URI in whatever app handles it.
 */
package com.nordanix.plugins.ainapppurchase.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.nordanix.plugins.ainapppurchase.InAppPurchaseType;

public final class MiscUtils
{
    private MiscUtils()
    {
    }

    /**
     * A plain in-app purchase becomes managed or unmanaged; any other type stays as it is.
     */
    public static InAppPurchaseType adjustType(final InAppPurchaseType type, final boolean managed)
    {
        // For example, SUBSCRIPTION stays SUBSCRIPTION whatever managed is, while INAPPPURCHASE
        // with managed false becomes INAPPPURCHASE_UNMANAGED.
        if (type != InAppPurchaseType.INAPPPURCHASE)
        {
            return type;
        }

        return managed ? InAppPurchaseType.INAPPPURCHASE_MANAGED : InAppPurchaseType.INAPPPURCHASE_UNMANAGED;
    }

    public static void openUrl(final Context context, final Uri uri)
    {
        // ACTION_VIEW lets the system pick the handling app; when none exists, startActivity
        // throws ActivityNotFoundException.
        context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }
}
