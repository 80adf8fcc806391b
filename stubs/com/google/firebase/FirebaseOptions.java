/*
 * Stand-in for the push client's FirebaseOptions (the SDK can't be had here): the settings that
 * FirebaseBootstrap gives the default app, with only the members the app calls.
 */
package com.google.firebase;

public final class FirebaseOptions {
    final String applicationId;
    final String apiKey;
    final String projectId;
    final String gcmSenderId;
    final String storageBucket;

    private FirebaseOptions(Builder builder) {
        applicationId = builder.applicationId;
        apiKey = builder.apiKey;
        projectId = builder.projectId;
        gcmSenderId = builder.gcmSenderId;
        storageBucket = builder.storageBucket;
    }

    public static final class Builder {
        private String applicationId;
        private String apiKey;
        private String projectId;
        private String gcmSenderId;
        private String storageBucket;

        public Builder setApplicationId(String value) { applicationId = value; return this; }

        public Builder setApiKey(String value) { apiKey = value; return this; }

        public Builder setProjectId(String value) { projectId = value; return this; }

        public Builder setGcmSenderId(String value) { gcmSenderId = value; return this; }

        public Builder setStorageBucket(String value) { storageBucket = value; return this; }

        /** The application id is required. */
        public FirebaseOptions build() {
            if (applicationId == null || applicationId.trim().isEmpty()) {
                throw new IllegalArgumentException("ApplicationId must be set.");
            }
            return new FirebaseOptions(this);
        }
    }
}
