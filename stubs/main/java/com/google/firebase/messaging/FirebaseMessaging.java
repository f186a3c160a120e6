/*
 * Topics sit in one sorted set, which getTopics returns itself.
 */
package com.google.firebase.messaging;

import java.util.Set;
import java.util.TreeSet;

/**
 * Stand-in for Firebase's topic subscriptions: it keeps the subscribed topics itself.
 */
public class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();
    private final Set<String> topics = new TreeSet<String>();

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public void subscribeToTopic(String topic) {
        topics.add(topic);
    }

    public void unsubscribeFromTopic(String topic) {
        topics.remove(topic);
    }

    public Set<String> getTopics() {
        return topics;
    }
}
