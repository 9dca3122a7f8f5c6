/*
 * Exposes chat helpers to React Native JavaScript: the current Authorization header value, the
 * push token, toasts, opening the app drawer and reporting auth failures. authFailed registers a
 * local broadcast receiver for "authProviderEvent" and passes the failure to the ChatActivity's
 * handler. When that broadcast arrives, the receiver unregisters itself and emits either
 * "AuthorizationChanged" with the token or "AuthorizationError" to JavaScript. runCommand lets
 * native code push "ModuleCommand" events through the same emitter.
 */
package com.lanmetra.thechurchapp.handlers.chat

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.util.Log
import android.view.Gravity
import android.widget.Toast
import androidx.drawerlayout.widget.DrawerLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.lanmetra.thechurchapp.TheChurchApp
import com.lanmetra.thechurchapp.auth.AuthSession
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler
import com.lanmetra.thechurchapp.redeemerpresbyterian.R
import com.lanmetra.util.ApplicationInstance
import com.lanmetra.util.PushTokens
import java.util.HashMap

class ChatNativeModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    companion object {
        private var TAG = "ChatNativeModule"
    }

    var handler: NavigationHandler? = null

    /**
     * Listens only between an authFailed call and the next "authProviderEvent" broadcast.
     */
    private val AUTH_PROVIDER_RECEIVER = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            authChangedEventReceived(intent)
        }
    }

    private fun sendEvent(
        context: ReactContext, eventName: String, map: WritableMap
    ) {
        context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(eventName, map)
    }

    /**
     * Unregisters first so a single auth outcome produces one event for JavaScript.
     */
    fun authChangedEventReceived(intent: Intent) {
        unregisterAuthReceiver()

        val instance = ApplicationInstance.getCurrentInstance()
        val authManager = instance.authManager
        val session: AuthSession? = authManager.currentSession
        var params: WritableMap
        var eventName: String
        // An intent with a byte-array "error" extra counts as a failure; any other intent counts
        // as success.
        if (intent.getByteArrayExtra("error") == null) {
            eventName = "AuthorizationChanged"
            var authorization: String? = null

            // find the Authorization header of the session
            if (session!!.headers != null) {
                // The first header named exactly "Authorization" wins; if none matches, the event
                // carries a null token. The session!! above throws when there is no current
                // session.
                for (header in session.headers!!) {
                    if (header.name == "Authorization") {
                        authorization = header.value
                        break
                    }
                }
            }

            params = Arguments.createMap()
            // add the access token to the event data
            params.putString("token", authorization)
        } else {
            eventName = "AuthorizationError"
            params = Arguments.createMap()
        }

        // The event goes out on the application context's device event emitter, so JavaScript must
        // subscribe by these event names.
        sendEvent(reactApplicationContext, eventName, params)
    }

    @ReactMethod
    fun authFailed(response: ReadableMap) {
        registerAuthReceiver()
        Log.e(TAG, "authFailed()")
        val params = HashMap<String, String>()
        // JavaScript numbers arrive as doubles, so a status of 401.0 becomes "401".
        val status = response.getDouble("status").toInt().toString()
        val url = response.getString("url")
        params["status"] = status
        // The map must contain "url", otherwise this throws after the receiver is already
        // registered.
        params["url"] = url!!
        val currentActivity: Activity? = getCurrentActivity()
        if (currentActivity != null) {
            // The current activity must be a ChatActivity or the cast throws; with no activity the
            // failure is not forwarded.
            val activity = currentActivity as ChatActivity
            activity.handler.handleAuthErrorResponse(params)
        }
    }

    @ReactMethod
    fun getAccessToken(callback: Callback) {
        val instance = ApplicationInstance.getCurrentInstance()
        val authManager = instance.authManager
        val session: AuthSession? = authManager.currentSession
        var accessToken: String? = null

        // find the Authorization header of the session
        if (session!!.headers != null) {
            // Same lookup as in authChangedEventReceived; the callback receives null when no
            // Authorization header exists.
            for (header in session.headers!!) {
                if (header.name == "Authorization") {
                    accessToken = header.value
                    break
                }
            }
        }
        callback.invoke(accessToken)
    }

    override fun getName(): String {
        return "ChatNativeModule"
    }

    @ReactMethod
    fun getPushToken(callback: Callback) {
        // The token is handed to JavaScript unchanged, including null.
        val token = PushTokens.getPushToken()
        callback.invoke(token)
    }

    protected fun registerAuthReceiver() {
        LocalBroadcastManager.getInstance(TheChurchApp.getAppContext())
            .registerReceiver(AUTH_PROVIDER_RECEIVER, IntentFilter("authProviderEvent"))
    }

    fun runCommand(map: WritableMap) {
        sendEvent(reactApplicationContext, "ModuleCommand", map)
    }

    @ReactMethod
    fun setAppMenuSwipeEnabled(value: Boolean?) {
    }

    @ReactMethod
    fun showPopupMessage(message: String) {
        // Toasts must be shown on the main thread, so the call is posted to the main looper.
        val handler = Handler(TheChurchApp.getAppContext().mainLooper)
        handler.post { Toast.makeText(reactApplicationContext, message, Toast.LENGTH_LONG).show() }
    }

    @ReactMethod
    fun toggleAppMenu() {
        // show the app menu
        val handler = Handler(TheChurchApp.getAppContext().mainLooper)
        handler.post {
            Log.e(TAG, "toggleAppMenu()")
            // With no current activity or no drawer, nothing opens; an activity of another type
            // fails the cast.
            val activity = currentActivity as ChatActivity?
            val appBar = activity?.findViewById<DrawerLayout>(R.id.main_drawer_layout)
            appBar?.openDrawer(Gravity.START)
        }
    }

    /**
     * Called from authChangedEventReceived once the awaited broadcast has arrived.
     */
    protected fun unregisterAuthReceiver() {
        LocalBroadcastManager.getInstance(TheChurchApp.getAppContext())
            .unregisterReceiver(AUTH_PROVIDER_RECEIVER)
    }

}
