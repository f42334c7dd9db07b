/*
 * Lets a bound client reach the service object; the weak reference keeps the binder from holding
 * the service alive, so get() may give null.
 */
package com.galtevik.song.ringtone.kw;

import android.app.Service;
import android.os.Binder;
import java.lang.ref.WeakReference;

/** The binder of the app's local services: it hands the bound client the service itself. */
public class ServiceBinder<S extends Service> extends Binder {
	public final WeakReference<S> serviceReference;

	public ServiceBinder(S service) {
		serviceReference = new WeakReference<>(service);
	}
}
