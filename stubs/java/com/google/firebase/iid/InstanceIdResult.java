// Stand-in for Firebase's com.google.firebase.iid.InstanceIdResult (not served here): the result of
// FirebaseInstanceId.getInstanceId(); only the token is read by the app.
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}
