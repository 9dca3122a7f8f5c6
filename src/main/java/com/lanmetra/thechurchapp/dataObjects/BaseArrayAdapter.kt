/*
 * Array adapter whose contents can be replaced wholesale, with control over whether the view is
 * refreshed.
 */
package com.lanmetra.thechurchapp.dataObjects

import android.content.Context
import android.widget.ArrayAdapter

open class BaseArrayAdapter<T> constructor(
    context: Context,
    resource: Int,
    objects: List<T>
) : ArrayAdapter<T>(context, resource, objects) {

    private var items: List<T>? = objects

    @JvmOverloads
    open fun setItems(list: MutableList<T>?, notifyChanged: Boolean = true) {
        // Reference comparison: passing the same list instance skips the reload but can still
        // notify.
        if (list !== items) {
            items = list
            // Stops clear and addAll from each triggering a refresh; when notifyChanged is false,
            // contents change silently until a later notify.
            setNotifyOnChange(false)
            clear()
            list?.let { addAll(it) }
        }
        if (notifyChanged) {
            notifyDataSetChanged()
        }
    }
}
