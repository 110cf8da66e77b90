package com.nordanix.plugins.ainapppurchase.util;

import com.nordanix.plugins.ainapppurchase.Receipt;

/**
 * A receipt whose signature does not match the public key.
 */
public class ReceiptRejectedException extends Exception
{
    private final Receipt mReceipt;

    public ReceiptRejectedException(final Receipt receipt)
    {
        super("Receipt rejected: " + receipt.sku);
        mReceipt = receipt;
    }

    public Receipt getReceipt()
    {
        return mReceipt;
    }
}
