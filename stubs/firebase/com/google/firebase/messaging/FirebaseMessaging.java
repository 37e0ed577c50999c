// Stand-in for Firebase Cloud Messaging's client: push messaging can't be had here (it needs
// Google's servers). A random token is made on first request and kept until deleteToken.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import java.security.SecureRandom;

public final class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();
    private final SecureRandom random = new SecureRandom();
    private boolean autoInit;
    private String token;

    public static FirebaseMessaging getInstance() {
        if (FirebaseApp.getApps(null).isEmpty()) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process.");
        }
        return instance;
    }

    public synchronized void setAutoInitEnabled(boolean enabled) {
        autoInit = enabled;
    }

    public synchronized Task<String> getToken() {
        if (token == null) {
            byte[] bytes = new byte[24];
            random.nextBytes(bytes);
            StringBuilder text = new StringBuilder("stub:");
            for (byte value : bytes) text.append(String.format("%02x", value));
            token = text.toString();
        }
        return new Task<>(token);
    }

    public synchronized Task<Void> deleteToken() {
        token = null;
        return new Task<>(null);
    }
}
