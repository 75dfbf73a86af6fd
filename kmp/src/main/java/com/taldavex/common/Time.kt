/*
 * Formats an Instant as RFC 3339 text; JvmName keeps both JVM signatures distinct.
 */
package com.taldavex.common

import kotlinx.datetime.Instant

fun toRFC3339String(instant: Instant): String = instant.toString()

@JvmName("toRFC3339StringOf")
fun Instant.toRFC3339String(): String = toRFC3339String(this)
