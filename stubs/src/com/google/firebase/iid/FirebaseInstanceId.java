package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

/**
 * Stand-in for Firebase's FirebaseInstanceId (firebase-iid; the real one fetches its token from the Play services
 * APK, which no JVM has). It hands a per-installation id and token, made once and kept in the app's shared
 * preferences, as a completed Task. The default FirebaseApp must be initialised (the manifest's FirebaseInitProvider).
 */
public class FirebaseInstanceId {
    private static FirebaseInstanceId instance;
    private final String id;
    private final String token;

    private FirebaseInstanceId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE);
        if (!prefs.contains("id")) {
            String made = UUID.randomUUID().toString().replace("-", "").substring(0, 22);
            // The token is a random string known only to this installation, so unlike a real one
            // it is not registered and can't address the device for messaging.
            prefs.edit().putString("id", made).putString("token", made + ":" + UUID.randomUUID()).commit();
        }
        id = prefs.getString("id", null);
        token = prefs.getString("token", null);
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) instance = new FirebaseInstanceId(FirebaseApp.getInstance().getApplicationContext());
        return instance;
    }

    public Task<InstanceIdResult> getInstanceId() {
        return Tasks.forResult(new InstanceIdResult() {
            @Override
            public String getId() { return id; }

            @Override
            public String getToken() { return token; }
        });
    }
}
