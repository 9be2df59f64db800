package fr.dorritec.secur;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.function.BooleanSupplier;

/** Test helpers: the page's answers, waits on the app's worker threads, the update folder. */
final class Essais {
    private Essais() {}

    /** Runs the main thread's pending work until the condition holds, 15 s at most. */
    static void attendre(BooleanSupplier condition) throws InterruptedException {
        long fin = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > fin) fail("délai dépassé");
            Thread.sleep(20);
        }
    }

    /** The charge of a window.__securAppli.retour(id, ok, charge) call, parsed. */
    static JSONObject charge(String retour) throws Exception {
        String debut = retour.substring(retour.indexOf(',', retour.indexOf("retour(")) + 1);
        String litteral = debut.substring(debut.indexOf(',') + 1, debut.length() - 1);
        return new JSONObject(new JSONArray("[" + litteral + "]").getString(0));
    }

    /** A folder holding the newer build (versionCode 2) and the versions.json that lists it. */
    static Path dossierMaj() throws Exception {
        Path dossier = Files.createTempDirectory("maj");
        byte[] apk = Files.readAllBytes(Paths.get("target/stubs/secur-2.apk"));
        Files.write(dossier.resolve("secur-2.apk"), apk);
        StringBuilder sha256 = new StringBuilder();
        for (byte octet : MessageDigest.getInstance("SHA-256").digest(apk)) sha256.append(String.format("%02x", octet));
        JSONObject fiche = new JSONObject().put("versionCode", 2).put("versionName", "2.0")
                .put("url", "https://maj.example:8449/apk/secur-2.apk")
                .put("sha256", sha256).put("taille", apk.length);
        Files.write(dossier.resolve("versions.json"), new JSONObject().put("applis",
                new JSONObject().put("fr.dorritec.secur", fiche)).toString().getBytes(StandardCharsets.UTF_8));
        return dossier;
    }

    static JSONObject fiche(Path dossier) throws Exception {
        String json = new String(Files.readAllBytes(dossier.resolve("versions.json")), StandardCharsets.UTF_8);
        return new JSONObject(json).getJSONObject("applis").getJSONObject("fr.dorritec.secur");
    }
}
