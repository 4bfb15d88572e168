/*
 * Carries one service object so a client bound in the same process can fetch it with getService.
 */
package com.Dravodex.Adam.Songs;

import android.os.Binder;

/**
 * The binder that hands a local service to its bound clients.
 */
final class ServiceBinder<T> extends Binder {
    private final T service;

    ServiceBinder(T service) {
        this.service = service;
    }

    T getService() {
        return service;
    }
}
