package com.ixvilix.trackchecker_mobile.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * Handler on the main looper that holds its owner weakly and hands messages on while it lives
 */
public abstract class ServiceHandler extends Handler {
	private final WeakReference<Object> owner;

	protected ServiceHandler(Object owner) {
		super(Looper.getMainLooper());
		this.owner = new WeakReference<>(owner);
	}

	@Override
	public void handleMessage(Message msg) {
		Object ref = owner.get();
		if (ref != null) {
			handleServiceMessage(ref, msg);
		}
	}

	public abstract void handleServiceMessage(Object ref, Message inputMessage);
}
