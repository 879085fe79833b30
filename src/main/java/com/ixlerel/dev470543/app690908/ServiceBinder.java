/*
 * Wraps a service instance so a bound client in the same process can reach it through the Binder.
 */
package com.ixlerel.dev470543.app690908;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind: it hands the service itself to the client.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * The binder holds the service weakly, so get() can return null once the service has been
     * collected.
     */
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
