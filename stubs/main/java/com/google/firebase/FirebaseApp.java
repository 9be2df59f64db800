/*
 * Stand-in for Firebase's FirebaseApp (no Google service here): the default app exists when the
 * app's resources hold a non-empty google_app_id, the setting Firebase reads at start.
 */
package com.google.firebase;

import android.content.Context;

import java.util.Collections;
import java.util.List;

public final class FirebaseApp {

    private static final FirebaseApp DEFAUT = new FirebaseApp();

    private FirebaseApp() {}

    public static List<FirebaseApp> getApps(Context contexte) {
        int id = contexte.getResources().getIdentifier("google_app_id", "string", contexte.getPackageName());
        boolean configuree = id != 0 && !contexte.getString(id).isEmpty();
        return configuree ? Collections.singletonList(DEFAUT) : Collections.emptyList();
    }
}
