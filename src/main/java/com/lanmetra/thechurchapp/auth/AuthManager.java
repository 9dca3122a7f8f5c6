/*
 * Keeps one AuthSession per provider id in a cache that getSession fills lazily. It prefers the
 * configured provider objects from setProviders, so their login settings are used, and otherwise
 * falls back to a bare session holding only the id. A session cached before setProviders is never
 * replaced, so providers should be set before sessions are first requested. getCurrentSession
 * resolves through the handler given to setActiveHandler.
 */
package com.lanmetra.thechurchapp.auth;

import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

import com.lanmetra.util.TimeFormatter;

import java.util.HashMap;
import java.util.List;

/**
 * The auth sessions of an app, one per provider, and the handler on screen, whose provider's
 * session is the current one.
 */
public class AuthManager
{
    /**
     * A null id is a valid HashMap key, so getSession(null) also caches a single session.
     */
    private final HashMap<String, AuthSession> sessions = new HashMap<>();
    /**
     * Never put in sessions. It has no providerId and no headers unless something authorizes it.
     */
    private final AuthSession defaultSession = new AuthSession();
    private NavigationHandler activeHandler = null;
    private List<AuthSession> providers = null;

    /**
     * The app's configured auth providers (instance document "authProviders"); each is the session
     * of its provider.
     */
    public void setProviders(List<AuthSession> providers)
    {
        this.providers = providers;
    }

    /**
     * @return the session of a provider, created on first use.
     */
    public AuthSession getSession(String providerId)
    {
        AuthSession session = sessions.get(providerId);

        if (session == null)
        {
            // Stops at the first match and skips null entries. A null providers list skips the
            // search entirely.
            for (int i = 0; providers != null && i < providers.size() && session == null; i++)
            {
                AuthSession provider = providers.get(i);
                if (provider != null && TimeFormatter.areEqual(providerId, provider.providerId))
                    session = provider;
            }
            if (session == null)
                session = new AuthSession(providerId);
            // Cached even when built from scratch, so later calls return the same object and its
            // headers and active flag persist.
            sessions.put(providerId, session);
        }

        return session;
    }

    /**
     * @return the session of the active handler's provider, or a session of no provider.
     */
    public AuthSession getCurrentSession()
    {
        return (activeHandler != null && activeHandler.authProviderId != null) ? getSession(activeHandler.authProviderId) : defaultSession;
    }

    /**
     * Sets the handler on screen (null when none).
     */
    public void setActiveHandler(NavigationHandler handler)
    {
        activeHandler = handler;
    }
}
