package com.taldavex.ui.theme

import androidx.compose.ui.graphics.Color

/** The look of the verification screens; an app takes the default or makes its own. */
class SelfModifier(val color: Colors = Colors()) {
    class Colors(val backgroundPrimary: Color = Color.White)
}
