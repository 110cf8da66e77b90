/*
 * Checked exception for a failed request, built from either a message text or an underlying cause.
 */
package com.nordanix.plugins.ainapppurchase.util;

public class RequestFailedException extends Exception
{
    public RequestFailedException(final String message)
    {
        super(message);
    }

    public RequestFailedException(final Throwable cause)
    {
        super(cause);
    }
}
