/*
 * Runs the register bridge call. It looks up the active profile and asks Firebase for the instance
 * ID, attaching a RegisterCallback that holds this task's bridge and callbackId.
 */
package app.notifications;

import com.google.firebase.iid.FirebaseInstanceId;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.model.ProfileStore;

import bridge.BridgeCallback;
import errors.NoActiveProfileError;

class RegisterTask extends BridgeCallback {
	final NotificationsBridge bridge;
	final int callbackId;

	RegisterTask(NotificationsBridge bridge, int callbackId) {
		this.bridge = bridge;
		this.callbackId = callbackId;
	}

	@Override
	public String execute() {
		Profile profile = ProfileStore.getInstance().getActiveProfile();
		if (profile == null) {
			// Without an active profile, the page gets NoActiveProfileError at once and Firebase
			// is never contacted.
			bridge.respond(callbackId, new NoActiveProfileError(), "");
			return null;
		}

		// The answer is sent later by RegisterCallback, so execute() returns null here.
		FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new RegisterCallback(this, profile));
		return null;
	}
}
