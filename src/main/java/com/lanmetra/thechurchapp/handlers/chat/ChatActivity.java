/*
 * Hosts the React Native "Chat" screen inside a native activity that shares the application's
 * ReactInstanceManager. onCreate unpacks the ChatHandler passed in the intent and starts the React
 * app with that handler's props. The resume, pause and destroy callbacks forward to the instance
 * manager so the shared React instance tracks this activity as its host. Back presses and
 * permission requests travel through React Native's handler interfaces and come back to this
 * activity.
 */
package com.lanmetra.thechurchapp.handlers.chat;

import android.annotation.TargetApi;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactRootView;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;
import com.facebook.react.modules.core.PermissionAwareActivity;
import com.facebook.react.modules.core.PermissionListener;
import com.lanmetra.thechurchapp.BaseActivity;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.redeemerpresbyterian.R;
import com.lanmetra.util.ToolbarHelper;

public class ChatActivity extends BaseActivity implements DefaultHardwareBackBtnHandler, PermissionAwareActivity {
    private ReactInstanceManager reactInstanceManager;
    protected ChatHandler handler = null;
    private ReactRootView reactRootView;
    private PermissionListener permissionListener;

    public ChatActivity() {
        // The manager is taken from the application's ReactNativeHost when the activity is
        // constructed, so every chat screen uses the same React instance.
        reactInstanceManager = ((TheChurchApp) TheChurchApp.getAppContext()).getReactNativeHost().getReactInstanceManager();
    }

    @Override
    public void invokeDefaultOnBackPressed() {

        // React Native calls this when the JavaScript side does not consume a back press, so it
        // falls through to the normal activity behavior.
        super.onBackPressed();
    }

    @Override
    public void setupToolbar(Toolbar toolbar) {

        ToolbarHelper.Builder builder = new ToolbarHelper.Builder(this);
        // The chat toolbar is styled white with black foreground, top-aligned, through a
        // ToolbarHelper built on this activity.
        builder.setBackgroundColor(Color.WHITE);
        builder.setForegroundColor(Color.BLACK);
        builder.setGravity(Gravity.TOP);
        builder.apply();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (!super.dispatchKeyEvent(event)) {
            return false;
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        if (reactInstanceManager != null) {
            // The press goes first to React Native, which hands it back through
            // invokeDefaultOnBackPressed if JavaScript does not handle it.
            reactInstanceManager.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.react_host_activity);

        // The launching intent must carry a ChatHandler under this key; its props are read on the
        // next step.
        handler = getIntent().getParcelableExtra("keyHandlerParcel");

        reactRootView = findViewById(R.id.react_container);
        // "Chat" is the name of the registered React component, and getProps also clears any
        // pending module command on the handler.
        reactRootView.startReactApplication(reactInstanceManager, "Chat", handler.getProps());

        // hide the toolbar
        findViewById(R.id.main_toolbar).setVisibility(View.GONE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The host is detached before the root view is unmounted.
        if (reactInstanceManager != null) {
            reactInstanceManager.onHostDestroy(this);
        }
        if (reactRootView != null) {
            reactRootView.unmountReactApplication();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (reactInstanceManager != null) {
            reactInstanceManager.onHostPause(this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (permissionListener != null) {
            // Results go only to the listener saved by the last requestPermissions call from React
            // Native.
            permissionListener.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (reactInstanceManager != null) {
            // This activity is passed as both the host and the back-button handler, which is what
            // makes invokeDefaultOnBackPressed reachable.
            reactInstanceManager.onHostResume(this, this);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void requestPermissions(String[] permissions, int requestCode, PermissionListener listener) {
        // The listener is kept so onRequestPermissionsResult can hand the result back to React
        // Native, and the platform request needs API level M.
        permissionListener = listener;
        requestPermissions(permissions, requestCode);
    }
}
