/*
 * Holds the network addresses as shared mutable state. The RPC, object and message addresses, for
 * both the main and sandbox sets, start empty until update fills them from an environment name.
 * The application and provider addresses are preset and never changed by update.
 */
package com.taldavex.kmp

/**
 * The network's addresses per environment; update sets them for the environment's name.
 */
object ServerAddress {
    var SELF_RPC_ADDRESS = ""
    var SELF_OBJECT_ADDRESS = ""
    var SELF_MESSAGE_ADDRESS = ""
    var SELF_APPLICATION_ADDRESS = "ffbde43c44833b923357dd6ddc31b2ed7d570356e3cd3bffeeb8f45f8b3606f8"
    var SELF_PROVIDER_ADDRESS = "7bd900fa88d21ceffbbf53f2ad9a5ddd3dbb6504b61a5ee81c1fce4c7dd8f086"
    var SELF_SANDBOX_RPC_ADDRESS = ""
    var SELF_SANDBOX_OBJECT_ADDRESS = ""
    var SELF_SANDBOX_MESSAGE_ADDRESS = ""
    var SELF_SANDBOX_APPLICATION_ADDRESS = "a9777d8d962b597cefc89a1f2ca9a8e0533739f181461bfccf5e8f5e75b5dcf3"
    var SELF_SANDBOX_PROVIDER_ADDRESS = "6d13094052e7f3729fcab2451429b71ba601b41eede20ad92ec19e03dbff1e64"

    fun update(environment: String) {
        // Lowercasing makes the name case-insensitive, so "Dev" and "DEV" give identical
        // addresses, and each sandbox address adds a sandbox label before the name.
        val env = environment.lowercase()
        SELF_RPC_ADDRESS = "https://rpc.$env.invalid"
        SELF_OBJECT_ADDRESS = "https://object.$env.invalid"
        SELF_MESSAGE_ADDRESS = "wss://message.$env.invalid"
        SELF_SANDBOX_RPC_ADDRESS = "https://rpc.sandbox.$env.invalid"
        SELF_SANDBOX_OBJECT_ADDRESS = "https://object.sandbox.$env.invalid"
        SELF_SANDBOX_MESSAGE_ADDRESS = "wss://message.sandbox.$env.invalid"
    }
}
