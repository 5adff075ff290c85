// Stand-in for Firebase's FirebaseApp: the Firebase services can't be reached here,
// so initializeApp only hands back an app object; see README.md.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {

    public static FirebaseApp initializeApp(Context context) {
        // Ignores context and returns a new object per call, unlike Firebase, which reuses the
        // default app.
        return new FirebaseApp();
    }

}
