/*
 * Hosts one provider login on screen. onCreate finds the AuthSession for the handler's
 * authProviderId and listens for AUTH_PROVIDER_EVENT broadcasts. On a first creation only, it
 * marks the session active and starts its login. Any broadcast other than LOADING closes the
 * activity, and onDestroy then fails a login that is still active, so every way out reports an
 * outcome. SDK logins hook activityResultListener to receive the results this activity forwards.
 */
package com.lanmetra.thechurchapp.auth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.ApplicationInstance;

/**
 * Runs the login of the auth provider of its AuthLoginHandler, and closes when the login ends.
 * Logins through an SDK get their answer as this activity's result, which goes to the
 * activityResultListener they set.
 */
public class AuthActivity extends AppCompatActivity {

    /**
     * Receives the results of the activities a login starts.
     */
    public interface ActivityResultListener {
        /**
         * @return true when the result was consumed.
         */
        boolean onActivityResult(int requestCode, int resultCode, Intent data);
    }

    /**
     * Null means results reach only the superclass. The listener's boolean return is ignored.
     */
    public ActivityResultListener activityResultListener = null;

    private AuthSession session = null;

    /**
     * Both AUTHORIZED and FAILED close the screen. An intent with no event extra also compares
     * unequal to LOADING, so it closes the screen too.
     */
    private final BroadcastReceiver authReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getSerializableExtra(ActionHandler.KEY_AUTH_EVENT) != AuthSession.AuthEvent.LOADING) {
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The launching intent must carry the handler parcel. Without it, handler is null and the
        // next line throws NullPointerException.
        NavigationHandler handler = getIntent().getParcelableExtra(NavigationHandler.KEY_HANDLER_PARCEL);
        session = ApplicationInstance.getCurrentInstance().getAuthManager().getSession(handler.authProviderId);

        // Registered before the login starts, so an outcome broadcast by a login that ends at once
        // is still received.
        LocalBroadcastManager.getInstance(this).registerReceiver(authReceiver, new IntentFilter(ActionHandler.AUTH_PROVIDER_EVENT));

        // a re-created activity keeps the login it was running
        if (savedInstanceState == null) {
            // Set here as well as in requestLogin, so onDestroy can fail the login on any path
            // into this screen.
            session.active = true;
            session.login(this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (activityResultListener != null) {
            // Runs after the superclass has seen the result.
            activityResultListener.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistered first, so the FAILED broadcast from the finishLogin below does not reach
        // this activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(authReceiver);

        // leaving before the login ended fails it
        if (isFinishing() && session.active) {
            // The session's headers are left as they were; only the active flag and the broadcast
            // change.
            session.finishLogin(false);
        }

        super.onDestroy();
    }
}
