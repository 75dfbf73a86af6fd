/*
 * Routes debug messages to FINE and errors to SEVERE on one shared java.util.logging logger.
 */
package com.taldavex.common

import java.util.logging.Level

object Logger {
    private val log = java.util.logging.Logger.getLogger("com.taldavex")

    fun d(msg: String) = log.fine(msg)

    fun e(msg: String) = log.severe(msg)

    fun e(msg: String, t: Throwable) = log.log(Level.SEVERE, msg, t)
}
