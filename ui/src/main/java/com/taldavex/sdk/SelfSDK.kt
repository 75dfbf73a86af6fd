/*
 * Passes debug messages of the SDK on to Logger.d unchanged.
 */
package com.taldavex.sdk

import com.taldavex.common.Logger

internal object SelfSDK {
    fun logDebug(msg: String) = Logger.d(msg)
}
