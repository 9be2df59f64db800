/*
 * Stand-in for Firebase Cloud Messaging's client (no Google push service here): this install's
 * registration token is random, made once and the same on later calls.
 */
package com.google.firebase.messaging;

import android.util.Base64;

import com.google.android.gms.tasks.Task;

import java.security.SecureRandom;

public final class FirebaseMessaging {

    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private static String jeton;

    private FirebaseMessaging() {}

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public synchronized Task<String> getToken() {
        if (jeton == null) {
            byte[] octets = new byte[32];
            new SecureRandom().nextBytes(octets);
            jeton = Base64.encodeToString(octets, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        }
        return new Task<>(jeton);
    }
}
