/*
 * Lets a client in the same process reach a bound service. A weak reference means the binder does
 * not keep the service alive, so get() can return null.
 */
package com.mivorio.dev759478.app844942;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder the app's services return from onBind: it hands the bound service to its clients.
 */
public class ServiceBinder<S> extends Binder {
    public final WeakReference<S> serviceReference;

    public ServiceBinder(S service) {
        this.serviceReference = new WeakReference<>(service);
    }
}
