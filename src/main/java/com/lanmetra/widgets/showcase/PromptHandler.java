/*
 * Navigation handler of type Prompt that opens a showcase dialog. It either uses a
 * ShowcaseContentHandler passed in, or creates one from feedUri on the first navigate. Each
 * navigate registers a loaded listener, then starts loading. When loading finishes, the listener
 * opens a ShowcaseDialogFragment in the context, if that context still exists.
 */
package com.lanmetra.widgets.showcase;

import android.content.Context;

import com.lanmetra.thechurchapp.handlers.common.ContentHandler;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

import java.lang.ref.WeakReference;

public class PromptHandler extends NavigationHandler
{
    private ShowcaseContentHandler showcaseHandler = null;

    public PromptHandler()
    {
        type = HandlerType.Prompt;
    }

    public PromptHandler(ShowcaseContentHandler h)
    {
        type = HandlerType.Prompt;
        showcaseHandler = h;
    }

    @Override
    public void navigate(Context context, int position, int iconId)
    {
        if (feedUri == null && showcaseHandler == null)
        {
            return;
        }

        // The created handler is stored, so later navigate calls reuse it instead of building
        // another one.
        if (feedUri != null && showcaseHandler == null)
        {
            ContentHandler h = ContentHandler.CreateHandler("showcase", feedUri);
            if (h instanceof ShowcaseContentHandler)
            {
                showcaseHandler = (ShowcaseContentHandler)h;
            }
        }

        // A weak reference lets a pending load avoid keeping the activity alive. If the context
        // has been collected by the time loading finishes, no dialog is shown.
        final WeakReference<Context> weakContext = new WeakReference<Context>(context);
        showcaseHandler.setOnContentLoadedListener(new ContentHandler.ContentLoadedListener()
        {
            @Override
            public void onContentLoaded(ContentHandler handler)
            {
                final Context context = weakContext.get();
                if (context == null)
                {
                    return;
                }

                ShowcaseDialogFragment showcaseDlg = new ShowcaseDialogFragment(context, showcaseHandler);
                showcaseDlg.show();
            }
        });
        showcaseHandler.loadData();
    }
}
