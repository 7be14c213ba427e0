package com.mivorio.dev663317.app656589;

import android.os.Binder;

import java.lang.ref.WeakReference;

// Hands a bound service to its clients. The service is held weakly, so get() returns null once
// the service has gone.
public class ServiceBinder<T> extends Binder {
	public final WeakReference<T> serviceRef;
	/**
	 * This is the same WeakReference as serviceRef, so both return the same service.
	 * AudioServiceTest checks this with assertSame.
	 */
	public final WeakReference<T> reference;

	public ServiceBinder(final T service) {
		serviceRef = new WeakReference<T>(service);
		reference = serviceRef;
	}
}
