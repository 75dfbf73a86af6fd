/*
 * Checks account backup and restore against accounts that really connect. backedUp prepares an
 * account with a peer connection, a setting and a sensitive key-value, then backs it up into a new
 * folder. The tests check the folder's contents, that the account still sends afterwards, that
 * restore into another account brings the data back, and that restore fails without info.json or
 * with a replaced image. restore is a suspend call, so inside assertThrows it is wrapped in its
 * own runBlocking.
 */
package com.taldavex.kmp

import com.taldavex.common.exception.RestoreFailedException
import com.taldavex.common.Utils
import com.taldavex.kmp.models.Account
import com.taldavex.kmp.models.ChatMessage
import com.taldavex.kmp.models.Credential
import com.taldavex.kmp.models.KeyValue
import com.taldavex.selfsdk.kmp.crypto.Hash
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class BackupTest {
    private class Backup(val account: Account, val peer: Account, val peerAddress: String, val dir: String)

    /** A registered account connected to a peer, with a setting and a key-value, backed up under a new folder. */
    private suspend fun backedUp(): Backup {
        val account = registeredAccount()
        val peer = startAccount()
        val names = ConcurrentHashMap.newKeySet<Any>()
        /**
         * Each account answers a displayName info request with its own name and adds every
         * displayName it receives to names.
         */
        listOf(account to "Ann", peer to "Bob").forEach { (a, name) ->
            a.setOnInfoRequest { if (it == "displayName") name else null }.setOnInfoResponse { _, info -> names += info["displayName"] }
        }
        /**
         * The returned address is used below as the peer's identifier for sending; being non-empty
         * shows the connection was made.
         */
        val peerAddress = account.connectWith(peer.openInbox()!!, emptyMap())!!
        assertTrue(peerAddress.isNotEmpty())
        waitUntil { names.containsAll(listOf("Ann", "Bob")) } // both introductions are through before the backup closes the account
        account.saveSetting("theme", "dark")
        account.store(KeyValue("pin", byteArrayOf(1, 2, 3), "application/octet-stream", true))
        /**
         * backup returns the folder it wrote, which is created under the given temp folder.
         */
        return Backup(account, peer, peerAddress, account.backup(tempDir().path)!!)
    }

    @Test
    fun backupWritesTheFolderAndLeavesTheAccountWorking() = runBlocking {
        // An account that never registered produces no backup and returns an empty string.
        assertEquals("", startAccount().backup(tempDir().path))
        val b = backedUp()
        assertEquals("sdk_production_prod", File(b.dir).name)
        // The folder must hold exactly these three files.
        assertEquals(setOf("info.json", "pds_data.encrypted", "backup_image.jpeg"), File(b.dir).list()!!.toSet())
        val info = File(b.dir, "info.json").readText()
        // Each of the nine keys must appear as a quoted key in info.json; only their presence is
        // checked, not their values.
        listOf("version", "platform", "key_1", "key_2", "nonce", "liveness_presentation", "liveness_image_hash",
            "self_next_db_hash", "updated_date").forEach { assertTrue(it, info.contains("\"$it\"")) }

        var received: String? = null
        b.peer.setOnMessage { if (it is ChatMessage) received = it.message() }
        // A chat sent after the backup must reach the peer, which shows the account stayed
        // connected.
        b.account.send(ChatMessage.Builder().setMessage("after backup").setToIdentifier(b.peerAddress).build())
        waitUntil { received == "after backup" }
    }

    @Test
    fun restoreBringsTheAccountBackOnANewStoragePath() = runBlocking {
        val b = backedUp()
        val old = b.account.selfNextInteractor.selfDao
        // Connection ids and credential bytes are captured before the restore so the restored
        // account can be compared with them.
        val connections = old.getConnections().map { it.id }
        val credentials = b.account.storedCredentials().map { it.encodeBytes().toHexString() }
        val image = selfie()

        val restored = startAccount()
        assertFalse(restored.registered())
        // Restores into an unregistered account that was started on its own storage path.
        restored.restore(b.dir, image)

        assertTrue(restored.registered())
        assertEquals("dark", restored.getSetting("theme"))
        assertTrue(restored.selfNextInteractor.selfDao.getConnections().map { it.id }.containsAll(connections))
        val now = restored.storedCredentials()
        assertTrue(now.map { it.encodeBytes().toHexString() }.containsAll(credentials))
        val hash = Hash.sha3(image).toHexString()
        // Only credentials whose sourceImageHash equals the SHA-3 hex of the restore image are
        // kept, and they must unlock the sensitive key-value saved before the backup.
        val liveness = now.filter { it.credentialSubjectClaim("sourceImageHash") == hash }.map { Credential.fromVerifiableCredential(it) }
        assertArrayEquals(byteArrayOf(1, 2, 3), restored["pin", liveness]!!.value())
        // The stored backup image is the restore image encoded as base64url without padding.
        assertEquals(Utils.base64UrlNoPadding.encode(image), restored.selfNextInteractor.getBackupImage()!!.first)
        // the decrypted archive and its unpacked data are gone
        assertEquals(setOf("info.json", "pds_data.encrypted", "backup_image.jpeg"), File(b.dir).list()!!.toSet())

        // a backup made without an image (so none was written) restores too
        File(b.dir, "backup_image.jpeg").delete()
        val withoutImage = startAccount()
        withoutImage.restore(b.dir, selfie())
        assertTrue(withoutImage.registered())
    }

    @Test
    fun restoreFailsWithoutInfoOrWithAChangedImage() = runBlocking {
        val restored = startAccount()
        // A freshly created temp folder has no info.json.
        assertThrows(RestoreFailedException::class.java) { runBlocking { restored.restore(tempDir().path, selfie()) } }
        val b = backedUp()
        // Overwriting backup_image.jpeg with a different selfie also makes the restore fail, and
        // the account stays unregistered.
        File(b.dir, "backup_image.jpeg").writeBytes(selfie())
        assertThrows(RestoreFailedException::class.java) { runBlocking { restored.restore(b.dir, selfie()) } }
        assertFalse(restored.registered())
    }
}
