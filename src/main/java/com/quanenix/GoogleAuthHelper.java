/*
 * Signs in with a Google ID token through the Credential Manager and reports the outcome to JS.
 * startGoogleOneTap builds a request that allows any Google account on the device, and the
 * callback runs on the main thread. onCredential or sendError then sends one JSON result under
 * "googleLogin", carrying the caller's requestId so JS can match it to its call. A success carries
 * idToken, id and displayName, and a failure carries errorType and errorMessage.
 */
package com.quanenix;

import android.app.Activity;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialException;

import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import org.json.JSONObject;

/**
 * Google sign-in through the Credential Manager. Each call answers JS once with "googleLogin".
 */
public class GoogleAuthHelper {

    private static final String TAG = "GoogleAuthHelper";

    public static void startGoogleOneTap(Activity activity, String requestId) {
        // Passing false offers every Google account on the device, not only accounts that used
        // this app before. The server client id from resources is the audience the returned ID
        // token is issued for.
        GetGoogleIdOption option = new GetGoogleIdOption.Builder()
                .setFilterByAuthorizedAccounts(false)
                .setServerClientId(activity.getString(R.string.google_server_client_id))
                .build();
        GetCredentialRequest request = new GetCredentialRequest.Builder()
                .addCredentialOption(option)
                .build();
        // With a null cancellation signal the request cannot be cancelled from here, and the main
        // executor makes both callbacks run on the UI thread.
        CredentialManager.create(activity).getCredentialAsync(activity, request, null,
                ContextCompat.getMainExecutor(activity),
                new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                    @Override
                    public void onResult(GetCredentialResponse response) {
                        onCredential(requestId, response.getCredential());
                    }

                    @Override
                    public void onError(GetCredentialException e) {
                        // The exception's type string, such as the no-credential type that
                        // GoogleLoginTest expects, is what JS receives as errorType.
                        Log.w(TAG, "google login failed: " + e.getType(), e);
                        sendError(requestId, e.getType(), e.getMessage());
                    }
                });
    }

    private static void onCredential(String requestId, Credential credential) {
        // A Google ID token arrives as a CustomCredential of this type. Any other credential is
        // reported as an error under its own type.
        if (!(credential instanceof CustomCredential)
                || !GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(credential.getType())) {
            sendError(requestId, credential.getType(), "unexpected credential type");
            return;
        }
        try {
            // createFrom parses the credential's bundle and throws if the bundle is malformed.
            // That failure, or a JSON failure, becomes an error named by the exception's simple
            // class name.
            GoogleIdTokenCredential google = GoogleIdTokenCredential.createFrom(credential.getData());
            JSONObject result = new JSONObject();
            result.put("requestId", requestId);
            result.put("idToken", google.getIdToken());
            result.put("id", google.getId());
            result.put("displayName", google.getDisplayName());
            NativeHelper.callbackToJSString("googleLogin", result.toString());
        } catch (Exception e) {
            sendError(requestId, e.getClass().getSimpleName(), e.getMessage());
        }
    }

    private static void sendError(String requestId, String type, String message) {
        try {
            JSONObject result = new JSONObject();
            result.put("requestId", requestId);
            result.put("errorType", type);
            // JSONObject.put drops a key whose value is null, so a null message is sent as "" to
            // keep errorMessage present for JS.
            result.put("errorMessage", message == null ? "" : message);
            NativeHelper.callbackToJSString("googleLogin", result.toString());
        } catch (Exception e) {
            // If even the error result cannot be built, JS gets no answer for this requestId and
            // only the log records the failure.
            Log.e(TAG, "google login callback error", e);
        }
    }
}
