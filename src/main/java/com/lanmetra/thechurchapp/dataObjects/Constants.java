/*
 * App-wide constants: the action bar title view id, keys for HTTP headers and for session,
 * selection, resource, guest-token and last-access values, and names used in authentication
 * headers.
 */
package com.lanmetra.thechurchapp.dataObjects;

import com.lanmetra.thechurchapp.redeemerpresbyterian.R;

/**
 * App-wide constants.
 */
public final class Constants {
    /**
     * The private constructor blocks instantiation, so the members are used only through the
     * class.
     */
    private Constants() {}

    /** ID of the action bar title view. */
	public static final int ACTIONBAR_TITLE_ID = R.id.actionbar_title;
	
	public static final String KEY_CACHE_CONTROL = "Cache-Control";
	public static final String KEY_ETAG = "Etag";
    public static final String KEY_SESSIONID = "sessionid";
    public static final String KEY_SELECTEDINDEX = "selected_index";
    public static final String KEY_AUTHORIZATION = "Authorization";
	public static final String KEY_AUTHPROVIDERID = "authproviderid";
    public static final String KEY_CONTENT_TYPE = "Content-Type";
    public static final String KEY_RESOURCE_ID = "resource_id";
    public static final String KEY_GUEST_TOKEN = "guest_token";
    public static final String KEY_LAST_ACCESSED_AT = "last_accessed_at";

	/**
	 * Authentication header keys.
	 */
	public static final String AUTH_KEY_WWWAUTH = "WWW-Authenticate";
    public static final String AUTH_KEY_PROVIDERID = "sap_auth_provider_id";
    public static final String AUTH_KEY_LOGINIDS = "sap_login_provider_ids";

}
