/*
 * Receives push messages, turns their data fields into notifications and stores the delivery
 * token. onMessageReceived recreates both channels, reads type, title, body, code and refusal
 * token from the data map, and derives from a valid six-digit code both the notification id and
 * the address that a tap opens in SecurActivity. Requests with a code get a timeout, a "Valider"
 * action and, when the refusal token matches its pattern, a "Ce n'est pas moi" action that
 * broadcasts to RefusRapide. Alerts use their own channel and a clock-based id.
 */
package fr.dorritec.secur;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Notifications push (FCM) : demandes de connexion et alertes de sécurité.
 *
 * Une demande porte un code à six chiffres : un tap ouvre l'appli sur l'écran de
 * validation correspondant.
 */
public class Notifications extends FirebaseMessagingService {

    /**
     * Once a channel exists, later calls do not change its sound, vibration or importance, so
     * changing those settings needs a new id.
     */
    static final String CANAL_DEMANDES = "demandes_connexion";
    static final String CANAL_ALERTES = "alertes_securite";

    /** Vibration typée « urgente » pour les demandes de connexion en attente. */
    static final long[] VIBRATION = {0, 400, 200, 400, 200, 600};

    /**
     * Crée les canaux de notification (idempotent). Depuis Android 8, c'est le canal
     * qui porte le son et l'importance.
     */
    static void creerCanaux(Context contexte) {
        // Creating a channel whose id already exists does not recreate it, which is why
        // onMessageReceived can call this on every message.
        NotificationManager nm = contexte.getSystemService(NotificationManager.class);
        AudioAttributes audio = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        NotificationChannel demandes = new NotificationChannel(CANAL_DEMANDES,
                "Demandes de connexion", NotificationManager.IMPORTANCE_HIGH);
        demandes.setDescription("Un ordinateur demande à se connecter à Nordane "
                + "ou à ouvrir votre coffre");
        demandes.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                audio);
        demandes.enableVibration(true);
        demandes.setVibrationPattern(VIBRATION);
        demandes.enableLights(true);
        demandes.setLightColor(Color.rgb(245, 158, 11));
        // Le contenu détaillé est masqué sur l'écran verrouillé.
        demandes.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationChannel alertes = new NotificationChannel(CANAL_ALERTES,
                "Alertes de sécurité", NotificationManager.IMPORTANCE_HIGH);
        alertes.setDescription("Tentatives refusées, nouvel appareil, carte de secours utilisée…");
        alertes.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), audio);
        alertes.enableVibration(true);
        nm.createNotificationChannel(demandes);
        nm.createNotificationChannel(alertes);
    }

    /**
     * Mémorise le jeton FCM du téléphone (identifiant de remise des notifications)
     * dans les préférences.
     */
    static void garderJeton(Context contexte, String jeton) {
        // Stored under "jeton_fcm" in the "secur" preferences; apply writes asynchronously and a
        // new token overwrites the previous one.
        contexte.getSharedPreferences("secur", MODE_PRIVATE)
                .edit().putString("jeton_fcm", jeton).apply();
    }

    @Override
    public void onNewToken(String jeton) {
        // Called when the token is issued or renewed; here it is only stored locally.
        garderJeton(this, jeton);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> d = message.getData();
        // Creating the channels before building guarantees that both channel ids exist when notify
        // runs.
        creerCanaux(this);
        // Absent keys fall back to defaults; a missing code becomes an empty string and fails the
        // six-digit test.
        String type = d.getOrDefault("type", "");
        String titre = d.getOrDefault("titre", "Secur");
        String corps = d.getOrDefault("corps", "");
        String code = d.getOrDefault("code", "");
        String refus = d.getOrDefault("refus", "");
        boolean alerte = "alerte".equals(type);
        // Le code entre dans l'URL et sert d'identifiant : six chiffres seulement.
        boolean cible = !alerte && code != null && code.matches("\\d{6}");
        // Type "connexion" with code "123456" gives the query "?connexion=123456"; any other
        // non-alert type gives "?valider=123456"; without a valid code the bare base address is
        // used.
        String url = "https://secur.example/" + (cible ? ("connexion".equals(type)
                ? "?connexion=" : "?valider=") + code : "");
        // A valid code doubles as the id (123456 gives 123456), so a repeated message for the same
        // code replaces its notification; otherwise the masked clock keeps the id non-negative and
        // nearly always new.
        int id = cible ? Integer.parseInt(code) : (int) (System.currentTimeMillis() & 0x7fffffff);

        // The id as request code keeps PendingIntents for different codes apart;
        // FLAG_UPDATE_CURRENT refreshes extras for the same code, and FLAG_ACTIVITY_SINGLE_TOP
        // reuses a SecurActivity already on top.
        PendingIntent taper = PendingIntent.getActivity(this, id,
                new Intent(this, SecurActivity.class).putExtra("adresse", url)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        String canal = alerte ? CANAL_ALERTES : CANAL_DEMANDES;
        // Version « publique » (écran verrouillé) volontairement vague : le détail n'est
        // visible que téléphone déverrouillé.
        Notification.Builder n = new Notification.Builder(this, canal)
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(Color.rgb(245, 158, 11))
                .setContentTitle(titre)
                .setContentText(corps)
                .setStyle(new Notification.BigTextStyle().bigText(corps))
                .setContentIntent(taper)
                .setAutoCancel(true)
                .setCategory(alerte ? Notification.CATEGORY_ERROR : Notification.CATEGORY_MESSAGE)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setPublicVersion(new Notification.Builder(this, canal)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentTitle(alerte
                                ? "Secur : alerte" : "Secur : demande de connexion")
                        .build());

        // Timeout and actions are only added for requests with a valid code; alerts get neither.
        if (cible) {
            // La notification disparaît d'elle-même après 130 secondes.
            n.setTimeoutAfter(130_000L);
            // « Ce n'est pas moi » refuse sans ouvrir l'appli (BroadcastReceiver).
            if (refus != null && refus.matches("[A-Za-z0-9_-]{10,80}")) {
                // The refusal token must be 10 to 80 letters, digits, underscores or hyphens
                // before it goes into the broadcast; the id serves both as request code and as the
                // "notif" extra.
                PendingIntent rapide = PendingIntent.getBroadcast(this, id,
                        new Intent(this, RefusRapide.class)
                                .putExtra("code", code).putExtra("refus", refus)
                                .putExtra("connexion", "connexion".equals(type))
                                .putExtra("notif", id),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                n.addAction(new Notification.Action.Builder(null,
                        "Ce n'est pas moi", rapide).build());
            }
            // Deuxième action : ouvrir et valider.
            n.addAction(new Notification.Action.Builder(null, "Valider", taper).build());
        }

        // The tag and the id together identify the notification, so an alert and a request sharing
        // a numeric id do not replace each other.
        getSystemService(NotificationManager.class).notify(
                alerte ? "alerte" : "demande", id, n.build());
    }
}
