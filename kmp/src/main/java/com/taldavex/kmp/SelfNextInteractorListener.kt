package com.taldavex.kmp

import com.taldavex.common.Logger

/**
 * What the interactor reports about its own work (credentials from another device); it logs it.
 */
internal class SelfNextInteractorListener {
    fun onAdditionalCredentialsError(error: SelfNextInteractorError.AddCredentialsError) {
        Logger.e("add credentials error: ${error.message}", error)
    }

    fun onAdditionalCredentialsSuccess() {
        Logger.d("add credentials success")
    }
}
