// Stand-in for Firebase Remote Config: the values are this machine's Java system properties named after the keys.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class FirebaseRemoteConfig {

    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();

    private FirebaseRemoteConfig() {
    }

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    /** Always succeeds at once: the system properties are read on each getString. */
    public Task<Boolean> fetchAndActivate() {
        return Tasks.forResult(true);
    }

    /** The system property named key, or "" when it is unset. */
    public String getString(String key) {
        return System.getProperty(key, "");
    }
}
