/*
 * Tests of the JavaScript bridge Pont registered on SecurActivity's WebView. appeler takes a call
 * id, an action and JSON data. The answer reaches the page as a script calling
 * window.__securAppli.retour(id, ok, charge), read here as the last evaluated script. The tests
 * cover the notification permission round trip, the push token, passkey creation and reading, and
 * the cases where the bridge refuses or stays silent.
 */
package fr.dorritec.secur;

import static fr.dorritec.secur.Essais.charge;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.util.Base64;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class PontTest {

    private SecurActivity activite;
    private Pont pont;

    @Before
    public void ouvrir() {
        // The bridge is fetched from the WebView by its registered name, so the tests call the
        // very object the page would call.
        activite = Robolectric.buildActivity(SecurActivity.class).setup().get();
        pont = (Pont) shadowOf(activite.web).getJavascriptInterface(SecurActivity.PONT);
    }

    /** What the page receives after appeler: the last script run, or null. */
    private String appeler(String id, String action, String donnees) {
        pont.appeler(id, action, donnees);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activite.web).getLastEvaluatedJavascript();
    }

    @Test
    public void autorisationRepondAuRetourDeLaBoiteSysteme() throws Exception {
        // With notifications disabled, the state is "default" before asking. The "autorisation"
        // action answers nothing at once and only opens the system request for POST_NOTIFICATIONS.
        shadowOf(activite.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        assertEquals("default", pont.autorisation());
        assertNull(appeler("a1_b", "autorisation", null));
        ShadowActivity.PermissionsRequest demande = shadowOf(activite).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, demande.requestedPermissions[0]);

        // Replaying the system result makes SecurActivity call pont.reponseAutorisation, which
        // answers the pending id "a1_b". The call itself succeeds (ok=true) and the denial travels
        // in the charge's "etat".
        activite.onRequestPermissionsResult(demande.requestCode, demande.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        String retour = shadowOf(activite.web).getLastEvaluatedJavascript();
        assertTrue(retour, retour.startsWith("window.__securAppli&&window.__securAppli.retour(\"a1_b\",true,"));
        assertEquals("denied", charge(retour).getString("etat"));
        assertEquals("denied", pont.autorisation());
    }

    @Test
    public void jetonRepondEtEstGarde() throws Exception {
        // The token answered must be non-empty and equal to the one saved in the "secur"
        // preferences.
        String jeton = charge(appeler("jeton1", "jeton", "")).getString("jeton");
        assertFalse(jeton.isEmpty());
        assertEquals(jeton, activite.getSharedPreferences("secur", Context.MODE_PRIVATE).getString("jeton_fcm", null));
    }

    @Test
    public void passkeyCreeePuisLue() throws Exception {
        // The rp id names another host, yet the test expects creation to succeed. clientDataJSON
        // must echo the page's challenge.
        String creation = appeler("cree1", "creerPasskey", "{\"publicKey\":{\"challenge\":\"Y3JlZXI\","
                + "\"rp\":{\"id\":\"ailleurs.example\",\"name\":\"Secur\"},"
                + "\"user\":{\"id\":\"dXRpbA\",\"name\":\"alice\",\"displayName\":\"Alice\"},"
                + "\"pubKeyCredParams\":[{\"type\":\"public-key\",\"alg\":-7}]}}");
        assertTrue(creation, creation.contains("retour(\"cree1\",true,"));
        JSONObject cree = charge(creation);
        assertEquals("public-key", cree.getString("type"));
        assertDonneesClient(cree, "webauthn.create", "Y3JlZXI");

        // Reading with yet another rpId must still find the credential just made, with the same id
        // and the user.id from creation as userHandle.
        String lecture = appeler("lu_1", "lirePasskey",
                "{\"publicKey\":{\"challenge\":\"bGlyZQ\",\"rpId\":\"autre.example\"}}");
        assertTrue(lecture, lecture.contains("retour(\"lu_1\",true,"));
        JSONObject lu = charge(lecture);
        assertEquals(cree.getString("id"), lu.getString("id"));
        assertEquals("dXRpbA", lu.getJSONObject("response").getString("userHandle"));
        assertDonneesClient(lu, "webauthn.get", "bGlyZQ");
    }

    /**
     * clientDataJSON is URL-safe Base64 text of a JSON object. Decoding it checks its type,
     * webauthn.create or webauthn.get, and that the challenge comes back unchanged.
     */
    private static void assertDonneesClient(JSONObject reponse, String type, String defi) throws Exception {
        JSONObject client = new JSONObject(new String(Base64.decode(reponse.getJSONObject("response")
                .getString("clientDataJSON"), Base64.URL_SAFE), StandardCharsets.UTF_8));
        assertEquals(type, client.getString("type"));
        assertEquals(defi, client.getString("challenge"));
    }

    @Test
    public void passkeyAbsenteOuDemandeSansPublicKey() throws Exception {
        // With no passkey created in this test, reading fails with NotAllowedError and the Secur
        // message. A creation request without publicKey fails with DataError.
        String lecture = appeler("lu_2", "lirePasskey", "{\"publicKey\":{\"challenge\":\"bGlyZQ\"}}");
        assertTrue(lecture, lecture.contains("retour(\"lu_2\",false,"));
        assertEquals("NotAllowedError", charge(lecture).getString("nom"));
        assertEquals("Aucune empreinte Secur sur ce téléphone.", charge(lecture).getString("erreur"));

        assertEquals("DataError", charge(appeler("cree2", "creerPasskey", "{}")).getString("nom"));
    }

    @Test
    public void gardesDuPont() throws Exception {
        // The id "abc" must get no answer at all, whereas ids such as "a1_b" and "jeton1" are
        // answered.
        assertNull(appeler("abc", "jeton", null));
        // An unknown action gives NotSupportedError, and data that does not parse as JSON gives
        // DataError.
        assertEquals("NotSupportedError", charge(appeler("a1_b", "effacer", null)).getString("nom"));
        assertEquals("DataError", charge(appeler("a1_c", "jeton", "{")).getString("nom"));

        // Once the WebView is on another host, a call must get no answer: the last evaluated
        // script is still the one that answered "a1_c".
        activite.web.loadUrl("https://ailleurs.example/");
        pont.appeler("a1_d", "effacer", null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(activite.web).getLastEvaluatedJavascript().contains("\"a1_c\""));
    }
}
