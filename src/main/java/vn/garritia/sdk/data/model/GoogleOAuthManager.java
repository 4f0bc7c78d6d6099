/*
 * Runs Google Sign-In: the constructor builds a client that asks for the user's email and an ID
 * token for the server client id stored in the google_client_id string resource. The caller
 * launches getSignInIntent from an activity, then hands the returned intent to handleSignInResult,
 * which reports the ID token and email or an error text through OnOAuthListener.
 */
package vn.garritia.sdk.data.model;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import vn.garritia.sdk.R;
import vn.garritia.sdk.VS;

public class GoogleOAuthManager {

    private final GoogleSignInClient googleSignInClient;

    public GoogleOAuthManager(Context context) {
        String serverClientId = VS.Companion.getStringResource(R.string.google_client_id);
        GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(serverClientId)
                .requestEmail()
                .build();
        googleSignInClient = GoogleSignIn.getClient(context, signInOptions);
    }

    public Intent getSignInIntent() {
        return googleSignInClient.getSignInIntent();
    }

    public void signOut() {
        googleSignInClient.signOut();
    }

    /**
     * The task built from the intent is already complete, so the listener runs on the caller's
     * thread before this returns; a failed sign-in throws ApiException, whose message goes to
     * onFailure, and a null account also goes to onFailure.
     */
    public void handleSignInResult(Intent data, OnOAuthListener listener) {

        GoogleSignInAccount account = null;
        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
        try {
            account = task.getResult(ApiException.class);
            if(account != null)
                listener.onSuccess(account.getIdToken(), account.getEmail());
            else listener.onFailure("Google Sign-In failed: Account is null.");
        } catch (ApiException e) {
            listener.onFailure(e.getMessage());
        }
    }

    public interface OnOAuthListener {
        void onSuccess(String idToken, String email);
        void onFailure(String errorMessage);
    }
}
