package com.elmezo.AlBalushiHuzzamp3;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind: a bound screen reads the service from
 * serviceRef. The reference is weak so a screen that outlives the service does not keep it.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        // serviceRef.get() returns null once the service is collected, so callers must check.
        serviceRef = new WeakReference<T>(service);
    }
}
