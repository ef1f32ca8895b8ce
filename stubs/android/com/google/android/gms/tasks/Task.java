// Stand-in for Play services' Task: already finished with a result; listeners run on the main thread.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public class Task<T> {
	private final T result;

	public Task(T result) {
		this.result = result;
	}

	public Task<T> addOnCompleteListener(final OnCompleteListener<T> listener) {
		new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
		return this;
	}

	/**
	 * Never fails, unlike Play services.
	 */
	public boolean isSuccessful() {
		return true;
	}

	public Exception getException() {
		return null;
	}

	public T getResult() {
		return result;
	}
}
