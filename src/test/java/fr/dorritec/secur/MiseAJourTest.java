/*
 * Robolectric tests of the update flow. Serveurs serves a folder made by Essais.dossierMaj, and
 * SecurActivity's resume-time check must offer build 2.0. The offer dialog's two buttons either
 * postpone the offer or start MiseAJourActivity with the listing's entry. Other tests drive
 * MiseAJourActivity directly: with that entry, with a wrong SHA-256, or without the right to
 * request package installs. They read its views by position.
 */
package fr.dorritec.secur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.dorritec.secur.stubs.Serveurs;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Files;
import java.nio.file.Path;

@RunWith(RobolectricTestRunner.class)
public class MiseAJourTest {

    /** SecurActivity resumed, once its update check has offered the newer build. */
    private static SecurActivity ouvrirAvecOffre() throws Exception {
        // setup() runs the activity through onResume, where MiseAJour.verifier is called.
        // Essais.attendre then idles the main looper and polls, for 15 s at most, until an alert
        // dialog exists.
        SecurActivity activite = Robolectric.buildActivity(SecurActivity.class).setup().get();
        Essais.attendre(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // 2.0 is the versionName that Essais.dossierMaj writes into versions.json, so this title
        // shows the listing was fetched from the update server.
        assertEquals("Mise à jour disponible (2.0)", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        return activite;
    }

    /**
     * Clicks one of the offer dialog's buttons and waits until the dialog is no longer showing, so
     * the click's handling has run before the caller checks its effect.
     */
    private static void choisir(int bouton) throws Exception {
        AlertDialog boite = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        boite.getButton(bouton).performClick();
        Essais.attendre(() -> !boite.isShowing());
    }

    @Test
    public void verificationProposePuisReporte() throws Exception {
        Path dossier = Essais.dossierMaj();
        try (Serveurs serveurs = new Serveurs(dossier)) {
            SecurActivity activite = ouvrirAvecOffre();
            // After the negative button, MiseAJour.proposer called with null arguments must return
            // false: no new offer is made for the postponed build.
            choisir(DialogInterface.BUTTON_NEGATIVE);
            assertFalse(MiseAJour.proposer(activite, null, null));

            // With versions.json gone, Serveurs.fichier answers 404 because the file is no longer
            // a regular file. After relire, the test expects ficheConnue to become null.
            Files.delete(dossier.resolve("versions.json"));
            MiseAJour.relire(activite, null);
            Essais.attendre(() -> MiseAJour.ficheConnue(activite) == null);
        }
    }

    @Test
    public void installerOuvreLAssistant() throws Exception {
        try (Serveurs serveurs = new Serveurs(Essais.dossierMaj())) {
            SecurActivity activite = ouvrirAvecOffre();
            // After the positive button, the next activity started must be MiseAJourActivity. It
            // must carry the listing entry as JSON text in the "fiche" extra, here with
            // versionCode 2.
            choisir(DialogInterface.BUTTON_POSITIVE);
            Intent assistant = shadowOf(activite).getNextStartedActivity();
            assertEquals(MiseAJourActivity.class.getName(), assistant.getComponent().getClassName());
            assertEquals(2, new JSONObject(assistant.getStringExtra("fiche")).getLong("versionCode"));
        }
    }

    /**
     * Builds MiseAJourActivity through setup() with the entry as text under EXTRA_FICHE; the tests
     * then only observe what it does once created.
     */
    private static ActivityController<MiseAJourActivity> assistant(JSONObject fiche) {
        return Robolectric.buildActivity(MiseAJourActivity.class,
                new Intent().putExtra(MiseAJourActivity.EXTRA_FICHE, fiche.toString())).setup();
    }

    /** The assistant's views, built in code: its text, progress bar and button. */
    private static View vue(MiseAJourActivity activite, int index) {
        // The views have no ids, so they are found by index in the single LinearLayout under
        // android.R.id.content: 0 is the text and 2 is the button.
        ViewGroup contenu = activite.findViewById(android.R.id.content);
        return ((LinearLayout) contenu.getChildAt(0)).getChildAt(index);
    }

    private static String texte(MiseAJourActivity activite) {
        return ((TextView) vue(activite, 0)).getText().toString();
    }

    @Test
    public void installationVerifieeEtAcceptee() throws Exception {
        Path dossier = Essais.dossierMaj();
        try (Serveurs serveurs = new Serveurs(dossier)) {
            // Grants the right to request package installs, so the assistant does not stop to ask
            // for it, unlike in sansAutorisationDemandeDAbord.
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
            ActivityController<MiseAJourActivity> ecran = assistant(Essais.fiche(dossier));
            // The work runs while attendre polls. The test waits until an activity start is
            // recorded, then expects an intent whose action is fr.dorritec.secur.INSTALLATION.
            Essais.attendre(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
            Intent verdict = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals("fr.dorritec.secur.INSTALLATION", verdict.getAction());
            // The platform's installer fills in its verdict.
            ecran.newIntent(verdict.putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
            // Handing that intent back through onNewIntent with STATUS_SUCCESS must change the
            // assistant's text to the installed message.
            assertEquals("Mise à jour installée. Vous pouvez rouvrir l'application.", texte(ecran.get()));
        }
    }

    @Test
    public void empreinteFausseSansSession() throws Exception {
        Path dossier = Essais.dossierMaj();
        try (Serveurs serveurs = new Serveurs(dossier)) {
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
            // "ab" repeated 32 times is a well-formed 64-hex-digit SHA-256 that differs from the
            // real file's, so only the hash comparison can fail.
            MiseAJourActivity activite = assistant(Essais.fiche(dossier).put("sha256", "ab".repeat(32))).get();
            // The button becoming visible marks the end of the attempt. The text must name the
            // hash mismatch, and the installer must hold no session, so a mismatching file never
            // reaches PackageInstaller.
            Essais.attendre(() -> vue(activite, 2).getVisibility() == View.VISIBLE);
            assertTrue(texte(activite), texte(activite).contains("le fichier reçu ne correspond pas à l'empreinte annoncée"));
            assertTrue(activite.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
        }
    }

    @Test
    public void sansAutorisationDemandeDAbord() throws Exception {
        // Robolectric keeps this setting across tests.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(false);
        // No Serveurs is started here. Without the permission, the text must explain the need
        // first, with a visible "Continuer" button, and no activity start may be recorded yet.
        MiseAJourActivity activite = assistant(Essais.fiche(Essais.dossierMaj())).get();
        assertTrue(texte(activite), texte(activite).startsWith("Pour installer ses mises à jour, « Secur » a besoin"));
        Button bouton = (Button) vue(activite, 2);
        assertEquals(View.VISIBLE, bouton.getVisibility());
        assertEquals("Continuer", bouton.getText().toString());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
    }
}
