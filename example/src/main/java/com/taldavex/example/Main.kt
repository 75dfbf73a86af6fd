package com.taldavex.example

import com.taldavex.common.Environment
import com.taldavex.kmp.PreferenceManager
import com.taldavex.kmp.models.Account
import com.taldavex.kmp.models.KeyValue
import java.nio.file.Files
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking

fun main() = runBlocking {
    val root = Files.createTempDirectory("security-example").toString()
    val connected = CountDownLatch(1)
    val account = Account(PreferenceManager(root), Environment.production, false, "$root/account")
        .setOnStatus { status -> if (status == 0L) connected.countDown() }
    connected.await(10, TimeUnit.SECONDS)
    println("connected")

    account.saveSetting("theme", "dark")
    println("setting theme = ${account.getSetting("theme")}")

    account.store(KeyValue("greeting", "hello".encodeToByteArray(), "text/plain", false))
    val credential = account.credential("greeting", "owner")!!
    println("key-value greeting = ${account["greeting", listOf(credential)]?.value()?.decodeToString()}")

    account.close()
    System.exit(0)
}
