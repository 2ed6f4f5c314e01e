package com.iap.service.error;

/**
 * The store's service could not be bound.
 */
public class ServiceException extends Exception {
    /**
     * Checked, so callers of connect must handle a failed bind.
     */
    public ServiceException(String message) {
        super(message);
    }
}
