// Stand-in for Firebase's options: push messaging can't be had here (it needs Google's servers).
package com.google.firebase;

/**
 * Firebase's FirebaseOptions has public getters such as getApiKey and getProjectId; this stub has
 * none and keeps its fields package-private.
 */
public final class FirebaseOptions {
    final String applicationId;
    final String projectId;
    final String apiKey;
    final String gcmSenderId;

    private FirebaseOptions(Builder builder) {
        applicationId = builder.applicationId;
        projectId = builder.projectId;
        apiKey = builder.apiKey;
        gcmSenderId = builder.gcmSenderId;
    }

    public static final class Builder {
        private String applicationId;
        private String projectId;
        private String apiKey;
        private String gcmSenderId;

        public Builder setApplicationId(String value) { applicationId = value; return this; }
        public Builder setProjectId(String value) { projectId = value; return this; }
        public Builder setApiKey(String value) { apiKey = value; return this; }
        public Builder setGcmSenderId(String value) { gcmSenderId = value; return this; }

        public FirebaseOptions build() {
            if (applicationId == null || applicationId.isEmpty()) {
                throw new IllegalStateException("ApplicationId must be set.");
            }
            return new FirebaseOptions(this);
        }
    }
}
