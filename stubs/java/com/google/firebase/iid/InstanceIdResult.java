// Stand-in for Firebase Instance ID's result (Firebase is not served here).
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getId();

    String getToken();
}
