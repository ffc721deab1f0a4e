package com.prideno.sabaatiton;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Handed to bound clients of AudioService and AudioCacheService. The reference is weak, so
 * serviceRef.get() may yield null once the service is gone.
 */
public class ServiceBinder<T> extends Binder {
	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service) {
		serviceRef = new WeakReference<T>(service);
	}
}
