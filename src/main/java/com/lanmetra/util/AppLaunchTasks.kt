/*
 * Runs the launch work in order: upload the device status metrics, then refresh the trigger
 * actions.
 */
package com.lanmetra.util

import com.lanmetra.thechurchapp.api.AsyncDataUploader

/**
 * Work done once the home screen launches: the same refresh a return from the background does
 * (TheChurchApp.refreshSession).
 */
object AppLaunchTasks {

    fun run() {
        AsyncDataUploader.getInstance().uploadDeviceStatusMetrics()
        TriggerActionManager.getInstance().refresh()
    }
}
