package com.lanmetra.thechurchapp.auth;

import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

import java.util.HashMap;

/**
 * The auth sessions of an app, one per provider, and the handler on screen, whose provider's
 * session is the current one.
 */
public class AuthManager
{
    private final HashMap<String, AuthSession> sessions = new HashMap<>();
    private final AuthSession defaultSession = new AuthSession();
    private NavigationHandler activeHandler = null;

    /**
     * @return the session of a provider, created on first use.
     */
    public AuthSession getSession(String providerId)
    {
        AuthSession session = sessions.get(providerId);

        if (session == null)
        {
            session = new AuthSession(providerId);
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
