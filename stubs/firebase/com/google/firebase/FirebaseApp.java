// Stand-in for Firebase's app registry: push messaging can't be had here (it needs Google's
// servers and Play services). One default app per process, as the real one keeps.
package com.google.firebase;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class FirebaseApp {
    private static final List<FirebaseApp> apps = new ArrayList<>();
    private final FirebaseOptions options;

    private FirebaseApp(FirebaseOptions options) {
        this.options = options;
    }

    public static synchronized List<FirebaseApp> getApps(Context context) {
        return new ArrayList<>(apps);
    }

    public static synchronized FirebaseApp initializeApp(Context context, FirebaseOptions options) {
        if (!apps.isEmpty()) {
            throw new IllegalStateException("Default FirebaseApp already exists");
        }
        FirebaseApp app = new FirebaseApp(options);
        apps.add(app);
        return app;
    }
}
