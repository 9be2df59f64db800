/*
 * Tests of SecurActivity. The launcher intent must open the home page with the bridge registered.
 * A notification's tap intent must open its request page, while an extra pointing at a look-alike
 * host falls back to the home page. adresseSecur is checked on accepted and rejected forms.
 */
package fr.dorritec.secur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SecurActivityTest {

    @Test
    public void lanceurOuvreLAccueilAvecLePont() {
        Context contexte = RuntimeEnvironment.getApplication();
        Intent icone = contexte.getPackageManager().getLaunchIntentForPackage(contexte.getPackageName());
        // The launcher intent is resolved from the package's manifest, so this also checks that
        // SecurActivity is the launch activity.
        assertEquals(SecurActivity.class.getName(), icone.getComponent().getClassName());
        SecurActivity activite = Robolectric.buildActivity(SecurActivity.class, icone).setup().get();
        assertEquals("https://secur.example/", activite.web.getUrl());
        assertNotNull(shadowOf(activite.web).getJavascriptInterface("SecurAppli"));
    }

    @Test
    public void tapDeNotificationOuvreSaDemande() {
        // The tap intent comes from a notification that Notifications really posted, so the test
        // covers the address format the service writes.
        Notifications service = Robolectric.buildService(Notifications.class).create().get();
        Bundle push = new Bundle();
        push.putString("type", "connexion");
        push.putString("code", "123456");
        service.onMessageReceived(new RemoteMessage(push));
        Intent tap = shadowOf(service.getSystemService(NotificationManager.class)
                .getActiveNotifications()[0].getNotification().contentIntent).getSavedIntent();

        // A host that only begins with the Secur host fails adresseSecur's exact host comparison,
        // so ouvrir loads the home page instead.
        ActivityController<SecurActivity> ecran = Robolectric.buildActivity(SecurActivity.class,
                new Intent().putExtra("adresse", "https://secur.example.evil.test/?connexion=123456")).setup();
        assertEquals("https://secur.example/", ecran.get().web.getUrl());
        // newIntent goes through onNewIntent, which loads the tap's address in the same WebView.
        ecran.newIntent(tap);
        assertEquals("https://secur.example/?connexion=123456", ecran.get().web.getUrl());
    }

    @Test
    public void adresseSecurNAccepteQueLesPagesSecur() {
        // The uppercase host passes because the host is compared ignoring case. An http scheme, an
        // explicit port, user info, a look-alike host and a javascript: URI are each rejected.
        assertTrue(SecurActivity.adresseSecur(Uri.parse("https://SECUR.example/coffre?valider=123456")));
        assertFalse(SecurActivity.adresseSecur(Uri.parse("http://secur.example/")));
        assertFalse(SecurActivity.adresseSecur(Uri.parse("https://secur.example:8443/")));
        assertFalse(SecurActivity.adresseSecur(Uri.parse("https://moi@secur.example/")));
        assertFalse(SecurActivity.adresseSecur(Uri.parse("https://secur.example.evil.test/")));
        assertFalse(SecurActivity.adresseSecur(Uri.parse("javascript:alert(1)")));
    }
}
