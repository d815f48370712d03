/*
 * Holds the service only weakly, so a client keeping the binder does not keep the service alive.
 * serviceRef.get() may return null once the service is gone.
 */
package com.TalriVan.QasidahAlManarLengkap;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** The binder a bound service hands out: it leads back to the service itself. */
public class ServiceBinder<S> extends Binder {
	public final WeakReference<S> serviceRef;

	public ServiceBinder(S service) {
		serviceRef = new WeakReference<S>(service);
	}
}
