// Stand-in of the native SDK: timestamps (epoch seconds).
package com.taldavex.selfsdk.kmp.time

object Timestamp {
    fun now(): Long = System.currentTimeMillis() / 1000
}
