/*
 * Stand-in for Firebase's push message (no Google push service here): made from the Bundle of
 * data fields that a push carries.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {

    private final Map<String, String> donnees = new HashMap<>();

    public RemoteMessage(Bundle champs) {
        for (String cle : champs.keySet()) {
            Object valeur = champs.get(cle);
            if (valeur instanceof String) {
                donnees.put(cle, (String) valeur);
            }
        }
    }

    public Map<String, String> getData() {
        return donnees;
    }
}
