/*
 * Turns the handler's feedUri into an ACTION_DIAL intent on a tel: URI, which opens the dialer
 * with the number but does not place the call; getIntent returns null when feedUri is null.
 */
package com.lanmetra.thechurchapp.handlers.system;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

/**
 * The "phone" handler: opens the dialer with the number in feedUri, given either as a tel: URI or
 * as a bare number.
 */
public class PhoneHandler extends NavigationHandler {

    public PhoneHandler() {
        type = HandlerType.Phone;
    }

    /**
     * There is nothing to load, so data is always reported as present.
     */
    @Override
    public boolean hasData() {
        return true;
    }

    @Override
    public Intent getIntent(Context context) {
        // without an address there is nothing to open
        if (feedUri == null) {
            return null;
        }

        // Any other scheme, or none, gets "tel:" prepended; for example, 123 becomes tel:123.
        Uri uri = "tel".equals(feedUri.getScheme()) ? feedUri : Uri.parse("tel:" + feedUri);
        Intent intent = new Intent(Intent.ACTION_DIAL, uri);

        // The Application context has no task, so the new activity needs one of its own.
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        return intent;
    }
}
