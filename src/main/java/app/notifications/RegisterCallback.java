package app.notifications;

import com.google.firebase.iid.w_2;
import com.cylara.mobiaudit.dao.Profile;

import r2.d_2;
import r2.i_2;

import u3.o_2;

class RegisterCallback implements d_2<w_2> {
	final RegisterTask owner;
	final Profile profile;

	RegisterCallback(RegisterTask owner, Profile profile) {
		this.owner = owner;
		this.profile = profile;
	}

	@Override
	public void a(i_2<w_2> result) {
		// On failure, result.i() is kept as the cause and the payload is empty.
		if (!result.n()) {
			owner.bridge.respond(owner.callbackId, new RegistrationException(result.i()), "");
		} else {
			String token = result.j().a();
			o_2 json = new o_2();
			json.l("registrationToken", token);
			json.l("profileId", profile.getId());
			json.l("username", profile.getUsername());
			// OAuth profiles get a different profileType plus the velocityUser field.
			if (profile.isOAuth()) {
				json.l("profileType", "Velocity");
				json.l("velocityUser", profile.getVelocityUserUuid());
			} else {
				json.l("profileType", "SM Shopper");
			}
			json.l("firebaseProjectId", h3.c_2.h().j().e());
			String payload = json.toString();
			// On success the error is null and the JSON goes back as the payload.
			owner.bridge.respond(owner.callbackId, null, payload);
		}
	}
}
