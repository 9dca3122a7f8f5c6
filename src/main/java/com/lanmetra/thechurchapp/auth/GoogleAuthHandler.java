/*
 * Runs Google sign-in for an AuthSession through a GoogleApiClient. login tears down any earlier
 * client, builds a new one auto-managed by the activity that asks for a server auth code for the
 * web client id, and connects it. Once connected, launchSignInIntent signs out the cached account,
 * makes this handler the activity's result listener and starts the sign-in activity. The result
 * either fails the login or passes "code=<auth code>" to handleLoginParams.
 */
package com.lanmetra.thechurchapp.auth;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.redeemerpresbyterian.R;

/**
 * Handles authentication with Google sign-in.
 */
public class GoogleAuthHandler extends AuthSession implements AuthActivity.ActivityResultListener,
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * Request code of the sign-in activity.
     */
    private static final int REQUEST_CODE_SIGN_IN = 9001;

    /**
     * Null until the first login, and each login replaces it.
     */
    private GoogleApiClient googleApiClient = null;

    private void handleSignInResult(GoogleSignInResult result) {
        // The login fails when the result is null, unsuccessful or carries no server auth code,
        // because that code is the value sent on.
        if (result == null || !result.isSuccess() || result.getSignInAccount().getServerAuthCode() == null) {
            finishLogin(false);
        } else {
            final String token = result.getSignInAccount().getServerAuthCode();
            // For example, the auth code "abc" gives "code=abc".
            final String loginParams = String.format("%s=%s", "code", token);

            handleLoginParams(loginParams);
        }
    }

    private void launchSignInIntent(final Context context) {
        // Returns without finishing the login if there is no client or it is not connected.
        if (googleApiClient == null || !googleApiClient.isConnected()) {
            return;
        }

        // Clears the previously signed-in account so the sign-in flow starts fresh.
        Auth.GoogleSignInApi.signOut(googleApiClient);

        // perform necessary activity result wiring
        ((AuthActivity) context).activityResultListener = this;
        // launch activity
        final Intent intent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
        ((AppCompatActivity) context).startActivityForResult(intent, REQUEST_CODE_SIGN_IN);
    }

    @Override
    public void login(final Context context) {
        // enableAutoManage and startActivityForResult need an AppCompatActivity. Any other context
        // returns without finishing the login.
        final AppCompatActivity activity = context instanceof AppCompatActivity ? (AppCompatActivity) context : null;

        // quit if the context is not an AppCompatActivity
        if (activity == null) {
            return;
        }

        if (googleApiClient != null) {
            // clean up the previous client, if necessary
            if (googleApiClient.getContext() instanceof AppCompatActivity) {
                // Releases the auto-manage binding, taken from the client's own context, so a new
                // client can be auto-managed on the same activity.
                googleApiClient.stopAutoManage((AppCompatActivity) googleApiClient.getContext());
            }

            googleApiClient.disconnect();
        }

        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestServerAuthCode(TheChurchApp.getAppContext().getResources().getString(R.string.default_web_client_id))
                .build();

        final GoogleApiClient.Builder builder = new GoogleApiClient.Builder(activity);
        builder.addApi(Auth.GOOGLE_SIGN_IN_API, gso);

        // bind the client to the activity and receive connection failures here
        builder.enableAutoManage(activity, this);

        // create client
        googleApiClient = builder.build();

        // handle callbacks from connecting to the Google Api Client
        googleApiClient.registerConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
            @Override
            public void onConnected(Bundle bundle) {
                // Unregistering makes this fire once, so a later reconnect does not start sign-in
                // again.
                googleApiClient.unregisterConnectionCallbacks(this);
                launchSignInIntent(context);
            }

            @Override
            public void onConnectionSuspended(int i) {
                googleApiClient.unregisterConnectionCallbacks(this);
            }
        });

        googleApiClient.connect();
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // CANCELED only ends the login while a session is active
        if (result == null || result.getErrorCode() != ConnectionResult.CANCELED || active) {
            finishLogin(false);
        }
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes are ignored, and the method returns false in every case.
        if (requestCode == REQUEST_CODE_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(result);
        }

        return false;
    }
}
