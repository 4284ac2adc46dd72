// Part of the stand-in for Google's credential provider: the manifest <service> whose meta-data
// names CredentialProviderPlayServicesImpl to androidx.credentials. It is never bound.
package androidx.credentials.playservices;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public final class CredentialProviderMetadataHolder extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
