/*
 * Turns the handler's feedUri into an ACTION_SENDTO intent on a mailto: URI, which opens a mail
 * app's composer; getIntent returns null when feedUri is null.
 */
package com.lanmetra.thechurchapp.handlers.system;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

/**
 * The "email" handler: opens a mail composer addressed to feedUri, given either as a mailto: URI or
 * as a bare address.
 */
public class EmailHandler extends NavigationHandler {

    public EmailHandler() {
        type = HandlerType.Email;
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

        // A feedUri without the mailto scheme gets "mailto:" put before its string form, so a bare
        // address becomes a mailto URI.
        Uri uri = "mailto".equals(feedUri.getScheme()) ? feedUri : Uri.parse("mailto:" + feedUri);
        Intent intent = new Intent(Intent.ACTION_SENDTO, uri);

        // Starting an activity from the Application context needs FLAG_ACTIVITY_NEW_TASK.
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        return intent;
    }
}
