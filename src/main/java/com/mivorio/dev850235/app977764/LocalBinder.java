/*
 * Wraps a service in a weak reference for in-process binding; once the service is collected,
 * serviceReference.get() returns null, so callers must check it.
 */
package com.mivorio.dev850235.app977764;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to local clients of a service. It holds the service weakly so a client that keeps
 * the binder does not keep a destroyed service alive.
 */
public class LocalBinder<T> extends Binder {
	public final WeakReference<T> serviceReference;

	public LocalBinder(T service) {
		serviceReference = new WeakReference<>(service);
	}
}
