/*
 * Hands clients a weak handle to the service object they bind, so only the service's own lifetime
 * decides when it goes.
 */
package com.renrorel.nissasabyan;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder a service hands to its bound clients. It holds the service weakly, so a client that keeps
 * the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * get() gives null once the service object has been collected, so each read must allow for
     * null.
     */
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
