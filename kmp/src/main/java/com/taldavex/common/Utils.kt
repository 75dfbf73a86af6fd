package com.taldavex.common

import java.nio.file.Path
import kotlin.io.encoding.Base64

object Utils {
    val base64UrlNoPadding: Base64 = Base64.UrlSafe.withPadding(Base64.PaddingOption.ABSENT)
}

object FileUtils {
    fun getPath(dir: String, name: String): String = Path.of(dir, name).toString()
}

/**
 * The names are the environments ServerAddress.update knows; the backup folder is named
 * sdk_<name>_<prod|sandbox>.
 */
enum class Environment {
    production,
    staging,
    development,
}

enum class StatusEnum {
    accepted,
}
