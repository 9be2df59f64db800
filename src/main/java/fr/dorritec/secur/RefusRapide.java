/*
 * Refuses a pending request from a notification action without opening the app. onReceive
 * validates the extras and removes the request notification tagged "demande". It then keeps the
 * broadcast alive with goAsync while a worker thread POSTs an empty body carrying the refusal
 * value in a header. The outcome is shown as a notification tagged "refus" under the same numeric
 * id.
 */
package fr.dorritec.secur;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Refus d'une demande directement depuis la notification, sans ouvrir l'appli : un POST à
 * /api/{connexions|demandes-pc}/{code}/refus-rapide, authentifié par le refus opaque.
 */
public class RefusRapide extends BroadcastReceiver {

    @Override
    public void onReceive(Context ctx, Intent intent) {
        String code = intent.getStringExtra("code");
        String refus = intent.getStringExtra("refus");
        boolean formeConnexion = intent.getBooleanExtra("connexion", false);
        int notifId = intent.getIntExtra("notif", 0);
        // code must be exactly six digits, and refus must be 10 to 80 letters, digits, underscores
        // or hyphens. If either check fails, nothing is cancelled and nothing is sent.
        if (code == null || !code.matches("\\d{6}") || refus == null || !refus.matches("[A-Za-z0-9_-]{10,80}")) {
            return; // demande mal formée : rien à faire
        }
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        nm.cancel("demande", notifId); // la notif de demande disparaît au tap

        // goAsync lets the network call run on its own thread after onReceive returns. The
        // broadcast stays pending until result.finish() is called.
        final PendingResult result = goAsync();
        new Thread(() -> {
            boolean ok = false;
            HttpURLConnection c = null;
            try {
                // connexions/ pour une connexion, demandes-pc/ sinon.
                URL url = new URL("https://secur.nordavel.example/api/" + (formeConnexion ? "connexions/" : "demandes-pc/")
                        + code + "/refus-rapide");
                c = (HttpURLConnection) url.openConnection();
                c.setRequestMethod("POST");
                // Redirects are not followed, so a redirect status is never 200 and counts as a
                // failed refusal.
                c.setInstanceFollowRedirects(false);
                c.setConnectTimeout(10000);
                c.setReadTimeout(15000);
                c.setRequestProperty("X-Secur", "1");
                c.setRequestProperty("X-Secur-Refus", refus);
                c.setDoOutput(true);
                // Closing the output stream without writing sends the POST with an empty body.
                c.getOutputStream().close(); // corps vide d'un POST : on ferme sans rien écrire
                // Only status 200 counts as success. Any other status, or an exception, leaves ok
                // false and shows the failure text.
                ok = c.getResponseCode() == 200;
            } catch (Exception ignore) {
                // échec : la notification le signale
            } finally {
                // Releases the connection on success and failure alike.
                if (c != null) c.disconnect();
            }
            // The channels are created before posting, since this receiver can run when nothing
            // else in the app has created "alertes_securite".
            Notifications.creerCanaux(ctx);
            nm.notify("refus", notifId,
                    new Notification.Builder(ctx, "alertes_securite")
                            .setSmallIcon(R.drawable.ic_notification)
                            .setContentTitle(ok ? "Secur : demande refusée" : "Secur : refus non envoyé")
                            .setContentText(ok
                                    ? (formeConnexion
                                        ? "La connexion Nordavel est refusée. C'est noté dans l'activité du coffre."
                                        : "L'ordinateur ne s'ouvrira pas. C'est noté dans l'activité du coffre.")
                                    : "Pas de réseau ? La demande expirera seule dans 2 minutes. Ouvrez Secur pour vérifier.")
                            .setAutoCancel(true).build());
            // Releases the pending broadcast once the result notification has been posted.
            result.finish();
        }, "refus-rapide").start();
    }
}
