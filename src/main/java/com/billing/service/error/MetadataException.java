package com.billing.service.error;

/**
 * The app's manifest lacks the iap:api_version that this plugin speaks.
 */
public class MetadataException extends RuntimeException {
    /**
     * Unchecked, so callers need not declare it; the message is passed on to RuntimeException as
     * it is.
     */
    public MetadataException(String message) {
        super(message);
    }
}
