/*
 * A browser handler variant that builds an ACTION_VIEW intent for feedUri, typed application/pdf,
 * so the system resolves it to an app that views PDFs.
 */
package com.lanmetra.thechurchapp.handlers.pdf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.lanmetra.thechurchapp.handlers.browser.BrowserHandler;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;

/**
 * The "pdf" handler, also chosen for browser links to a .pdf file: opens the document at feedUri
 * in a PDF viewer.
 */
public class PDFHandler extends BrowserHandler {

    public PDFHandler() {
        type = HandlerType.PDF;
    }

    @Override
    public Intent getIntent(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(feedUri, "application/pdf");

        // An Application context is not an activity, and starting an activity from it requires
        // FLAG_ACTIVITY_NEW_TASK; an activity context starts it in its own task.
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        return intent;
    }
}
