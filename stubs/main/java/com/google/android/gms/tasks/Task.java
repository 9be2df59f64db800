/*
 * Stand-in for Google Play services' Task (no Google service here): an already completed result,
 * whose listeners are called on the main thread.
 */
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public final class Task<TResult> {

    private final TResult resultat;

    public Task(TResult resultat) {
        this.resultat = resultat;
    }

    public boolean isSuccessful() {
        return resultat != null;
    }

    public TResult getResult() {
        return resultat;
    }

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> ecouteur) {
        new Handler(Looper.getMainLooper()).post(() -> ecouteur.onComplete(this));
        return this;
    }
}
