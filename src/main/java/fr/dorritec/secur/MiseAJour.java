/*
 * Looks up a newer build of this app in a JSON manifest on a fixed update server and offers it in
 * a dialog. verifier first shows any cached manifest entry. If none applies and the last fetch is
 * older than INTERVALLE_MS, relire fetches on a background thread, stores the entry in private
 * SharedPreferences, and calls proposer again on the UI thread. Entries pass ficheValable both
 * when fetched and when read back from the cache. Any answer or cancel sets a snooze deadline, and
 * installation is handed to MiseAJourActivity along with the entry JSON.
 */
package fr.dorritec.secur;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Recherche et proposition des mises à jour publiées dans <code>versions.json</code>.
 */
final class MiseAJour {
    private MiseAJour() {}

    /**
     * The manifest URL is built from HOTE and PORT; adresseSure requires APK downloads to use the
     * same host and port.
     */
    static final String HOTE = "maj.example";
    static final int PORT = 8449;
    static final String VERSIONS = "https://" + HOTE + ":" + PORT + "/apk/versions.json";

    /** Plus grand fichier APK accepté. */
    static final long TAILLE_MAX = 200L * 1024 * 1024;
    /** Délai minimal entre deux relectures de versions.json. */
    static final long INTERVALLE_MS = 4L * 60 * 60 * 1000;

    /** Propose la mise à jour connue, sinon relit la fiche si besoin puis la propose. */
    static void verifier(Activity activity) {
        // proposer also returns true while a dialog is already showing, so no fetch starts then.
        if (proposer(activity, null, null)) return;
        // Example: last fetch at 09:00 and now 12:00, so 3 h is below the 4 h interval and nothing
        // is fetched.
        if (!aRelire(activity)) return;
        // The callback switches to the UI thread because proposer builds an AlertDialog, and
        // relire calls it from its worker thread.
        relire(activity.getApplicationContext(),
                () -> activity.runOnUiThread(() -> proposer(activity, null, null)));
    }

    /** Relit la fiche en arrière-plan, la stocke puis appelle {@code sur} si une fiche valable existe. */
    static void relire(Context contexte, Runnable sur) {
        // When a fetch is already running, this call returns at once and its sur is never run.
        if (lectureEnCours) return;   // une relecture est déjà en cours
        lectureEnCours = true;
        new Thread(() -> {
            try {
                JSONObject fiche = lireFiche(contexte);
                // The timestamp is saved even when no valid entry came back, so a 404 also waits a
                // full interval. An exception skips this, leaving derniere unchanged so the next
                // verifier tries again.
                SharedPreferences.Editor modif = prefs(contexte).edit()
                        .putLong("derniere", System.currentTimeMillis());
                // Removing the key drops an old cached offer once the server no longer lists a
                // valid one.
                if (fiche != null) modif.putString("fiche", fiche.toString());
                else modif.remove("fiche");
                modif.apply();
                // sur runs on the worker thread, so callers must switch threads themselves.
                if (fiche != null && sur != null) sur.run();
            } catch (Exception ignore) {
                // échec ignoré : on retentera la prochaine fois
            } finally {
                // Resetting in finally keeps a failed fetch from blocking all later ones.
                lectureEnCours = false;
            }
        }, "mise-a-jour").start();
    }

    /** versionCode installé, ou Long.MAX_VALUE si on ne sait pas le lire (pas de mise à jour proposée). */
    static long versionInstallee(Context contexte) {
        try {
            PackageInfo info = contexte.getPackageManager().getPackageInfo(contexte.getPackageName(), 0);
            // getLongVersionCode needs API 28; older devices give the int versionCode, widened to
            // long.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? info.getLongVersionCode() : info.versionCode;
        } catch (PackageManager.NameNotFoundException exception) {
            // Long.MAX_VALUE makes every entry fail the versionCode comparison, so nothing is
            // offered.
            return Long.MAX_VALUE;
        }
    }

    private static final String PREFS = "mise_a_jour";
    private static boolean boiteOuverte;
    /**
     * volatile because the worker thread clears it while UI-side callers read it.
     */
    private static volatile boolean lectureEnCours;

    /** Vrai si la dernière relecture est trop ancienne ou datée dans le futur. */
    static boolean aRelire(Context contexte) {
        long derniere = prefs(contexte).getLong("derniere", 0);
        long maintenant = System.currentTimeMillis();
        // The default of 0 makes the first call fetch. A stored time in the future, for example
        // after the clock was set back, also forces a fetch.
        return maintenant - derniere > INTERVALLE_MS || maintenant < derniere;
    }

