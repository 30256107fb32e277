package com.galronor.gratatata_offline;

import android.os.Binder;

/**
 * Binder returned by a local service's onBind, through which a bound client gets the service.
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
