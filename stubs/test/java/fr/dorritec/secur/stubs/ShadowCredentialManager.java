/*
 * Stand-in for the phone's passkey provider (no device here): a Robolectric shadow of the
 * platform's CredentialManager, to which androidx.credentials hands its requests. It keeps the
 * passkeys it creates, by relying party, and answers through the OutcomeReceiver on the given
 * Executor, as the platform does.
 */
package fr.dorritec.secur.stubs;

import android.content.Context;
import android.credentials.CreateCredentialException;
import android.credentials.CreateCredentialRequest;
import android.credentials.CreateCredentialResponse;
import android.credentials.Credential;
import android.credentials.CredentialManager;
import android.credentials.CredentialOption;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialRequest;
import android.credentials.GetCredentialResponse;
import android.os.CancellationSignal;
import android.os.OutcomeReceiver;
import android.util.Base64;

import androidx.credentials.CreatePublicKeyCredentialRequest;
import androidx.credentials.CreatePublicKeyCredentialResponse;
import androidx.credentials.GetPublicKeyCredentialOption;
import androidx.credentials.PublicKeyCredential;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

@Implements(value = CredentialManager.class, minSdk = 34)
public class ShadowCredentialManager {

    /** Passkeys kept, by relying-party id: the passkey's id and its user's id. */
    private static final Map<String, String[]> PASSKEYS = new HashMap<>();

    @Resetter
    public static void reset() {
        PASSKEYS.clear();
    }

    @Implementation
    protected void createCredential(Context context, CreateCredentialRequest request, CancellationSignal signal,
            Executor executor, OutcomeReceiver<CreateCredentialResponse, CreateCredentialException> callback) {
        // The CancellationSignal is never checked here, so a cancelled request still completes,
        // unlike the platform, which stops a request when its signal is cancelled.
        executor.execute(() -> {
            try {
                CreatePublicKeyCredentialRequest demande = (CreatePublicKeyCredentialRequest)
                        androidx.credentials.CreateCredentialRequest.createFrom(request.getType(),
                                request.getCredentialData(), request.getCandidateQueryData(),
                                request.isSystemProviderRequired(), request.getOrigin());
                JSONObject json = new JSONObject(demande.getRequestJson());
                String id = aleatoire();
                PASSKEYS.put(json.getJSONObject("rp").getString("id"),
                        new String[]{id, json.getJSONObject("user").getString("id")});
                JSONObject reponse = reponse(id, "webauthn.create", json.getString("challenge"));
                callback.onResult(new CreateCredentialResponse(
                        new CreatePublicKeyCredentialResponse(reponse.toString()).getData()));
            } catch (Exception e) {
                callback.onError(new CreateCredentialException(CreateCredentialException.TYPE_UNKNOWN, e.toString()));
            }
        });
    }

    @Implementation
    protected void getCredential(Context context, GetCredentialRequest request, CancellationSignal signal,
            Executor executor, OutcomeReceiver<GetCredentialResponse, GetCredentialException> callback) {
        executor.execute(() -> {
            try {
                // Only the first credential option is read, while the platform considers every
                // option the request carries.
                CredentialOption option = request.getCredentialOptions().get(0);
                GetPublicKeyCredentialOption demande = (GetPublicKeyCredentialOption)
                        androidx.credentials.CredentialOption.createFrom(option.getType(),
                                option.getCredentialRetrievalData(), option.getCandidateQueryData(),
                                option.isSystemProviderRequired(), option.getAllowedProviders());
                JSONObject json = new JSONObject(demande.getRequestJson());
                String[] passkey = PASSKEYS.get(json.getString("rpId"));
                if (passkey == null) {
                    callback.onError(new GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL,
                            "no passkey for " + json.getString("rpId")));
                    return;
                }
                JSONObject reponse = reponse(passkey[0], "webauthn.get", json.getString("challenge"));
                reponse.getJSONObject("response").put("userHandle", passkey[1]);
                callback.onResult(new GetCredentialResponse(new Credential(PublicKeyCredential.TYPE_PUBLIC_KEY_CREDENTIAL,
                        new PublicKeyCredential(reponse.toString()).getData())));
            } catch (Exception e) {
                callback.onError(new GetCredentialException(GetCredentialException.TYPE_UNKNOWN, e.toString()));
            }
        });
    }

    /** A WebAuthn response: its clientDataJSON is base64url-encoded JSON, as the protocol has it. */
    private static JSONObject reponse(String id, String type, String challenge) throws Exception {
        String clientData = new JSONObject().put("type", type).put("challenge", challenge).toString();
        // The response holds only the ids and clientDataJSON, with no authenticatorData, signature
        // or attestation object, all of which a real WebAuthn authenticator returns.
        return new JSONObject().put("id", id).put("rawId", id).put("type", "public-key")
                .put("response", new JSONObject().put("clientDataJSON", base64Url(clientData.getBytes(StandardCharsets.UTF_8))));
    }

    private static String aleatoire() {
        byte[] octets = new byte[16];
        new SecureRandom().nextBytes(octets);
        return base64Url(octets);
    }

    private static String base64Url(byte[] octets) {
        return Base64.encodeToString(octets, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
