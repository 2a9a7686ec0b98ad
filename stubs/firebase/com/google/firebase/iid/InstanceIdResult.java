/*
 * Stand-in for the result of Google's instance-ID service (see FirebaseInstanceId): the token alone.
 */
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}
