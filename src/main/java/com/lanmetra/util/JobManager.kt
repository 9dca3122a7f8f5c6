/*
 * Keeps one self-repeating job on the main thread's handler that sends the upload queue every
 * INTERVAL. The companion object holds the only state, so all callers share one schedule. The
 * running flag stops start from posting a second chain, and pause both clears the flag and removes
 * the pending run.
 */
package com.lanmetra.util

import android.os.Handler
import android.os.Looper
import com.lanmetra.thechurchapp.api.AsyncDataUploader

/**
 * Runs the app's recurring background job, sending queued uploads, while the app is in use.
 * start() begins it (again), pause() stops it while the app is in the background.
 */
class JobManager {
    companion object {
        /**
         * 5 minutes between runs.
         */
        private const val INTERVAL = 5L * 60L * 1000L
        private val handler = Handler(Looper.getMainLooper())
        private var running = false

        private val job = object : Runnable {
            override fun run() {
                AsyncDataUploader.transmitQueuedItems()
                // Reposts itself, so the job keeps running every 300000 ms until pause removes it.
                handler.postDelayed(this, INTERVAL)
            }
        }

        /**
         * Schedules the job; the first run comes one interval later. Does nothing while started.
         */
        fun start() {
            if (!running) {
                running = true
                handler.postDelayed(job, INTERVAL)
            }
        }

        fun pause() {
            running = false
            handler.removeCallbacks(job)
        }
    }
}
