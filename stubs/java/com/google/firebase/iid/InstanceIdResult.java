// Stand-in for Firebase's com.google.firebase.iid.InstanceIdResult (part of firebase-iid, replaced
// as a whole with the FirebaseInstanceId stand-in): the result of
// FirebaseInstanceId.getInstanceId(); only the token is read by the app.
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}
