/*
 * Tests of the push-receiving service Notifications. recevoir builds a RemoteMessage from
 * key/value pairs and passes it to onMessageReceived. The posted notifications are then read back
 * from the NotificationManager by tag and id. The tests check the channel, the actions, the
 * address in the tap intent, the saved registration token and, against Serveurs, the quick-refusal
 * action.
 */
package fr.dorritec.secur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import com.google.firebase.messaging.RemoteMessage;

import fr.dorritec.secur.stubs.Serveurs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    private Notifications service;
    private NotificationManager nm;

    @Before
    public void creer() {
        // Each test gets a freshly created service. Its NotificationManager is the one whose
        // active notifications are inspected.
        service = Robolectric.buildService(Notifications.class).create().get();
        nm = service.getSystemService(NotificationManager.class);
    }

    /**
     * Arguments alternate key and value, so an odd count throws on champs[i + 1]. Every value is
     * put as a String, the only type RemoteMessage keeps.
     */
    private void recevoir(String... champs) {
        Bundle donnees = new Bundle();
        for (int i = 0; i < champs.length; i += 2) donnees.putString(champs[i], champs[i + 1]);
        service.onMessageReceived(new RemoteMessage(donnees));
    }

    /**
     * Looks up a notification by tag and id, or returns null. In these tests the id is the
     * request's code, for example tag "demande" with id 123456.
     */
    private Notification notification(String tag, int id) {
        for (StatusBarNotification sbn : nm.getActiveNotifications()) {
            if (tag.equals(sbn.getTag()) && sbn.getId() == id) return sbn.getNotification();
        }
        return null;
    }

    /**
     * The tap target is a PendingIntent. Robolectric's shadow gives back the Intent it wraps,
     * whose "adresse" extra SecurActivity.ouvrir opens.
     */
    private static String adresse(Notification n) {
        return shadowOf(n.contentIntent).getSavedIntent().getStringExtra("adresse");
    }

    @Test
    public void demandeAvecCodeEtRefus() {
        // A connexion with a code and a refusal token must go on the requests channel with two
        // actions, "Ce n'est pas moi" first. Its tap must open the connexion page for that code.
        recevoir("type", "connexion", "titre", "Connexion", "corps", "Un PC", "code", "123456", "refus", "jeton_de_refus");
        Notification n = notification("demande", 123456);
        assertEquals(Notifications.CANAL_DEMANDES, n.getChannelId());
        assertEquals("Ce n'est pas moi", n.actions[0].title);
        assertEquals("Valider", n.actions[1].title);
        assertEquals("https://secur.example/?connexion=123456", adresse(n));

        // With the refusal token "court", only one action is expected. Type "ouverture" leads to
        // the valider page for the code.
        recevoir("type", "ouverture", "code", "654321", "refus", "court");
        n = notification("demande", 654321);
        assertEquals(1, n.actions.length);
        assertEquals("https://secur.example/?valider=654321", adresse(n));
    }

    @Test
    public void alerteEtCodeInvalideSansAction() {
        // An alert, even with a code, and a connexion with a five-digit code must both be posted
        // with no actions and open the home page. Only the alert uses the alerts channel.
        recevoir("type", "alerte", "titre", "Alerte", "code", "123456", "refus", "jeton_de_refus");
        recevoir("type", "connexion", "code", "12345", "refus", "jeton_de_refus");
        int alertes = 0;
        for (StatusBarNotification sbn : nm.getActiveNotifications()) {
            assertNull(sbn.getNotification().actions);
            assertEquals("https://secur.example/", adresse(sbn.getNotification()));
            if ("alerte".equals(sbn.getTag())) {
                alertes++;
                assertEquals(Notifications.CANAL_ALERTES, sbn.getNotification().getChannelId());
            }
        }
        assertEquals(1, alertes);
        assertEquals(2, nm.getActiveNotifications().length);
    }

    @Test
    public void nouveauJetonGarde() {
        // onNewToken must store the token in the "secur" preferences under jeton_fcm, the same key
        // PontTest reads after the bridge's "jeton" action.
        service.onNewToken("jeton-renouvele");
        assertEquals("jeton-renouvele", service.getSharedPreferences("secur", Context.MODE_PRIVATE).getString("jeton_fcm", null));
    }

    @Test
    public void refusRapideAtteintLAPI() throws Exception {
        // The update folder is empty; only the API side matters here. Each pending request is
        // given as form:code:token.
        try (Serveurs serveurs = new Serveurs(Files.createTempDirectory("vide"), "connexion:123456:jeton_de_refus",
                "demande-pc:654321:autre_jeton_1")) {
            recevoir("type", "connexion", "code", "123456", "refus", "jeton_de_refus");
            // Firing the first action sends the refusal in the background. attendre waits for the
            // "refus" notification, which must replace the request, and the server must have
            // recorded the refusal.
            notification("demande", 123456).actions[0].actionIntent.send();
            Essais.attendre(() -> notification("refus", 123456) != null);
            assertEquals("Secur : demande refusée", notification("refus", 123456).extras.getString(Notification.EXTRA_TITLE));
            assertNull(notification("demande", 123456));
            assertTrue(serveurs.refusee("connexion", "123456"));

            // The token sent differs from the one the server holds for code 654321, so the server
            // turns the call down and the app must report "refus non envoyé".
            recevoir("type", "ouverture", "code", "654321", "refus", "jeton_errone");
            notification("demande", 654321).actions[0].actionIntent.send();
            Essais.attendre(() -> notification("refus", 654321) != null);
            assertEquals("Secur : refus non envoyé", notification("refus", 654321).extras.getString(Notification.EXTRA_TITLE));
        }
    }
}
