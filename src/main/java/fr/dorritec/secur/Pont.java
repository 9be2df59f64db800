/*
 * Gives the webview's JavaScript a synchronous notification-permission query and one asynchronous
 * entry point, appeler, whose requests carry an id that is echoed back through
 * window.__securAppli.retour. appeler checks the id, moves to the UI thread, and confirms that the
 * shown page passes SecurActivity.adresseSecur. It then dispatches to the permission prompt, the
 * messaging token or Empreinte. Every path ends in repondre, which checks the page again before
 * running any script. The permission prompt is split across calls: its id waits in
 * attenteAutorisation until reponseAutorisation answers it, so a second prompt overwrites the
 * first pending id.
 */
package fr.dorritec.secur;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.webkit.JavascriptInterface;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONObject;

/**
 * Le pont accessible au JavaScript de la webview. appeler() reçoit une demande et délègue à
 * Notifications ou Empreinte ; la réponse revient par window.__securAppli.retour. Toutes les
 * actions sont gardées à une page Secur.
 */
final class Pont {

    private final SecurActivity activite;

    /** Demande d'autorisation en cours, close quand la boîte système se ferme. */
    private String attenteAutorisation;

    Pont(SecurActivity activite) {
        this.activite = activite;
    }

    /** État d'autorisation au contrat Notification (synchrone). */
    @JavascriptInterface
    public String autorisation() {
        NotificationManager nm = activite.getSystemService(NotificationManager.class);
        // When notifications are enabled the answer is "granted" on every Android version.
        if (nm != null && nm.areNotificationsEnabled()) {
            return "granted";
        }
        // Avant Android 13, pas de demande possible : le refus est définitif.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return "denied";
        }
        SharedPreferences secur = activite.getSharedPreferences("secur", Context.MODE_PRIVATE);
        // On Android 13 and later with notifications off, the answer stays "default" until
        // appeler's "autorisation" case writes notif_demandee. For example, the first query gives
        // "default", and after one refused prompt it gives "denied".
        return secur.getBoolean("notif_demandee", false) ? "denied" : "default";
    }

    @JavascriptInterface
    public void appeler(String id, String action, String donnees) {
        // The id must be 4 to 40 letters, digits, underscores or hyphens. For example, "a1_b"
        // passes and "abc" fails.
        if (id == null || !id.matches("[A-Za-z0-9_-]{4,40}")) {
            return; // appel illisible : on n'a pas de quoi répondre, on ignore
        }
        // pageSure reads the WebView's URL, and WebView calls must run on the UI thread, not on
        // the thread that delivers JavaScript calls.
        activite.runOnUiThread(() -> {
            // Garde : la page est-elle bien une page Secur.
            if (!pageSure()) {
                // No reply is sent when the page is not a Secur page.
                return;
            }
            try {
                // A null or empty donnees becomes an empty object. Malformed JSON throws and is
                // answered as DataError by the catch below.
                JSONObject d = new JSONObject(donnees == null || donnees.isEmpty() ? "{}" : donnees);
                // String.valueOf turns a null action into "null", so it reaches the default case
                // instead of throwing.
                switch (String.valueOf(action)) {
                    case "autorisation":
                        // On retient que l'autorisation a déjà été demandée : un refus sera alors définitif.
                        activite.getSharedPreferences("secur", Context.MODE_PRIVATE)
                                .edit().putBoolean("notif_demandee", true).apply();
                        attenteAutorisation = id;
                        activite.demanderNotifications();
                        break; // la réponse partira au retour de la boîte système
                    case "jeton":
                        jeton(id);
                        break;
                    case "creerPasskey":
                        // getJSONObject throws when publicKey is absent, and the catch answers
                        // that as DataError.
                        Empreinte.creer(activite, d.getJSONObject("publicKey"),
                                (ok, res) -> repondre(id, ok, res));
                        break;
                    case "lirePasskey":
                        Empreinte.lire(activite, d.getJSONObject("publicKey"),
                                (ok, res) -> repondre(id, ok, res));
                        break;
                    default:
                        repondre(id, false, erreur("Action inconnue.", "NotSupportedError"));
                }
            } catch (Exception e) {
                // Catches parse errors, a missing publicKey, and anything the handlers throw
                // synchronously.
                repondre(id, false, erreur("Demande illisible.", "DataError"));
            }
        });
    }

    /** Vrai si la page web affichée est une page Secur. */
    boolean pageSure() {
        // getUrl gives null before any page has loaded, which counts as not a Secur page.
        String url = activite.web.getUrl();
        return url != null && SecurActivity.adresseSecur(Uri.parse(url));
    }

    /** Clôt la demande d'autorisation en suspens, une fois la boîte système fermée. */
    void reponseAutorisation() {
        String id = attenteAutorisation;
        if (id == null) {
            return;
        }
        // The id is cleared before replying, so closing the dialog a second time answers nothing.
        attenteAutorisation = null;
        try {
            // ok is true even when the state is "denied". The state itself is in etat, read afresh
            // through autorisation().
            repondre(id, true, new JSONObject().put("etat", autorisation()).toString());
        } catch (Exception e) {
            // réponse perdue
        }
    }

    private void jeton(String id) {
        // An empty list means no FirebaseApp was initialised, so no token can be requested.
        if (FirebaseApp.getApps(activite).isEmpty()) {
            // La réponse est toujours du JSON, même quand Firebase n'est pas configuré.
            repondre(id, true, "{\"jeton\":\"\",\"erreur\":\"Notifications de l'appli pas encore configurées (Firebase Nordavel).\"}");
            return;
        }
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(tache -> {
                    try {
                        if (tache.isSuccessful() && tache.getResult() != null) {
                            // The token is stored through Notifications.garderJeton before it is
                            // returned to the page.
                            Notifications.garderJeton(activite, tache.getResult());
                            repondre(id, true, new JSONObject().put("jeton", tache.getResult()).toString());
                        } else {
                            // A failure still replies with ok true, an empty jeton and an erreur
                            // text, so the page reads the same fields either way.
                            repondre(id, true, "{\"jeton\":\"\",\"erreur\":\"Services Google injoignables : réessayez dans un instant.\"}");
                        }
                    } catch (Exception ignore) {
                        // réponse perdue
                    }
                });
    }

    static String erreur(String message, String nom) {
        try {
            // For example, erreur("Action inconnue.", "NotSupportedError") gives {"erreur":"Action
            // inconnue.","nom":"NotSupportedError"}. If put throws, "{}" is returned.
            return new JSONObject().put("erreur", message).put("nom", nom).toString();
        } catch (Exception e) {
            return "{}";
        }
    }

    /** Renvoie le résultat à la page : retour(id, ok, charge), sur le fil UI. */
    void repondre(String id, boolean ok, String charge) {
        activite.runOnUiThread(() -> {
            // The page is checked again at reply time because navigation may have happened while
            // Firebase or Empreinte worked, and a result should reach only a Secur page.
            if (activite.isDestroyed() || !pageSure()) {
                return;
            }
            // The id and the charge both go through JSONObject.quote, so the charge reaches
            // JavaScript as a string, and a null charge becomes the text "null". For example,
            // repondre("abcd", true, "{}") runs
            // window.__securAppli&&window.__securAppli.retour("abcd",true,"{}").
            String js = "window.__securAppli&&window.__securAppli.retour(" + JSONObject.quote(id)
                    + "," + ok + "," + JSONObject.quote(charge == null ? "null" : charge) + ")";
            activite.web.evaluateJavascript(js, null);
        });
    }
}
