/*
 * Downloads the APK described by a JSON release sheet passed as an extra, checks it, and hands it
 * to PackageInstaller, all in one activity that also receives the installer's verdict. onCreate
 * builds the interface in code, then either handles an installer result (when the intent action
 * matches actionInstallation) or parses the sheet and calls commencer. commencer makes sure the
 * app may request package installs, pausing through attendAutorisation until onResume; telecharger
 * then runs download, checks and session commit on a background thread, posting screen updates
 * with runOnUiThread. The verdict comes back through onNewIntent or a fresh onCreate into
 * resultat, while enCours keeps a second download from starting.
 */
package fr.dorritec.secur;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

import org.json.JSONObject;

/**
 * Assistant de téléchargement et d'installation d'une mise à jour.
 *
 * L'activité télécharge le fichier annoncé par la fiche de version, vérifie son
 * empreinte SHA-256, sa taille et son paquet, puis le donne à l'installeur
 * d'Android. Android ne remplace l'application que si le fichier est signé avec
 * la même clé que l'application installée.
 */
public class MiseAJourActivity extends Activity {

    /**
     * Key of the intent extra that carries the release sheet as a JSON string; onCreate parses it
     * with new JSONObject.
     */
    static final String EXTRA_FICHE = "fiche";

    /**
     * Release sheet, read for "url", "sha256", the optional "taille" and "versionName"; it stays
     * null when the activity was started by the installer's result intent.
     */
    private JSONObject fiche;
    private TextView texte;
    private ProgressBar barre;
    private Button bouton;
    /**
     * Set when the settings screen is opened, so that onResume knows to rerun commencer once the
     * user comes back.
     */
    private boolean attendAutorisation = false;
    /**
     * True from the start of telecharger until echec or a success result; it is only read and
     * written on the UI thread, which lets the check in telecharger stop a second concurrent
     * download.
     */
    private boolean enCours = false;

