/*
 * The app's main screen: shows the Secur site in a WebView whose JavaScript reaches the app
 * through one Pont, registered as SecurAppli. A notification tap sends the address of its request
 * page in the "adresse" extra, opened only when adresseSecur accepts it, at creation as in
 * onNewIntent. The notification prompt's closing answers the bridge, and each resume shows a known
 * update through MiseAJour.
 */
package fr.dorritec.secur;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Écran principal : le site Secur dans une webview, avec le pont vers l'appli.
 */
public class SecurActivity extends Activity {

    static final String HOTE = "secur.example";
    static final String ACCUEIL = "https://" + HOTE + "/";
    /** Nom sous lequel la page appelle le pont. */
    static final String PONT = "SecurAppli";
    private static final int DEMANDE_NOTIFICATIONS = 1;

    WebView web;
    private Pont pont;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        web = new WebView(this);
        web.setBackgroundColor(getColor(R.color.fond));
        WebSettings reglages = web.getSettings();
        reglages.setJavaScriptEnabled(true);
        reglages.setDomStorageEnabled(true);
        // Les liens restent dans la webview.
        web.setWebViewClient(new WebViewClient());
        pont = new Pont(this);
        web.addJavascriptInterface(pont, PONT);
        setContentView(web);
        ouvrir(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        ouvrir(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MiseAJour.verifier(this);
    }

    /** Ouvre l'adresse d'une notification si c'est une page Secur, sinon l'accueil. */
    private void ouvrir(Intent intent) {
        String adresse = intent.getStringExtra("adresse");
        web.loadUrl(adresse != null && adresseSecur(Uri.parse(adresse)) ? adresse : ACCUEIL);
    }

    /** Vrai seulement pour une page Secur : https, sur l'hôte Secur, sans port ni identifiants. */
    static boolean adresseSecur(Uri adresse) {
        return "https".equals(adresse.getScheme())
                && HOTE.equalsIgnoreCase(adresse.getHost())
                && adresse.getPort() == -1
                && adresse.getUserInfo() == null;
    }

    /** Demande l'autorisation des notifications ; la boîte fermée, le pont répond à la page. */
    void demanderNotifications() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, DEMANDE_NOTIFICATIONS);
        } else {
            // Pas de boîte avant Android 13 : on répond tout de suite.
            pont.reponseAutorisation();
        }
    }

    @Override
    public void onRequestPermissionsResult(int demande, String[] permissions, int[] resultats) {
        if (demande == DEMANDE_NOTIFICATIONS) {
            pont.reponseAutorisation();
        }
    }
}
