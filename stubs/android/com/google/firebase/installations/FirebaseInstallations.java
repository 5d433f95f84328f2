// Stand-in for Firebase Installations (the Firebase service can't be had here): the installation
// id is a random UUID made once per process, handed out in an already complete task.
package com.google.firebase.installations;

import com.google.android.gms.tasks.Task;
import java.util.UUID;

public class FirebaseInstallations {
    private static final FirebaseInstallations INSTANCE = new FirebaseInstallations();

    private final Task<String> id = new Task<>(UUID.randomUUID().toString());

    private FirebaseInstallations() {
    }

    public static FirebaseInstallations getInstance() {
        return INSTANCE;
    }

    public Task<String> getId() {
        return id;
    }
}
