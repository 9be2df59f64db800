/*
 * Wraps the AndroidX Credential Manager passkey flows: creer registers a new public-key credential
 * and lire requests an assertion. Each takes a WebAuthn-style JSON request, overwrites its
 * relying-party id with a fixed value, and reports back through one Rappel call delivered on the
 * activity's UI thread. On success the callback gets the platform's response JSON. On failure it
 * gets what Pont.erreur builds from a French message and a WebAuthn-style error name:
 * NotAllowedError for cancellation or no matching credential, UnknownError otherwise.
 */
package fr.dorritec.secur;

import android.app.Activity;

import androidx.credentials.CreateCredentialResponse;
import androidx.credentials.CreatePublicKeyCredentialRequest;
import androidx.credentials.CreatePublicKeyCredentialResponse;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.GetPublicKeyCredentialOption;
import androidx.credentials.PublicKeyCredential;
import androidx.credentials.exceptions.CreateCredentialCancellationException;
import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import org.json.JSONObject;

final class Empreinte {
    private Empreinte() {}

    /**
     * Every result and error branch below calls fini once, with ok true and the response JSON, or
     * ok false and an error payload.
     */
    interface Rappel {
        void fini(boolean ok, String resultat);
    }

    static void creer(Activity activity, JSONObject demande, Rappel rappel) throws Exception {
        JSONObject rp = demande.optJSONObject("rp");
        // A missing rp object gets a default name, but the id is overwritten in both cases, so a
        // caller-supplied rp.id never reaches the platform; demande is modified in place.
        if (rp == null) rp = new JSONObject().put("name", "Application Exemple");
        demande.put("rp", rp.put("id", "cles.example"));
        // The null argument is the cancellation signal, so the request cannot be cancelled from
        // here; using runOnUiThread as the executor makes both callbacks run on the UI thread.
        CredentialManager.create(activity).createCredentialAsync(
                activity, new CreatePublicKeyCredentialRequest(demande.toString()), null, activity::runOnUiThread,
                new CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>() {
                    @Override public void onResult(CreateCredentialResponse r) {
                        // Any other response subtype is reported as an error rather than passed
                        // through.
                        if (r instanceof CreatePublicKeyCredentialResponse)
                            rappel.fini(true, ((CreatePublicKeyCredentialResponse) r).getRegistrationResponseJson());
                        else rappel.fini(false, Pont.erreur("Réponse inattendue du téléphone.", "UnknownError"));
                    }
                    // Cancellation maps to NotAllowedError so the caller can tell a user dismissal
                    // from a platform failure.
                    @Override public void onError(CreateCredentialException e) { rappel.fini(false, Pont.erreur(
                            e instanceof CreateCredentialCancellationException ? "Empreinte annulée." : "Empreinte impossible : " + e.getMessage(),
                            e instanceof CreateCredentialCancellationException ? "NotAllowedError" : "UnknownError")); }
                });
    }

    static void lire(Activity activity, JSONObject demande, Rappel rappel) throws Exception {
        // As in creer, the caller's rpId is replaced on the same object.
        demande.put("rpId", "cles.example");
        GetCredentialRequest requete = new GetCredentialRequest.Builder()
                .addCredentialOption(new GetPublicKeyCredentialOption(demande.toString()))
                .build();
        CredentialManager.create(activity).getCredentialAsync(
                activity, requete, null, activity::runOnUiThread,
                new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                    @Override public void onResult(GetCredentialResponse r) {
                        Credential credential = r.getCredential();
                        if (credential instanceof PublicKeyCredential)
                            rappel.fini(true, ((PublicKeyCredential) credential).getAuthenticationResponseJson());
                        else rappel.fini(false, Pont.erreur("Réponse inattendue du téléphone.", "UnknownError"));
                    }
                    @Override public void onError(GetCredentialException e) {
                        // A missing passkey and a cancellation both yield NotAllowedError and
                        // differ only in the message text.
                        if (e instanceof NoCredentialException)
                            rappel.fini(false, Pont.erreur("Aucune empreinte Secur sur ce téléphone.", "NotAllowedError"));
                        else if (e instanceof GetCredentialCancellationException)
                            rappel.fini(false, Pont.erreur("Empreinte annulée.", "NotAllowedError"));
                        else rappel.fini(false, Pont.erreur("Empreinte impossible : " + e.getMessage(), "UnknownError"));
                    }
                });
    }
}
