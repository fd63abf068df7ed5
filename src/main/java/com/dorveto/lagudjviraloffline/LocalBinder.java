package com.dorveto.lagudjviraloffline;

import android.os.Binder;

/**
 * The Binder that a local service returns from onBind: it gives the service back.
 */
public class LocalBinder<T> extends Binder
{
	private final T service;

	public LocalBinder(final T service)
	{
		this.service = service;
	}

	public T getService()
	{
		return service;
	}
}