    /**
     * For a package "a.b" this gives "a.b.INSTALLATION"; the same string is set on the
     * PendingIntent in installer and compared in onCreate and onNewIntent, so both sides must stay
     * identical.
     */
    private String actionInstallation() {
        return getPackageName() + ".INSTALLATION";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Mise à jour de " + getApplicationInfo().loadLabel(getPackageManager()));
        setFinishOnTouchOutside(false);
        // 20 dp converted to pixels: at a density of 2.0 the side and bottom padding is 40 px and
        // the top padding 20 px.
        int marge = (int) (20 * getResources().getDisplayMetrics().density);
        LinearLayout racine = new LinearLayout(this);
        racine.setOrientation(LinearLayout.VERTICAL);
        racine.setPadding(marge, marge / 2, marge, marge);
        texte = new TextView(this);
        texte.setTextSize(16);
        barre = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        barre.setMax(100);
        barre.setVisibility(View.GONE);
        bouton = new Button(this);
        bouton.setAllCaps(false);
        bouton.setVisibility(View.GONE);
        // Text and bar span the width, the button wraps its label.
        racine.addView(texte, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        racine.addView(barre, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        racine.addView(bouton, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(racine);

        // The views must already exist before this branch, because resultat writes to barre, texte
        // and bouton.
        if (actionInstallation().equals(getIntent().getAction())) {
            // Retour de l'installeur.
            resultat(getIntent());
            return;
        }
        // A missing extra or malformed JSON makes the constructor throw; fiche is then passed as
        // null to MiseAJour.ficheValable.
        try {
            fiche = new JSONObject(getIntent().getStringExtra(EXTRA_FICHE));
        } catch (Exception e) {
            fiche = null;
        }
        // A sheet that fails the check closes the activity without showing any message.
        if (!MiseAJour.ficheValable(this, fiche)) {
            finish();
            return;
        }
        commencer();
    }

    /**
     * Gate before the download: without the install-unknown-apps permission the user is first sent
     * to its settings screen; with it, telecharger runs at once.
     */
    void commencer() {
        PackageManager pm = getPackageManager();
        if (!pm.canRequestPackageInstalls()) {
            String nom = String.valueOf(getApplicationInfo().loadLabel(pm));
            afficher("Pour installer ses mises à jour, « " + nom + " » a besoin de l'autorisation "
                    + "d'Android « Installer des applications inconnues ».\n\n"
                    + "C'est demandé une seule fois : sur l'écran suivant, activez « Autoriser cette "
                    + "source », puis revenez avec la flèche Retour.");
            // The click only sets the flag and opens settings; the retry happens in onResume,
            // since that screen returns no result.
            boutonAction("Continuer", () -> {
                attendAutorisation = true;
                try {
                    startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:" + getPackageName())));
                } catch (ActivityNotFoundException e) {
                    // Reached when no activity handles the settings intent: manual instructions
                    // plus a button that reruns the whole check.
                    afficher("Ouvrez Paramètres › Applications › « " + nom + " » › "
                            + "Installer des applications inconnues, activez l'autorisation, puis "
                            + "revenez ici.");
                    boutonAction("Réessayer", this::commencer);
                }
            });
            return;
        }
        telecharger();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clearing the flag before calling commencer keeps a later resume from repeating the
        // check.
        if (attendAutorisation) {
            // L'écran Paramètres ne renvoie pas de résultat : on reprend au retour.
            attendAutorisation = false;
            commencer();
        }
    }

    /**
     * Starts the download-and-install sequence once; a call while enCours is true returns without
     * doing anything.
     */
    void telecharger() {
        if (enCours) {
            return;
        }
        enCours = true;
        afficher("Téléchargement de la version " + fiche.optString("versionName") + "…");
        bouton.setVisibility(View.GONE);
        barre.setVisibility(View.VISIBLE);
        barre.setIndeterminate(true);
        // Network and file work run off the UI thread; an exception from either step becomes one
        // message shown on the UI thread.
        new Thread(() -> {
            // The path is fixed, so each attempt first removes any file left by an earlier one.
            File apk = new File(new File(getCacheDir(), "maj"), "nouvelle.apk");
            try {
                apk.getParentFile().mkdirs();
                apk.delete();
                telechargerVerifier(apk);
                installer(apk);
            } catch (Exception e) {
                runOnUiThread(() -> echec("Mise à jour impossible : " + e.getMessage()
                        + "\n\nRien n'a été changé. Elle vous sera reproposée "
                        + "dans quelques heures."));
            } finally {
                // Le fichier ne doit pas traîner, qu'il ait servi ou non.
                apk.delete();
            }
        }, "telechargement-maj").start();
    }

    /**
     * Streams the download to the file while hashing it, then checks hash, optional size, package
     * name and version code; each failed check throws with a message meant for the user.
     */
    private void telechargerVerifier(File apk) throws Exception {
        String adresse = fiche.getString("url");
        if (!MiseAJour.adresseSure(adresse)) {
            throw new Exception("adresse de téléchargement refusée");
        }
        HttpURLConnection c = (HttpURLConnection) new URL(adresse).openConnection();
        // Redirects are not followed, so a 3xx reply fails the 200 check below instead of fetching
        // from another address.
        c.setInstanceFollowRedirects(false);
        c.setUseCaches(false);
        // 10 s to connect and 60 s per read without data; a stalled server raises a timeout that
        // ends in the catch of telecharger.
        c.setConnectTimeout(10000);
        c.setReadTimeout(60000);
        MessageDigest empreinte = MessageDigest.getInstance("SHA-256");
        long total;
        try {
            if (c.getResponseCode() != 200) {
                throw new Exception("le Serveur a répondu " + c.getResponseCode());
            }
            // Les redirections ne sont pas suivies : l'adresse finale doit rester sûre.
            if (!MiseAJour.adresseSure(c.getURL().toString())) {
                throw new Exception("adresse de téléchargement refusée");
            }
            // The announced length only allows an early rejection; the running total below
            // enforces the same MiseAJour.TAILLE_MAX limit when the header is absent or wrong.
            long attendu = c.getContentLengthLong(); // -1 si inconnu
            // 200 Mo au plus.
            if (attendu > MiseAJour.TAILLE_MAX) {
                throw new Exception("fichier trop gros");
            }
            try (InputStream entree = c.getInputStream();
                 FileOutputStream fichier = new FileOutputStream(apk)) {
                // Each 64 KiB chunk feeds the digest and the file in the same order, so the hash
                // covers exactly the bytes written.
                byte[] tampon = new byte[65536];
                total = 0;
                int derniere = -1;
                int lu;
                while ((lu = entree.read(tampon)) > 0) {
                    total += lu;
                    if (total > MiseAJour.TAILLE_MAX) {
                        throw new Exception("fichier trop gros");
                    }
                    empreinte.update(tampon, 0, lu);
                    fichier.write(tampon, 0, lu);
                    // For example 3 000 000 of 12 000 000 bytes gives 25; with an unknown length
                    // it stays -1 and the bar turns indeterminate. Only changes are posted, so the
                    // UI gets at most about one update per percent.
                    int pourcent = attendu > 0 ? (int) (total * 100 / attendu) : -1;
                    if (pourcent != derniere) {
                        derniere = pourcent;
                        runOnUiThread(() -> {
                            barre.setIndeterminate(pourcent < 0);
                            if (pourcent >= 0) {
                                barre.setProgress(pourcent);
                            }
                        });
                    }
                }
                fichier.getFD().sync(); // Le fichier doit être posé pour de vrai.
            }
        } finally {
            // Runs even when a check above throws, releasing the connection.
            c.disconnect();
        }

        // Contrôle d'intégrité : le fichier reçu est celui annoncé.
        if (!hex(empreinte.digest()).equalsIgnoreCase(fiche.getString("sha256"))) {
            // hex produces lowercase digits and the comparison ignores case, so an uppercase
            // sha256 value in the sheet still matches.
            throw new Exception("le fichier reçu ne correspond pas à "
                    + "l'empreinte annoncée");
        }
        // An absent or zero "taille" skips this check; only a positive announced size must equal
        // the bytes received.
        long taille = fiche.optLong("taille", 0);
        if (taille > 0 && taille != total) {
            throw new Exception("taille inattendue");
        }

        // L'APK reçu doit être cette application, en version plus récente que
        // celle installée.
        PackageManager pm = getPackageManager();
        // Reads the manifest of the downloaded archive; null means it could not be parsed as a
        // package.
        PackageInfo recu = pm.getPackageArchiveInfo(apk.getPath(), 0);
        if (recu == null || !getPackageName().equals(recu.packageName)) {
            throw new Exception("ce fichier n'est pas une mise à jour de cette application");
        }
        // getLongVersionCode exists from API 28, older releases only have the int versionCode; the
        // new code must be strictly greater, so the same version is refused.
        long version = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? recu.getLongVersionCode()
                : recu.versionCode;
        if (version <= MiseAJour.versionInstallee(this)) {
            throw new Exception("cette version n'est pas plus récente");
        }
    }

    /**
     * Runs on the background thread: copies the checked file into a new installer session and
     * commits it, abandoning the session if anything throws before the commit.
     */
    private void installer(File apk) throws Exception {
        runOnUiThread(() -> {
            barre.setIndeterminate(true);
            afficher("Vérification réussie. Préparation de l'installation…");
        });
        PackageInstaller installeur = getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params =
                new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(getPackageName());
        // Gives the installer the total size of the single APK in advance.
        params.setSize(apk.length());
        int session = installeur.createSession(params);
        boolean commit = false;
        try (PackageInstaller.Session s = installeur.openSession(session)) {
            try (InputStream entree = new FileInputStream(apk);
                 OutputStream sortie = s.openWrite("maj.apk", 0, apk.length())) {
                byte[] tampon = new byte[65536];
                int lu;
                while ((lu = entree.read(tampon)) > 0) {
                    sortie.write(tampon, 0, lu);
                }
                // Flushes the session stream to disk before it is closed and the session
                // committed.
                s.fsync(sortie);
            }
            // Le résultat revient sur cette activité; le PendingIntent doit être
            // mutable pour qu'Android y joigne l'Intent de résultat.
            Intent resultat = new Intent(this, MiseAJourActivity.class)
                    .setAction(actionInstallation());
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every attempt;
            // FLAG_MUTABLE exists from API 31, where mutability must be stated explicitly.
            int drapeaux = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                drapeaux |= PendingIntent.FLAG_MUTABLE;
            }
            PendingIntent retour = PendingIntent.getActivity(this, 0, resultat, drapeaux);
            // commit returns at once and the outcome arrives later as an intent carrying
            // EXTRA_STATUS; commit is set only after this call, so a throwing commit still
            // abandons the session.
            s.commit(retour.getIntentSender());
            commit = true;
        } finally {
            if (!commit) {
                try {
                    installeur.abandonSession(session);
                } catch (Exception ignore) {
                }
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // Reached when the running activity receives the installer's intent; setIntent keeps
        // getIntent in step with the latest one.
        if (actionInstallation().equals(intent.getAction())) {
            resultat(intent);
        }
    }

    /**
     * Maps the installer status to a message and button; a missing status counts as STATUS_FAILURE
     * and falls to the default branch.
     */
    void resultat(Intent resultat) {
        int statut = resultat.getIntExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE);
        barre.setVisibility(View.GONE);
        switch (statut) {
            case PackageInstaller.STATUS_SUCCESS:
                enCours = false;
                afficher("Mise à jour installée. Vous pouvez rouvrir l'application.");
                boutonAction("Fermer", this::finish);
                break;
            // The installer needs the user's confirmation and supplies its own confirmation intent
            // in EXTRA_INTENT; once it is handled, another result arrives here.
            case PackageInstaller.STATUS_PENDING_USER_ACTION:
                Intent demande;
                // The typed getParcelableExtra exists from API 33; earlier releases need the
                // untyped call.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    demande = resultat.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
                } else {
                    demande = resultat.getParcelableExtra(Intent.EXTRA_INTENT);
                }
                if (demande == null) {
                    echec("Mise à jour non installée.");
                    return;
                }
                afficher("Touchez « Mettre à jour » (ou « Installer ») sur l'écran d'Android.\n"
                        + "L'application se fermera puis vous pourrez la rouvrir.");
                try {
                    startActivity(demande);
                } catch (ActivityNotFoundException | SecurityException e) {
                    echec("Mise à jour non installée : " + e.getMessage());
                }
                break;
            case PackageInstaller.STATUS_FAILURE_ABORTED:
                echec("Installation annulée. Elle vous sera reproposée dans quelques heures.");
                break;
            case PackageInstaller.STATUS_FAILURE_CONFLICT:
            case PackageInstaller.STATUS_FAILURE_INCOMPATIBLE:
                // Android a refusé de remplacer l'application installée.
                echec("Android a refusé de remplacer l'application (clé de signature différente ?)."
                        + " Rien n'a été changé.");
                break;
            case PackageInstaller.STATUS_FAILURE_STORAGE:
                echec("Pas assez de place sur le téléphone pour la mise à jour.");
                break;
            default:
                String message = resultat.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
                echec("Mise à jour non installée"
                        + (message != null ? " : " + message : ".") );
                break;
        }
    }

    /**
     * Common end state of every failure: enCours cleared, bar hidden, only a close button left.
     */
    private void echec(String message) {
        enCours = false;
        barre.setVisibility(View.GONE);
        afficher(message);
        boutonAction("Fermer", this::finish);
    }

    private void afficher(String message) {
        texte.setText(message);
    }

    /**
     * Replaces any previous listener, so the single button always runs the latest action.
     */
    private void boutonAction(String libelle, Runnable action) {
        bouton.setText(libelle);
        bouton.setOnClickListener(v -> action.run());
        bouton.setVisibility(View.VISIBLE);
    }

    /**
     * Two lowercase hex digits per byte, e.g. byte -1 gives "ff" and 10 gives "0a"; a SHA-256
     * digest yields 64 characters.
     */
    private static String hex(byte[] octets) {
        StringBuilder sb = new StringBuilder();
        for (byte octet : octets) {
            sb.append(String.format("%02x", octet));
        }
        return sb.toString();
    }
}
