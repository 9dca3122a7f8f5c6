/*
 * Navigation handler for chat entries. It is parcelled into the intent that opens ChatActivity,
 * builds the props the React chat screen starts with, and lazily creates the fragment shown for a
 * chat tab. The optional moduleCommand map is read from JSON through Gson and carried through
 * parcels. It is passed to the React side once and then cleared.
 */
package com.lanmetra.thechurchapp.handlers.chat;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.api.ApiConfig;
import com.lanmetra.thechurchapp.auth.AuthSession;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.net.HttpHeader;

import java.util.HashMap;
import java.util.Map;

public class ChatHandler extends NavigationHandler {

    public static final String JSON_VALUE = "chat";
    private static final String TAG = "ChatHandler";
    public static final Parcelable.Creator<NavigationHandler> CREATOR = new NavigationHandler.NavigationHandlerCreator();

    @Expose
    @SerializedName("moduleCommand")
    public HashMap<String, String> moduleCommand = null;

    protected HandlerFragment fragment = null;

    public ChatHandler() {
        type = HandlerType.Chat;
        handlerName = JSON_VALUE;
    }

    @Override
    public void readFromParcel(Parcel source) {
        super.readFromParcel(source);
        // Must read in the same order writeToParcel writes: the parent's fields first, then the
        // command map.
        moduleCommand = source.readHashMap(String.class.getClassLoader());
    }

    public Bundle getProps() {
        Bundle props = new Bundle();
        props.putString("appKey", ApplicationInstance.getCurrentInstance().appKey);

        AuthSession authSession = ApplicationInstance.getCurrentInstance().getAuthManager().getCurrentSession();
        // Also stores the session's provider id on the handler as a side effect of building props.
        authProviderId = authSession.providerId;

        if (authSession.getHeaders() != null) {
            for (HttpHeader h : authSession.getHeaders()) {
                // Only a header whose name is exactly "Authorization" (case-sensitive) is used,
                // and the first match wins.
                if (h.getName().equals("Authorization")) {
                    props.putString("accessToken", h.getValue());
                    break;
                }
            }
        }

        props.putString("brandColor", ApplicationInstance.getCurrentInstance().displayOptions.getPalette("brand").primary);
        props.putString("environment", ApiConfig.getEnvironment());

        if (moduleCommand != null) {
            Bundle commandBundle = new Bundle();

            for (Map.Entry<String, String> entry : moduleCommand.entrySet()) {
                commandBundle.putString(entry.getKey(), entry.getValue());
            }

            props.putBundle("moduleCommand", commandBundle);
            // Clearing the map makes the command a one-shot: a later getProps call sends no
            // moduleCommand.
            moduleCommand = null;
        }

        return props;
    }

    @Override
    public HandlerFragment getFragment() {
        // A chat tab shows a ChatFragment, which opens ChatActivity.
        if (fragment == null) {
            // The fragment is created once and cached, so repeated calls return the same instance.
            fragment = new ChatFragment(this);
        }
        return fragment;
    }

    @Override
    public Class<?> getTargetActivityClass() {
        return ChatActivity.class;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeMap(moduleCommand);
    }
}
