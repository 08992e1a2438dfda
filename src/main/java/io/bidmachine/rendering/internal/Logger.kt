/*
 * Sends debug messages to Android's log under the caller's tag.
 */
package io.bidmachine.rendering.internal

import android.util.Log

internal object Logger {

    fun debug(tag: String, message: String) {
        Log.d(tag, message)
    }
}
