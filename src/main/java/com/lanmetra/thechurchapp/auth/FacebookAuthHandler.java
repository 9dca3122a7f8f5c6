/*
 * Runs a Facebook SDK login for an AuthSession. login sets the app id and creates a listener that
 * installs itself on the AuthActivity and forwards activity results into a CallbackManager. It
 * then registers the login callbacks and starts the login with public_profile and email read
 * permissions. On success the access token goes to handleLoginParams as a key=value pair. A cancel
 * or an error ends the login as failed, but only while the session is active.
 */
package com.lanmetra.thechurchapp.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.redeemerpresbyterian.R;

import java.util.Arrays;

/**
 * Handles authentication with Facebook
 */
public class FacebookAuthHandler extends AuthSession {

    /**
     * Passes AuthActivity's result callback on to the Facebook SDK. If the context is not an
     * AuthActivity, no manager is created, getCallbackManager returns null and onActivityResult
     * returns false.
     */
    private static class FacebookActivityResultListener implements AuthActivity.ActivityResultListener {
        private CallbackManager callbackManager = null;

        public FacebookActivityResultListener(Context context) {
            // This replaces any listener the activity already had, so the latest login gets the
            // results.
            if (context instanceof AuthActivity) {
                ((AuthActivity) context).activityResultListener = this;

                // instantiate callback manager
                callbackManager = CallbackManager.Factory.create();
            }
        }

        public CallbackManager getCallbackManager() {
            return callbackManager;
        }

        @Override
        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            if (callbackManager != null) {
                return callbackManager.onActivityResult(requestCode, resultCode, data);
            }

            return false;
        }
    }

    /**
     * Replaced on each login call, which keeps the current listener referenced by this handler.
     */
    private FacebookActivityResultListener resultListener = null;

    private String getFacebookAppId() {
        return TheChurchApp.getAppContext().getResources().getString(R.string.facebook_app_id);
    }

    /**
     * Logs in a user with Facebook.
     *
     * @param context Context from which to run the login operation
     */
    @Override
    public void login(final Context context) {
        // Set before LoginManager is used, so the SDK logs in under the app id from resources.
        FacebookSdk.setApplicationId(getFacebookAppId());

        final LoginManager manager = LoginManager.getInstance();
        // NATIVE_WITH_FALLBACK tries the native Facebook login first and falls back to a web
        // dialog.
        manager.setLoginBehavior(LoginBehavior.NATIVE_WITH_FALLBACK);

        // create activity result listener to receive the result from the Facebook login process
        resultListener = new FacebookActivityResultListener(context);

        // register callbacks from the Facebook login process
        manager.registerCallback(resultListener.getCallbackManager(), new FacebookCallback<LoginResult>() {
            @Override
            public void onError(FacebookException error) {
                // Only this exception subtype shows a toast. Any error ends the login, as a cancel does.
                if (error instanceof com.facebook.FacebookAuthorizationException) {
                    Toast.makeText(context, error.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                }
                // active comes from AuthSession, so finishLogin runs only while the session is
                // still active.
                if (active) {
                    finishLogin(false);
                }
            }

            @Override
            public void onSuccess(LoginResult result) {
                final String token = result.getAccessToken().getToken();
                // For example, the token "abc" gives "access_token=abc".
                final String loginParams = String.format("%s=%s", "access_token", token);

                handleLoginParams(loginParams);
            }

            @Override
            public void onCancel() {
                if (active) {
                    finishLogin(false);
                }
            }
        });

        // begin login operation
        manager.logInWithReadPermissions((Activity) context, Arrays.asList("public_profile", "email"));
    }
}
