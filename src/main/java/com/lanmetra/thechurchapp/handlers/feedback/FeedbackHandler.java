/*
 * Navigation handler of type Feedback that always reports having data. It navigates by building an
 * "externalBrowser" handler for the feedback URL from ApiConfig and delegating to it.
 */
package com.lanmetra.thechurchapp.handlers.feedback;

import android.content.Context;

import com.lanmetra.thechurchapp.api.ApiConfig;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

public class FeedbackHandler extends NavigationHandler {
    public FeedbackHandler() {
        this.type = HandlerType.Feedback;
        this.handlerName = "feedback";
    }

    @Override
    public boolean hasData() {
        // Returns true unconditionally; nothing is checked.
        return true;
    }

    @Override
    public void navigate(Context context, int errorMessageId, int intentFlags) {
        // errorMessageId and intentFlags are ignored; the feedback URL opens through an
        // externalBrowser handler.
        NavigationHandler handler = CreateHandler("externalBrowser", ApiConfig.getFeedbackUrl());
        handler.navigate(context);
    }
}
