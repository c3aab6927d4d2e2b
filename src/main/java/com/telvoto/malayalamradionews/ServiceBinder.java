package com.telvoto.malayalamradionews;

import android.os.Binder;
import java.lang.ref.WeakReference;

/**
 * The binder a bound service returns: clients reach the service through serviceReference.get().
 */
public class ServiceBinder<T> extends Binder {
  public final WeakReference<T> serviceReference;

  public ServiceBinder(T service) {
    serviceReference = new WeakReference<T>(service);
  }
}
