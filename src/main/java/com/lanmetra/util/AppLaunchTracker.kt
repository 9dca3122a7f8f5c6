/*
 * Saves the launch time under analytics_session_start in the default preferences.
 */
package com.lanmetra.util

import com.lanmetra.thechurchapp.TheChurchApp

/**
 * Records app launches for analytics.
 */
object AppLaunchTracker {

    /**
     * Stores the start time of this launch's analytics session; SplashActivity has cleared the
     * previous session's keys.
     */
    fun trackLaunch() {
        // commit is synchronous, so the time is saved before trackLaunch returns.
        TheChurchApp.getDefaultPreferences().edit()
            .putLong("analytics_session_start", System.currentTimeMillis())
            .commit()
    }
}
