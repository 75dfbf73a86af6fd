package com.taldavex.sdk.ui

import android.app.Activity
import android.content.ComponentName
import androidx.test.core.app.ApplicationProvider
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/**
 * Declares [activity] to Robolectric's package manager, as ui-test-manifest's merged manifest would in a Gradle
 * build (Robolectric reads activities only from a linked resource APK, which this build has not got); order it
 * before the compose rule.
 */
class RegisterActivityRule(private val activity: Class<out Activity>) : ExternalResource() {
    override fun before() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, activity))
    }
}
