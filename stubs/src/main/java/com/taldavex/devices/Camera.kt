// Stand-in for the device camera and its text recognition: gives the frames its host loaded.
package com.taldavex.devices

/** A picture the camera takes: its encoded image, and the text (an MRZ) recognition reads in it. */
class Frame(val image: ByteArray, val text: String = "")

object Camera {
    private val frames = ArrayDeque<Frame>()

    /** The host (an app or a test) loads the frames the camera will give, in order. */
    @Synchronized
    fun load(vararg frame: Frame) {
        frames.addAll(frame)
    }

    /** The next loaded frame; null when none is left. */
    @Synchronized
    fun capture(): Frame? = frames.removeFirstOrNull()
}

object TextRecognition {
    /** The text in [frame]: what was loaded with it. */
    fun read(frame: Frame): String = frame.text
}
