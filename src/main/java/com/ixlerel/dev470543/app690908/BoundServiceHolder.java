/*
 * Declares the callback by which a bound service reports each status change of a cache entry,
 * keyed by its uri string.
 */
package com.ixlerel.dev470543.app690908;

/**
 * Marks a service that clients bind to through a {@link ServiceBinder}, with the listener it
 * tells of the status changes of its cache entries.
 */
public interface BoundServiceHolder {
    /** Told of every status change of a cache entry. */
    interface StatusListener {
        void onStatusChanged(String uri, CacheItem.Status status);
    }
}
