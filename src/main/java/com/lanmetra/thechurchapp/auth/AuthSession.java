package com.lanmetra.thechurchapp.auth;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.dataObjects.Constants;
import com.lanmetra.util.net.Header2;

import java.util.List;

/**
 * A session with one auth provider: the request headers that authorize the feeds of that
 * provider. The "browser" provider logs in through a web page; FacebookAuthHandler and
 * GoogleAuthHandler extend it.
 */
public class AuthSession
{
    /**
     * The events an auth session broadcasts (ActionHandler.AUTH_PROVIDER_EVENT).
     */
    public enum AuthEvent
    {
        LOADING,
        AUTHORIZED,
        FAILED
    }

    @Expose
    @SerializedName(Constants.KEY_AUTHPROVIDERID)
    public String providerId;

    protected List<Header2> headers = null;

    public AuthSession()
    {
    }

    public AuthSession(String providerId)
    {
        this.providerId = providerId;
    }

    /**
     * @return the headers that authorize requests of this session, or null when it has none.
     */
    public List<Header2> getHeaders()
    {
        return headers;
    }

    protected GsonBuilder createGsonBuilder()
    {
        return new GsonBuilder().excludeFieldsWithoutExposeAnnotation();
    }
}