    /**
     * Affiche la boîte si une mise à jour est connue et que l'on n'a pas reporté dessus.
     *
     * @param surPlusTard  appelé quand l'utilisateur reporte ou ferme la boîte sans choisir.
     * @param surInstaller appelé après le lancement de l'installation.
     */
    static boolean proposer(Activity activity, Runnable surPlusTard, Runnable surInstaller) {
        // Showing a dialog on a finishing or destroyed activity fails, so false is returned
        // instead.
        if (activity.isFinishing() || activity.isDestroyed()) return false;
        if (boiteOuverte) return true;          // une boîte est déjà à l'écran : ne pas l'empiler
        JSONObject fiche = ficheConnue(activity);
        if (fiche == null) return false;
        // plus_tard is an absolute deadline in milliseconds; the default of 0 never blocks.
        if (System.currentTimeMillis() < prefs(activity).getLong("plus_tard", 0)) return false;
        // Without versionName, the title shows versionCode as text, or 0 if that is missing too.
        String version = fiche.optString("versionName", String.valueOf(fiche.optLong("versionCode")));
        String notes = fiche.optString("notes", "").trim();
        // Set before show so a call made while the dialog is open returns early; the dismiss
        // listener clears it however the dialog closes.
        boiteOuverte = true;
        new AlertDialog.Builder(activity)
                .setTitle("Mise à jour disponible (" + version + ")")
                .setMessage((notes.isEmpty() ? "" : notes + "\n\n")
                        + "Votre connexion et vos réglages sont conservés. Android vous demandera"
                        + " de confirmer l'installation.")
                .setPositiveButton("Installer", (fermeture, choix) -> {
                    // Installing also snoozes, so coming back to the app during installation does
                    // not prompt again.
                    reporter(activity);
                    activity.startActivity(new Intent(activity, MiseAJourActivity.class)
                            .putExtra("fiche", fiche.toString()));
                    if (surInstaller != null) surInstaller.run();
                })
                .setNegativeButton("Plus tard", (fermeture, choix) -> {
                    reporter(activity);
                    if (surPlusTard != null) surPlusTard.run();
                })
                .setOnCancelListener(fermeture -> {
                    // Back or an outside tap counts as Plus tard.
                    reporter(activity);
                    if (surPlusTard != null) surPlusTard.run();
                })
                .setOnDismissListener(fermeture -> boiteOuverte = false)
                .show();
        return true;
    }

    /** Lit {@code versions.json} et renvoie la fiche de l'appli si elle est valable, sinon null. Bloquant. */
    static JSONObject lireFiche(Context contexte) throws Exception {
        HttpURLConnection cx = (HttpURLConnection) new URL(VERSIONS).openConnection();
        // With redirects off, a 3xx answer falls into the non-200 branch and throws.
        cx.setInstanceFollowRedirects(false);
        cx.setUseCaches(false);
        cx.setConnectTimeout(8000);
        cx.setReadTimeout(15000);
        try {
            int code = cx.getResponseCode();
            // A 404 is not an error here: relire stores the absence and timestamps it.
            if (code == 404) return null;       // aucune version publiée
            if (code != 200) throw new Exception("réponse " + code);
            String texte;
            try (InputStream in = cx.getInputStream()) {
                // The manifest is limited to 256 KiB; a larger body throws from lireTout.
                texte = new String(lireTout(in, 256 * 1024), StandardCharsets.UTF_8);
            }
            // Expected shape: an applis object keyed by package name. A missing level gives null,
            // which ficheValable rejects.
            JSONObject appli = new JSONObject(texte).optJSONObject("applis");
            JSONObject fiche = appli != null ? appli.optJSONObject(contexte.getPackageName()) : null;
            return ficheValable(contexte, fiche) ? fiche : null;
        } finally {
            // disconnect runs for the 404, error and success paths alike.
            cx.disconnect();
        }
    }

    /** Renvoie la fiche stockée si elle reste valable, sinon efface le cache. */
    static JSONObject ficheConnue(Context contexte) {
        // Cached entries are checked again on every read because the installed version may have
        // grown since, for example after the update was installed.
        String stockee = prefs(contexte).getString("fiche", null);
        if (stockee == null) return null;
        try {
            JSONObject fiche = new JSONObject(stockee);
            if (ficheValable(contexte, fiche)) return fiche;
        } catch (Exception invalide) {
            // fiche corrompue : on la jette plus bas
        }
        // Reached for both unparseable JSON and entries that are no longer valid.
        prefs(contexte).edit().remove("fiche").apply();
        return null;
    }

    /** Une fiche n'est valable que si elle est plus récente que la version installée, avec une adresse sûre et un sha256. */
    static boolean ficheValable(Context contexte, JSONObject fiche) {
        if (fiche == null) return false;
        // A missing versionCode defaults to 0, which is never greater than an installed version.
        long versionCode = fiche.optLong("versionCode", 0);
        String sha256 = fiche.optString("sha256", "");
        return versionCode > versionInstallee(contexte)
                && adresseSure(fiche.optString("url", ""))
                && sha256.matches("[0-9a-fA-F]{64}");
    }

    /** Le téléchargement n'accepte que le serveur de mise à jour, en https, sur un fichier .apk, sans détour. */
    static boolean adresseSure(String url) {
        Uri adresse = Uri.parse(url);
        String chemin = adresse.getPath();
        // An empty or malformed url has a null scheme or host and fails the first checks.
        return "https".equals(adresse.getScheme())
                && HOTE.equalsIgnoreCase(adresse.getHost())
                && adresse.getPort() == PORT
                && adresse.getQuery() == null
                && adresse.getUserInfo() == null
                && chemin != null
                && chemin.startsWith("/apk/")
                && chemin.endsWith(".apk")
                && !chemin.contains("..");
    }

    /**
     * Reads 16 KiB blocks and throws once the total exceeds limite. Example: with limite 262144, a
     * body of exactly 262144 bytes is accepted and one more byte throws.
     */
    static byte[] lireTout(InputStream entree, int limite) throws Exception {
        ByteArrayOutputStream tampon = new ByteArrayOutputStream();
        byte[] bloc = new byte[16384];
        int lu;
        while ((lu = entree.read(bloc)) > 0) {
            tampon.write(bloc, 0, lu);
            if (tampon.size() > limite) throw new Exception("fichier trop gros");
        }
        return tampon.toByteArray();
    }

    static void reporter(Context contexte) {
        // Snoozes until now plus INTERVALLE_MS; proposer compares the current time against this
        // deadline.
        prefs(contexte).edit().putLong("plus_tard", System.currentTimeMillis() + INTERVALLE_MS).apply();
    }

    private static SharedPreferences prefs(Context contexte) {
        // One private file holds derniere, fiche and plus_tard for all methods here.
        return contexte.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

}
