/*
 * One shared instance, whose token is null until issueToken runs.
 */
package com.google.firebase.iid;

import java.util.UUID;

/**
 * Stand-in for Firebase's instance id: it keeps its own token, none until issueToken is called.
 */
public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();
    private String token;

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public String getToken() {
        return token;
    }

    public String issueToken() {
        token = UUID.randomUUID().toString();
        return token;
    }
}
