package com.taldavex.kmp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

/** The scope the interactor and Account launch their background work in. */
val interactorScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

object DevUtils {
    /** Test mode is on only while the platform's test hook reports a test run. */
    fun isTestMode(): Boolean = SelfSdkKMP.isRunTest?.invoke() == true
}

object TimeUtils {
    fun now(): Instant = Clock.System.now()
}
