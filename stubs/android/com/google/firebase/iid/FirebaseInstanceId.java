// Stand-in for Firebase Instance ID's FirebaseInstanceId: hands out a token made on the device.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseInstanceId {
	private static final FirebaseInstanceId instance = new FirebaseInstanceId();
	// one token for the life of the process
	private final String token = UUID.randomUUID().toString();

	public static FirebaseInstanceId getInstance() {
		return instance;
	}

	public Task<InstanceIdResult> getInstanceId() {
		return new Task<InstanceIdResult>(new InstanceIdResult(token));
	}
}
