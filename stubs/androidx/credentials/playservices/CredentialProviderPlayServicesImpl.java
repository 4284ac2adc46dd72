// Stand-in for Google's credential provider (Play services sign-in, a service that isn't rebuilt here).
// androidx.credentials finds it through the manifest's CREDENTIAL_PROVIDER_KEY entry, as it finds the
// real one before Android 14. It has no account and answers NoCredentialException until a test's own
// call to setAccount gives it one; then it answers a GoogleIdTokenCredential for that account.
package androidx.credentials.playservices;

import android.content.Context;
import android.os.CancellationSignal;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.CreateCredentialRequest;
import androidx.credentials.CreateCredentialResponse;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CredentialProvider;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialUnsupportedException;
import androidx.credentials.exceptions.CreateCredentialUnsupportedException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.CreateCredentialException;

import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.util.concurrent.Executor;

public final class CredentialProviderPlayServicesImpl implements CredentialProvider {

    private static volatile GoogleIdTokenCredential account;

    public CredentialProviderPlayServicesImpl(Context context) {
    }

    /** Gives the provider one signed-in account; null takes it away. */
    public static void setAccount(String id, String displayName, String idToken) {
        account = id == null ? null : new GoogleIdTokenCredential.Builder()
                .setId(id).setDisplayName(displayName).setIdToken(idToken).build();
    }

    @Override
    public boolean isAvailableOnDevice() {
        return true;
    }

    @Override
    public void onGetCredential(Context context, GetCredentialRequest request, CancellationSignal cancellationSignal,
            Executor executor, CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
        // Ignores the request and cancellationSignal, which the real provider uses; it answers
        // with the account set at call time.
        GoogleIdTokenCredential chosen = account;
        executor.execute(() -> {
            if (chosen == null) callback.onError(new NoCredentialException("No Google account on this device"));
            else callback.onResult(new GetCredentialResponse(chosen));
        });
    }

    @Override
    public void onCreateCredential(Context context, CreateCredentialRequest request, CancellationSignal cancellationSignal,
            Executor executor, CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException> callback) {
        // The real provider creates passwords and passkeys, but this one refuses every request.
        executor.execute(() -> callback.onError(new CreateCredentialUnsupportedException("Not supported")));
    }

    @Override
    public void onClearCredential(ClearCredentialStateRequest request, CancellationSignal cancellationSignal,
            Executor executor, CredentialManagerCallback<Void, ClearCredentialException> callback) {
        // The real provider signs out through Play services here, but this one always fails.
        executor.execute(() -> callback.onError(new ClearCredentialUnsupportedException("Not supported")));
    }
}
