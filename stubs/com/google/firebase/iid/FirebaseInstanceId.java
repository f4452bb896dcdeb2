// Stand-in for Firebase's FirebaseInstanceId (firebase-iid): the real one asks Google's servers for the
// instance-id token, which this machine can't reach. It hands out one token made on this device.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseInstanceId {
	private static FirebaseInstanceId instance;
	private final String id = UUID.randomUUID().toString();

	public static synchronized FirebaseInstanceId getInstance() {
		if (instance == null)
			instance = new FirebaseInstanceId();
		return instance;
	}

	public Task<InstanceIdResult> getInstanceId() {
		return Tasks.forResult((InstanceIdResult) new InstanceIdResult() {
			public String getId() { return id; }
			public String getToken() { return "local-" + id; }
		});
	}
}
