package com.nordanix.plugins.ainapppurchase.googlev3;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Security
{
    private static final Logger LOG = LoggerFactory.getLogger(Security.class);

    private Security()
    {
    }

    /**
     * True only when signature is a SHA1withRSA signature of signedData under the base64 X.509 public
     * key. A key or signature that can't be decoded gives false.
     */
    public static boolean verifyPurchase(final String base64PublicKey, final String signedData,
        final String signature)
    {
        try
        {
            final PublicKey key = KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            final Signature verifier = Signature.getInstance("SHA1withRSA");

            verifier.initVerify(key);
            verifier.update(signedData.getBytes(Charset.forName("UTF-8")));

            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        }
        catch (final Exception e)
        {
            LOG.warn("Signature verification failed", e);
            return false;
        }
    }
}
