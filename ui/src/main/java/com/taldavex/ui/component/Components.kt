/*
 * Shared Compose pieces for the verification screens: one colours the system bars, one lays out a
 * scrolling page with a title on the SelfModifier's primary background, and one gives a labelled
 * single-line input. The screens in the document, liveness and email files put their content
 * inside SelfScreen's column, and the email screens take their input through SelfTextField, whose
 * label the tests use to find the field.
 */
package com.taldavex.ui.component

import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.taldavex.ui.theme.SelfModifier

/** Colours the window's status bar and navigation bar. */
@Suppress("DEPRECATION")
@Composable
internal fun WindowBarColor(statusBar: Color, navigationBar: Color) {
    // When the composition's context is not itself an Activity, the bars keep their colours.
    val window = (LocalContext.current as? Activity)?.window ?: return
    // Applied after each committed composition, so the newest pair of colours wins.
    SideEffect {
        window.statusBarColor = statusBar.toArgb()
        window.navigationBarColor = navigationBar.toArgb()
    }
}

/** A screen of the flows: its title above its content, on the primary background. */
@Composable
internal fun SelfScreen(self: SelfModifier, title: String, content: @Composable ColumnScope.() -> Unit) {
    // The background comes before verticalScroll, so it fills the fixed viewport. The padding
    // comes after it, so the 24dp margin belongs to the content and scrolls with it.
    Column(
        Modifier.fillMaxSize().background(self.color.backgroundPrimary).verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text(title, style = MaterialTheme.typography.headlineSmall)
        content()
    }
}

/** A one-line text field under its [label]; the field is described by the label too. */
@Composable
internal fun SelfTextField(label: String, value: String, onValueChange: (String) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(label)
        BasicTextField(
            value,
            onValueChange,
            Modifier.fillMaxWidth().border(1.dp, Color.Gray).padding(12.dp).semantics { contentDescription = label },
            singleLine = true,
        )
    }
}
