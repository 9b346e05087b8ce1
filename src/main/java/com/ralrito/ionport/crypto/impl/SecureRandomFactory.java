package com.ralrito.ionport.crypto.impl;

import java.security.SecureRandom;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generates cryptographically secure random sequences.
 *
 */
public class SecureRandomFactory
{
    // Constants
    private static final Logger LOG = LoggerFactory.getLogger(SecureRandomFactory.class);

    private static final int RESEED_THRESHOLD = 16;

    // Fields
    private static SecureRandom secureRandom = null;
    private static int usageCount = 0;

    /**
     * Get a shared secure random source; a new one is created after RESEED_THRESHOLD uses.
     */
    public static SecureRandom getInstance()
    {
        // Calls 1, 17, 33 and so on each create a fresh source. Callers still holding an older
        // source keep using it.
        if (secureRandom == null || usageCount >= RESEED_THRESHOLD)
        {
            generateNewSecureRandom();
            usageCount = 0;
        }

        usageCount++;

        return secureRandom;
    }

    private static void generateNewSecureRandom()
    {
        secureRandom = new SecureRandom();

    	LOG.info("Created new SecureRandom source using algorithm: [{}]", secureRandom.getAlgorithm());

    	// Requesting one byte makes SecureRandom seed itself now, at creation, rather than on a
    	// caller's first request.
    	byte[] data = new byte[1];
    	secureRandom.nextBytes(data); // force a seed
    }
}
