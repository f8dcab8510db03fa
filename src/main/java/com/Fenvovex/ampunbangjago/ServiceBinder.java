/*
 * Holds one service object; a client casts the IBinder it receives and calls getService, as
 * TrackLoader does.
 */
package com.Fenvovex.ampunbangjago;

import android.os.Binder;

/**
 * Hands bound clients in the same process the service itself.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
