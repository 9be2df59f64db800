/*
 * Stand-in for the app's two servers, over HTTPS on this machine: the update server (port 8449)
 * serves under /apk/ the files of a folder, and the Secur API (port 443) takes the quick refusals
 * of the pending requests given at its start. Its key is the keystore that javax.net.ssl.trustStore
 * names, the one that the app trusts.
 * Start: Serveurs <folder> [connexion|demande-pc:<code>:<refusal token> ...]
 */
package fr.dorritec.secur.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Serveurs implements AutoCloseable {

    /** Refusal token of each pending request, by its API path: "connexions/123456". */
    private final Map<String, String> attente = new ConcurrentHashMap<>();
    private final Set<String> refusees = ConcurrentHashMap.newKeySet();
    private final HttpsServer maj;
    private final HttpsServer api;

    public Serveurs(Path dossier, String... demandes) throws Exception {
        for (String demande : demandes) {
            String[] champs = demande.split(":");
            attente.put(chemin(champs[0], champs[1]), champs[2]);
        }
        char[] secret = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore cles = KeyStore.getInstance("PKCS12");
        try (InputStream entree = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            cles.load(entree, secret);
        }
        KeyManagerFactory gestion = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        gestion.init(cles, secret);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(gestion.getKeyManagers(), null, null);
        maj = HttpsServer.create(new InetSocketAddress(8449), 0);
        maj.setHttpsConfigurator(new HttpsConfigurator(tls));
        maj.createContext("/apk/", echange -> fichier(echange, dossier));
        api = HttpsServer.create(new InetSocketAddress(443), 0);
        api.setHttpsConfigurator(new HttpsConfigurator(tls));
        api.createContext("/api/", this::refus);
        maj.start();
        api.start();
    }

    /** True once the request of that form ("connexion" or "demande-pc") and code was refused. */
    public boolean refusee(String forme, String code) {
        return refusees.contains(chemin(forme, code));
    }

    private static String chemin(String forme, String code) {
        return ("connexion".equals(forme) ? "connexions/" : "demandes-pc/") + code;
    }

    private static void fichier(HttpExchange echange, Path dossier) throws IOException {
        String nom = echange.getRequestURI().getPath().substring("/apk/".length());
        Path fichier = dossier.resolve(nom);
        if (nom.isEmpty() || nom.contains("/") || nom.contains("..") || !Files.isRegularFile(fichier)) {
            repondre(echange, 404);
            return;
        }
        byte[] contenu = Files.readAllBytes(fichier);
        echange.sendResponseHeaders(200, contenu.length);
        echange.getResponseBody().write(contenu);
        echange.close();
    }

    /** POST /api/{connexions|demandes-pc}/{code}/refus-rapide with X-Secur: 1 and X-Secur-Refus. */
    private void refus(HttpExchange echange) throws IOException {
        echange.getRequestBody().readAllBytes();
        String[] morceaux = echange.getRequestURI().getPath().split("/");
        String demande = morceaux.length == 5 && "refus-rapide".equals(morceaux[4])
                ? morceaux[2] + "/" + morceaux[3] : "";
        String jeton = attente.get(demande);
        if (!"POST".equals(echange.getRequestMethod())) {
            repondre(echange, 405);
        } else if (jeton == null) {
            repondre(echange, 404);
        } else if (!"1".equals(echange.getRequestHeaders().getFirst("X-Secur"))
                || !jeton.equals(echange.getRequestHeaders().getFirst("X-Secur-Refus"))) {
            repondre(echange, 403);
        } else if (!refusees.add(demande)) {
            repondre(echange, 409);
        } else {
            repondre(echange, 200);
        }
    }

    private static void repondre(HttpExchange echange, int statut) throws IOException {
        echange.sendResponseHeaders(statut, -1);
        echange.close();
    }

    @Override
    public void close() {
        maj.stop(0);
        api.stop(0);
    }

    public static void main(String[] args) throws Exception {
        new Serveurs(Paths.get(args[0]), Arrays.copyOfRange(args, 1, args.length));
        System.out.println("maj.example:8449 serves " + args[0] + "; secur.nordavel.example:443 holds "
                + (args.length - 1) + " pending request(s)");
    }
}
