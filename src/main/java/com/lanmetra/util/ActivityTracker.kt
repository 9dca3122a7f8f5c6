/*
 * Static lifecycle hooks: resuming restarts JobManager, and pausing saves the pause time under
 * analytics_last_pause.
 */
package com.lanmetra.util

import com.lanmetra.thechurchapp.TheChurchApp

/**
 * Follows the app's activities coming to the foreground and going to the background.
 */
class ActivityTracker {
    companion object {
        /**
         * An activity resumed: jobs paused with the app run again.
         */
        fun onResume() {
            JobManager.start()
        }

        /**
         * The app went to the background; the time is kept as the analytics session's last pause.
         */
        fun onPause() {
            // commit writes synchronously, so the time is on disk before onPause returns.
            TheChurchApp.getDefaultPreferences().edit()
                .putLong("analytics_last_pause", System.currentTimeMillis())
                .commit()
        }
    }
}
