package com.velnovex.DiomedesDiazSongOffline;

import android.os.Binder;

/**
 * The binder a service hands to the app's own classes that bind to it: it gives them the service.
 */
public class LocalBinder<T> extends Binder {

    private final T service;

    public LocalBinder(T service)
    {
        this.service = service;
    }

    /**
     * Works only inside this process, since it hands over the service object itself.
     */
    public T getService()
    {
        return service;
    }
}
