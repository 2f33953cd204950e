package com.welvetor.cantocodornadenordesteoffline;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to clients in this process. They read the bound service through service.get().
 */
public class ServiceBinder<T> extends Binder {
    final WeakReference<T> service;

    public ServiceBinder(T service) {
        this.service = new WeakReference<>(service);
    }
}
