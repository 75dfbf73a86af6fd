// Stand-in for a passport's NFC chip: gives the data groups its host loaded when the MRZ key matches.
package com.taldavex.devices

object PassportChip {
    private var dataGroups: Map<String, ByteArray> = emptyMap()

    /**
     * The host (an app or a test) loads the passport's data groups by name: "datagroup1" (DG1 of ICAO 9303:
     * tag 61 holding tag 5F1F with the MRZ of a passport), "datagroup2", "documentSecurityObject".
     */
    @Synchronized
    fun load(dataGroups: Map<String, ByteArray>) {
        this.dataGroups = dataGroups
    }

    /**
     * The loaded data groups when [mrzKey], the document number, date of birth and date of expiry of the
     * MRZ each followed by its check digit, is the one in the loaded datagroup1; null otherwise.
     */
    @Synchronized
    fun read(mrzKey: String): Map<String, ByteArray>? {
        val mrz = mrzOf(dataGroups["datagroup1"] ?: return null)
        // the second line of a passport's MRZ starts at 44
        val key = mrz.substring(44, 54) + mrz.substring(57, 64) + mrz.substring(65, 72)
        return if (key == mrzKey) dataGroups else null
    }

    private fun mrzOf(dg1: ByteArray): String {
        var i = 1
        fun length(): Int {
            val first = dg1[i++].toInt() and 0xFF
            if (first < 0x80) return first
            var n = 0
            repeat(first and 0x7F) { n = (n shl 8) or (dg1[i++].toInt() and 0xFF) }
            return n
        }
        length() // of tag 61
        i += 2 // tag 5F1F
        val n = length()
        return String(dg1, i, n, Charsets.US_ASCII)
    }
}
