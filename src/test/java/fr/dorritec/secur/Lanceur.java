package fr.dorritec.secur;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The app's start (README): SecurActivity under Robolectric, started as the launcher icon does,
 * then what its screen holds. Not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class Lanceur {

    @Test
    public void demarrer() throws Exception {
        Context contexte = RuntimeEnvironment.getApplication();
        Intent icone = contexte.getPackageManager().getLaunchIntentForPackage(contexte.getPackageName());
        SecurActivity activite = Robolectric.buildActivity(SecurActivity.class, icone).setup().get();
        System.out.println("Adresse : " + activite.web.getUrl());
        if (shadowOf(activite.web).getJavascriptInterface(SecurActivity.PONT) != null) {
            System.out.println("Pont : " + SecurActivity.PONT);
        }
        // The update check runs in the background: a few seconds for its offer.
        for (int essai = 0; essai < 50 && ShadowAlertDialog.getLatestAlertDialog() == null; essai++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        AlertDialog boite = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        if (boite != null) {
            System.out.println("Mise à jour proposée : " + shadowOf(boite).getTitle());
        }
    }
}
