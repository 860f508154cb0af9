package com.hp.ods.taxo;

/**
 * Exception, which is thrown if path cannot be computed from local cache.
 * 
 */
public final class CacheMissException extends Exception {

    /**
     * This exception is checked, so callers of both caches must handle it. Lookups throw it for an
     * absent node instead of returning null.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Cache miss with Exception as cause.
     */
    public CacheMissException(final String msg, final Exception e) {
        super(msg, e);
    }

    /**
     * Cache miss with no message - cause OID is unknown.
     */
    public CacheMissException() {
        super();
    }

    /**
     * General cache miss.
     */
    public CacheMissException(final String msg) {
        super(msg);
    }

    /**
     * General cache miss with Exception as cause.
     */
    public CacheMissException(final Exception e) {
        super(e);
    }

}
