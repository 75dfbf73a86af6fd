package com.taldavex.kmp

/**
 * An error the native SDK reported as text. `SelfNextInteractorError(error)` gives null when there is no error.
 */
open class SelfNextInteractorError private constructor(message: String?, cause: Throwable?) : Exception(message, cause) {

    /** Credentials from another device could not be added. */
    class AddCredentialsError(message: String?) : SelfNextInteractorError(message, null)

    companion object {
        operator fun invoke(error: String?): SelfNextInteractorError? = error?.let { SelfNextInteractorError(it, null) }
    }
}
