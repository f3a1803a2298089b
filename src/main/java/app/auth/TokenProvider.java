/*
 * Turns AppAuth's asynchronous fresh-token call into a blocking one. The callback writes the token
 * into a one-element array and counts down a latch, and the calling thread waits on that latch for
 * up to sixty seconds. Each call makes its own AuthorizationService and disposes of it in the
 * finally block. The result is null on an authorization error, on a timeout, or on an interrupt
 * that comes before the callback has run.
 */
package app.auth;

import android.content.Context;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.ClientAuthentication;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Gets a fresh access token of an OAuth state, refreshing it when needed. Not for the UI thread. */
public class TokenProvider {
	private final Context context;
	private final AuthState state;
	private final ClientAuthentication credentials;

	public TokenProvider(Context context, AuthState state, ClientAuthentication credentials) {
		this.context = context;
		this.state = state;
		this.credentials = credentials;
	}

	/** The access token, or null if none could be had within a minute. */
	public String getAccessToken() {
		final String[] token = new String[1];
		final CountDownLatch done = new CountDownLatch(1);
		final AuthorizationService service = new AuthorizationService(context);
		try {
			state.performActionWithFreshTokens(service, credentials, new AuthState.AuthStateAction() {
				@Override
				public void execute(String accessToken, String idToken, AuthorizationException ex) {
					// An authorization error stores null even when a token string was passed along
					// with it.
					token[0] = ex == null ? accessToken : null;
					done.countDown();
				}
			});
			// The return value of await is ignored, so a timeout simply falls through and returns
			// whatever the array holds, null if the callback has not run.
			done.await(60, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			// Sets the interrupt flag again so that callers can still see it.
			Thread.currentThread().interrupt();
		} finally {
			service.dispose();
		}
		return token[0];
	}
}
