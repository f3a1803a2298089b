/*
 * Completes the bridge's register call once Firebase returns the instance ID. On success, it
 * builds a JSON description of the token and the active profile. It then registers the token with
 * the server on a background thread before answering the page. The page therefore hears of success
 * only after that server call returns. On failure, it answers with a RegistrationException.
 */
package app.notifications;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.InstanceIdResult;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.gson.JsonObject;

import com.cylara.mobiaudit.dao.Profile;

import android.os.AsyncTask;

import app.sync.ServerApi;



class RegisterCallback implements OnCompleteListener<InstanceIdResult> {
	final RegisterTask owner;
	final Profile profile;

	RegisterCallback(RegisterTask owner, Profile profile) {
		this.owner = owner;
		this.profile = profile;
	}

	@Override
	public void onComplete(Task<InstanceIdResult> result) {
		// On failure, result.getException() is kept as the cause and the payload is empty.
		if (!result.isSuccessful()) {
			owner.bridge.respond(owner.callbackId, new RegistrationException(result.getException()), "");
		} else {
			String token = result.getResult().getToken();
			JsonObject json = new JsonObject();
			json.addProperty("registrationToken", token);
			json.addProperty("profileId", profile.getId());
			json.addProperty("username", profile.getUsername());
			// OAuth profiles get one profile type and also carry the user UUID; all other profiles
			// get the other type and no UUID.
			if (profile.isOAuth()) {
				json.addProperty("profileType", "Velocity");
				json.addProperty("velocityUser", profile.getVelocityUserUuid());
			} else {
				json.addProperty("profileType", "SM Shopper");
			}
			// The Firebase project ID is included so the receiver knows which project issued the
			// token.
			json.addProperty("firebaseProjectId", FirebaseApp.getInstance().getOptions().getProjectId());
			String payload = json.toString();
			// The server sends this profile's pushes to the token; then the page gets it.
			AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
				ServerApi.registerNotification(profile, token);
			owner.bridge.respond(owner.callbackId, null, payload);
			});
		}
	}
}
