/*
 * Opens the chat from its tab: each time the tab becomes active, it has its handler navigate,
 * using the activity when it has one and the application context otherwise.
 */
package com.lanmetra.thechurchapp.handlers.chat;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;

/**
 * The chat tab: the chat itself is ChatActivity, opened each time the tab becomes active.
 */
public class ChatFragment extends HandlerFragment {

    public ChatFragment(ChatHandler handler) {
        super(handler);
    }

    @Override
    public void onTabActive(boolean showingAfterResume) {
        super.onTabActive(showingAfterResume);

        // the tab adapters pass true when the tab becomes active, false when it stops being so
        if (showingAfterResume && handler != null) {
            // Falling back to the application context lets the navigation start even when the
            // fragment has no activity.
            handler.navigate(getActivity() != null ? getActivity() : TheChurchApp.getAppContext());
        }
    }
}
