// Stand-in for Firebase's app object (the Firebase services can't be had here): the one default
// app of the process; it holds nothing.
package com.google.firebase;

public class FirebaseApp {
    private static final FirebaseApp INSTANCE = new FirebaseApp();

    private FirebaseApp() {
    }

    public static FirebaseApp getInstance() {
        return INSTANCE;
    }
}
