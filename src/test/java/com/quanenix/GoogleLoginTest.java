/*
 * Tests NativeHelper.startGoogleLogin through GoogleAuthHelper. With an account set on the
 * credential provider, the googleLogin result must carry the request id, token, id and display
 * name. With no account, it must carry the no-credential error type. The account is set through a
 * static method on CredentialProviderPlayServicesImpl, so tearDown clears it before the next test.
 */
package com.quanenix;

import static org.junit.Assert.assertEquals;

import androidx.credentials.exceptions.NoCredentialException;
import androidx.credentials.playservices.CredentialProviderPlayServicesImpl;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowServiceManager;

@RunWith(RobolectricTestRunner.class)
public class GoogleLoginTest {

    @Before
    public void setUp() {
        // As on a device before Android 14: no framework credential service, the app's provider answers.
        ShadowServiceManager.setServiceAvailability("credential", false);
        // The activity is set up before the scripts are cleared, so that NativeHelper has an
        // activity to start the sign-in from and no setup script is left over.
        Robolectric.buildActivity(AppActivity.class).setup();
        Js.clear();
    }

    @After
    public void tearDown() {
        CredentialProviderPlayServicesImpl.setAccount(null, null, null);
    }

    @Test
    public void signedInAccountGivesItsToken() throws Exception {
        CredentialProviderPlayServicesImpl.setAccount("player@example.com", "Player One", "id-token-1");
        // The request id must come back unchanged, because JS uses it to match each result to its
        // call.
        NativeHelper.startGoogleLogin("req-1");
        JSONObject result = new JSONObject(Js.text("googleLogin"));
        assertEquals("req-1", result.getString("requestId"));
        assertEquals("id-token-1", result.getString("idToken"));
        assertEquals("player@example.com", result.getString("id"));
        assertEquals("Player One", result.getString("displayName"));
    }

    @Test
    public void noAccountGivesTheNoCredentialError() throws Exception {
        NativeHelper.startGoogleLogin("req-2");
        JSONObject result = new JSONObject(Js.text("googleLogin"));
        assertEquals("req-2", result.getString("requestId"));
        // errorType is the exception's type string, which GoogleAuthHelper's onError passes
        // through unchanged.
        assertEquals(NoCredentialException.TYPE_FRAMEWORK_TYPE_NO_CREDENTIAL, result.getString("errorType"));
    }
}
