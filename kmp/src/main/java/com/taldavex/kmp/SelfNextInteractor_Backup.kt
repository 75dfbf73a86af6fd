/*
 * Backs up a SelfNextInteractor account to an encrypted folder and restores it from one, through
 * extension functions that share the interactor's account, DAO and selfnext.db path. backup writes
 * DAO records as JSON into pds_data, copies selfnext.db next to them, zips and AEAD-encrypts the
 * folder, splits the key into shares, uploads the third share with a signed liveness presentation,
 * and writes the first two shares and the nonce to info.json. restore reads info.json, uploads the
 * backup and selfie images, gets the third share from Account.backupKeyRestore after a platform
 * attestation, combines the shares, decrypts, unzips and reloads the DAO and database. Both close
 * the account before touching selfnext.db and call initAccount afterwards, so nothing else should
 * use the account during those steps.
 */
package com.taldavex.kmp

import com.taldavex.common.FileUtils
import com.taldavex.common.Platform
import com.taldavex.common.Utils
import com.taldavex.common.exception.InvalidAccountException
import com.taldavex.common.exception.InvalidCredentialException
import com.taldavex.common.exception.RestoreFailedException
import com.taldavex.common.exception.SelfException
import com.taldavex.common.toRFC3339String
import com.taldavex.persistence.model.ConnectionModel
import com.taldavex.persistence.model.KeyValueModel
import com.taldavex.persistence.model.SelfAccountModel
import com.taldavex.persistence.model.SettingModel
import com.taldavex.persistence.model.SigningRequestModel
import com.taldavex.persistence.serializer.RealmInstantSerializer
import com.taldavex.persistence.serializer.RealmUUIDSerializer
import com.taldavex.selfsdk.kmp.account.Account
import com.taldavex.selfsdk.kmp.asset.BinaryObject
import com.taldavex.selfsdk.kmp.credential.PresentationBuilder
import com.taldavex.selfsdk.kmp.credential.VerifiableCredential
import com.taldavex.selfsdk.kmp.credential.VerifiablePresentation
import com.taldavex.selfsdk.kmp.crypto.AEAD
import com.taldavex.selfsdk.kmp.crypto.Hash
import com.taldavex.selfsdk.kmp.error.SelfStatus
import com.taldavex.selfsdk.kmp.error.SelfStatusName
import com.taldavex.selfsdk.kmp.keypair.signing.PublicKey
import com.taldavex.selfsdk.kmp.platform.Attestation

import io.realm.kotlin.types.RealmInstant
import io.realm.kotlin.types.RealmUUID

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.delay
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.modules.SerializersModule

/**
 * Builds the JSON object that backup writes as info.json; every field except version, platform and
 * updated_date is a hex string.
 */
private fun SelfNextInteractor.createBackupInfo(
    key1: String,
    key2: String,
    nonce: String,
    livenessPresentation: String,
    livenessImageHash: String,
    selfNextDBHash: String,
): JsonObject {
    return buildJsonObject {
        // restore in this file reads only key_1, key_2, nonce and liveness_presentation, so the
        // version, platform, hashes and date are written but never checked on restore.
        put("version", "1.0.0")
        put("platform",  "sdk-${Platform.platformName()}")
        put("key_1", key1)
        put("key_2", key2)
        put("nonce", nonce)
        put("liveness_presentation", livenessPresentation)
        put("liveness_image_hash", livenessImageHash)
        put("self_next_db_hash", selfNextDBHash)
        put("updated_date",  TimeUtils.now().toRFC3339String())
    }
}

/**
 * get sdk backup folder path
 */
internal fun SelfNextInteractor.getSdkBackupDir(
    rootDir: String,
): String {
    // The folder name combines environment with the sandbox flag, e.g. sandbox true gives
    // "sdk_<environment>_sandbox", so sandbox and prod backups under one rootDir never overwrite
    // each other.
    val environmentName = if (sandbox) "sandbox" else "prod"
    return FileUtils.getPath(rootDir, "sdk_${environment}_${environmentName}")
}

/**
 * backup account in the backupDir
 */
suspend fun SelfNextInteractor.backup(
    rootDir: String,
): String {
    // Fails before anything on disk is touched when no account is loaded.
    val currentAccount = account ?: throw InvalidAccountException("account is not initialized")

    // create backupDir
    val backupDir = getSdkBackupDir(rootDir)
    logDebug("kmp backupDir: $backupDir")

    // clear and re-create backupDir
    if (Platform.existFileOrDirectory(backupDir)) {
        // Each backup replaces the previous one in the same folder, so the old backup is gone even
        // if a later step of this backup throws.
        Platform.deleteFileOrDirectory(backupDir)
    }
    Platform.createDirectory(backupDir)

    // create folder for pds backup data
    val pdsDataDir = FileUtils.getPath(backupDir, "pds_data")
    // create pds_data directory, if it's not exist
    if(!Platform.existFileOrDirectory(pdsDataDir))
        // backupDir was just recreated empty, so pds_data starts with no leftover files.
        Platform.createDirectory(pdsDataDir)

    // 1. serialize pds_data
    serializePDSData(pdsDataDir)

    // 2. create liveness presentation

    val backupImageInfo = getBackupImage()

    // getBackupImage yields a pair: a base64url image (decoded at the info step) and a hex-encoded
    // credential; either the pair or its parts may be null.
    val backupImageBase64 = backupImageInfo?.first

    // Prefers the credential stored with the backup image; otherwise falls back to the last
    // LivenessCredential in the account, and throws if neither exists.
    val registrationLivenessCredential = backupImageInfo?.second?.let {
        VerifiableCredential.decodeBytes(it.hexToByteArray())
    } ?: currentAccount.credentialLookupByCredentialType(arrayOf(
        "VerifiableCredential",
        "LivenessCredential"))?.lastOrNull() ?: throw InvalidCredentialException("can't found registration liveness credential")

    // The presentation holder is the credential's own subject, and the credential is its only
    // content.
    val unSignedLivenessPresentation = PresentationBuilder()
        .presentationType(arrayOf(
            "VerifiablePresentation",
            "LivenessPresentation"
        ))
        .holder(registrationLivenessCredential.credentialSubject())
        .credentialAdd(registrationLivenessCredential)
        .finish()
    // Signing needs the open account, so it must happen before closeAccount below.
    val livenessPresentation = currentAccount.presentationIssue(unSignedLivenessPresentation)

    // close account
    closeAccount()

    // copy selfnext.db to pds_data directory
    val nativeDBPath = "$pdsDataDir/selfnext.db"
    // The account is closed here so the database file is copied while nothing writes to it; the
    // hash is taken from the source, which matches the copy.
    Platform.copyFile(selfNextDbPath, nativeDBPath)
    val selfNextDBHash = Hash.sha3(Platform.readFileBinary(selfNextDbPath))
    logDebug("nativeDB:$nativeDBPath\nhash:${selfNextDBHash.toHexString()} - size:${Platform.fileSize(nativeDBPath)}")

    // reinit account
    initAccount()

    // 3. archive and secret-share encrypt the pds_data directory
    val archivePath = SelfSdkKMP.zip(pdsDataDir)
    logDebug("archive $archivePath size:${Platform.fileSize(archivePath)}")
    val encryptedPath = FileUtils.getPath(backupDir, "pds_data.encrypted")
    val nonceAndKey = AEAD.encryptFile(archivePath, encryptedPath)
    // encryptFile returns the nonce followed by the key; indices 0..6 are the 7-byte nonce, e.g. a
    // 39-byte result gives a 7-byte nonce and a 32-byte key. restore rebuilds the same layout as
    // nonce + key.
    val nonce = nonceAndKey.sliceArray(IntRange(start = 0, endInclusive = 6)) // 0.....6 7 bytes
    val privateKey = nonceAndKey.sliceArray(IntRange(start = 7, endInclusive = nonceAndKey.size -1))

    // Indices 0 and 1 go into info.json and index 2 is uploaded, so at least three shares are
    // required or indexing throws.
    val divideKeys = SelfSdkKMP.onDivideBackupKeys(privateKey)
    logDebug("encrypted $encryptedPath size:${Platform.fileSize(encryptedPath)}")
    logDebug("divideBackupKeys size:${divideKeys.size} - key length:${divideKeys.firstOrNull()?.size}")

    // remove backup origin data and archived data
    Platform.deleteFileOrDirectory(pdsDataDir)
    Platform.deleteFileOrDirectory(archivePath)

    // 4. sign and upload key_3 using liveness presentation
    // using suspendCoroutine wait until async uploadStatus callback called
    val uploadStatus = suspendCoroutine<SelfStatus?> { coroutine ->
        account!!.backupKeyCreate( livenessPresentation, divideKeys[2]) { status ->
            coroutine.resume(status)
        }
    }
    // Without the uploaded key_3 the backup could never be restored, so a failed upload fails the backup.
    logDebug("upload backup key status:${SelfStatusName.getName(uploadStatus?.code())}")
    // A null status counts as failure as well as a non-success one.
    if (uploadStatus?.success() != true) {
        throw SelfException("can't upload backup key")
    }

    // 5. create encrypted file backup info
    val livenessPresentationBytes = livenessPresentation.encodeBytes()
    // With no backup image the bytes are empty, so the stored hash is the hash of zero bytes.
    val livenessBackupImage = backupImageBase64?.let { Utils.base64UrlNoPadding.decode(it) } ?: byteArrayOf()
    val json = createBackupInfo(
        divideKeys[0].toHexString(),
        divideKeys[1].toHexString(),
        nonce.toHexString(),
        livenessPresentationBytes.toHexString(),
        Hash.sha3(livenessBackupImage).toHexString(),
        selfNextDBHash.toHexString(),
    )

    val backupFileText = json.toString()
    val backupFilePath = FileUtils.getPath(backupDir, "info.json")
    Platform.writeFileText(backupFilePath, backupFileText)
    logDebug("info.json: $backupFilePath")

    // The image file is written only when non-empty; restore then sends empty bytes as the backup
    // image.
    if(livenessBackupImage.isNotEmpty()) {
        val backupImagePath = FileUtils.getPath(backupDir, "backup_image.jpeg")
        Platform.writeFileBinary(backupImagePath, livenessBackupImage)
    }
    // The returned folder holds info.json, pds_data.encrypted and, when present,
    // backup_image.jpeg.
    return backupDir
}

/**
 * restore account from backup
 */
suspend fun SelfNextInteractor.restore(
    backupDir: String,
    selfieImage: ByteArray
) {
    // The listing is used only for logging.
    val files = Platform.getFilesInDirectory(backupDir)
    logDebug("files in $backupDir\n${files}\n")

    // 1. read info.json file
    val backupFilePath = FileUtils.getPath(backupDir, "info.json")
    // A missing info.json aborts before any upload or network call.
    if(!Platform.existFileOrDirectory(backupFilePath)) {
        logDebug("restore can't find info.json file path:$backupFilePath")
        throw RestoreFailedException("restore can't find info.json")
    }

    val livenessBackupImagePath = FileUtils.getPath(backupDir, "backup_image.jpeg")
    // The same bytes are uploaded below as the backup image object that backupKeyRestore compares
    // with the new selfie. A backup made without an image has no file, and sends empty bytes.
    val livenessBackupImageBinary = if (Platform.existFileOrDirectory(livenessBackupImagePath)) Platform.readFileBinary(livenessBackupImagePath) else byteArrayOf()
    logDebug("backup image hash:${Hash.sha3(livenessBackupImageBinary).toHexString()}")
    logDebug("restore image hash:${Hash.sha3(selfieImage).toHexString()}")

    val backupFileText = Platform.readFileText(backupFilePath)
    logDebug("info content size:${backupFileText.length}")
    val info = SelfNextInteractor.jsonSerializer.decodeFromString(JsonObject.serializer(), backupFileText)
    // Missing keys fall back to empty strings here instead of throwing; empty hex gives empty
    // bytes.
    val key1 = info["key_1"]?.jsonPrimitive?.content ?: ""
    val key2 = info["key_2"]?.jsonPrimitive?.content ?: ""
    val nonce = info["nonce"]?.jsonPrimitive?.content ?: ""
    val livenessPresentationHex = info["liveness_presentation"]?.jsonPrimitive?.content ?: ""
    val livenessPresentationBytes = livenessPresentationHex.hexToByteArray()

    // 2. create restore request
    val livenessPresentation = VerifiablePresentation.decodeBytes(livenessPresentationBytes)

    // restore image object upload
    val livenessRestoreImageObject = BinaryObject.create("image/jpg", selfieImage)
    // Each upload status is only logged; restore goes on to backupKeyRestore whatever the result.
    val restoreImageUploadStatus = suspendCoroutine<SelfStatus?> { coroutine ->
        account!!.objectUpload(livenessRestoreImageObject, true) { status ->
            coroutine.resume(status)
        }
    }
    logDebug("upload restore image status:${SelfStatusName.getName(restoreImageUploadStatus?.code())}")

    // backup image object upload
    val livenessBackupImageObject = BinaryObject.create("image/jpg", livenessBackupImageBinary)
    val backupImageUploadStatus = suspendCoroutine<SelfStatus?> { coroutine ->
        account!!.objectUpload(livenessBackupImageObject, true) { status ->
            coroutine.resume(status)
        }
    }
    logDebug("upload backup image status:${SelfStatusName.getName(backupImageUploadStatus?.code())}")

    // Filled inside the onStatus callback below and read after the coroutine resumes.
    var restoreCredentials: Array<VerifiableCredential> = emptyArray()
    // 3. backupKeyRestore
    val key3 = suspendCoroutine<ByteArray> { coroutine ->
        Account.backupKeyRestore(
            rpcAddress,
            objectAddress,
            livenessPresentation, // backup presentation
            livenessBackupImageObject, //backup image object
            livenessRestoreImageObject, // restore image object
            { integrity ->
                // onIntegrity
                val appAddress = SelfSdkKMP.applicationAddress.let {
                    // The SDK-level application address wins unless it is empty, then the
                    // interactor's own is used.
                    if (it.isEmpty()) this.applicationAddress else it
                }

                logDebug("packageName:${preferenceManager.packageName}")
                logDebug("onIntegrity hash hex: ${integrity.requestHash().toHexString()} - application address:$appAddress")
                // Attestation data is requested for this request hash, so the token ties the
                // device check to this restore call.
                val attestInfo = SelfSdkKMP.onAttestationInfo(integrity.requestHash())

                // On Android the idToken string's UTF-8 bytes go to playIntegrity; elsewhere the
                // appattest value is base64url-decoded for deviceCheck. A missing or empty value
                // becomes empty bytes in both branches.
                if (Platform.platformName() == "android") {
                    val appIntegrityToken = (attestInfo["idToken"])?.encodeToByteArray() ?: byteArrayOf()
                    Attestation.playIntegrity(PublicKey.decodeHex(appAddress), appIntegrityToken)
                } else {
                    val appIntegrityToken = (attestInfo["appattest"])?.let {
                        if (it.isEmpty()) byteArrayOf() else Utils.base64UrlNoPadding.decode(it)
                    } ?: byteArrayOf()
                    Attestation.deviceCheck(PublicKey.decodeHex(appAddress), appIntegrityToken)
                }
            }, { status, key, credentials ->
                // onStatus
                logDebug("backupKeyRestore status:${SelfStatusName.getName(status.code())}")
                // Assigned before resume so the credentials are visible once key3 is returned.
                restoreCredentials = credentials
                credentials.forEach { credential ->
                    logDebug("new credential:${credential.credentialType().toList()} - ${credential.credentialSubjectClaims()}")
                }
                coroutine.resume(key)
            }
        )
    }

    // An empty key means no share came back, and nothing can be decrypted without it.
    if(key3.isEmpty()) {
        throw RestoreFailedException("can't get backup key")
    }

    logDebug("[debug] key3 size:${key3.size}")
    // 4. recover the private key

    val originKey = SelfSdkKMP.onCombineBackupKeys(
        key1.hexToByteArray(),
        key2.hexToByteArray(),
        key3)

    // 5. Secret-share decrypt the pds_data.encrypted file
    val nonceData = nonce.hexToByteArray()
    val encryptedFile = FileUtils.getPath(backupDir, "pds_data.encrypted")
    val unencryptedFile = FileUtils.getPath(backupDir, "pds_data.decrypted")
    // nonce + key rebuilds the byte layout that encryptFile returned during backup.
    AEAD.decryptFile(encryptedFile, unencryptedFile, nonceData + originKey)
    logDebug("encrypted $encryptedFile size:${Platform.fileSize(encryptedFile)}")
    logDebug("decrypted $unencryptedFile size:${Platform.fileSize(unencryptedFile)}")
    // 6. unarchive the pds_data file
    val pdsDataDir = SelfSdkKMP.unzip(unencryptedFile)
    Platform.deleteFileOrDirectory(unencryptedFile)
    // 7. restore pds_data into the local db
    deserializePDSData(pdsDataDir)

    val pdsDataFiles = Platform.getFilesInDirectory(pdsDataDir)
    logDebug("files in $pdsDataDir\n${pdsDataFiles}\n")

    // close account
    closeAccount()

    // copy selfnext db
    val copyFrom = FileUtils.getPath(pdsDataDir, "selfnext.db")
    logDebug("copy selfNextDB from:$copyFrom - to:$selfNextDbPath")
    // Without selfnext.db in the archive, this returns before initAccount, so the new credentials
    // and the selfie are not stored. The unpacked data is deleted either way.
    if(!Platform.existFileOrDirectory(copyFrom)) {
        // Without selfnext.db in the archive this returns before initAccount, so the account stays
        // closed.
        Platform.deleteFileOrDirectory(pdsDataDir)
        return
    }

    // The account is closed, so the restored file can replace the live database.
    Platform.copyFile(copyFrom, selfNextDbPath)
    Platform.deleteFileOrDirectory(pdsDataDir)
    val selfNextDbHash = Hash.sha3(Platform.readFileBinary(selfNextDbPath))
    logDebug("selfNextDbHash:${selfNextDbHash.toHexString()} - size:${Platform.fileSize(selfNextDbPath)}")

    // reinit account
    initAccount()
    delay(1000)

    // store restoreCredentials
    restoreCredentials.forEach { credential ->
        try {
           // A credential that fails to store is logged and skipped; the rest are still stored.
           account?.credentialStore(credential)
        } catch (ex: Exception) {
            logDebug(ex.stackTraceToString())
        }
    }

    // The first returned credential is taken as the liveness result; with none, an empty hex
    // string is saved.
    val livenessResultCredential = restoreCredentials.firstOrNull()
    val encodeLivenessCredentialHex = livenessResultCredential?.encodeBytes()?.toHexString() ?: ""
    saveSelfieData("BackupImage", selfieImage, encodeLivenessCredentialHex)
}

/**
 * serialize pds_data to pds_data folder
 */
suspend fun SelfNextInteractor.serializePDSData(
    pdsDataDir: String,
) {
    // get self account model
    val selfAccount = selfDao.getSelfAccount() ?: return
    // Same settings as in deserializePDSData; they must match so the files written here decode
    // there. encodeDefaults writes default values, explicitNulls false omits null properties, and
    // the contextual serializers handle RealmInstant and RealmUUID fields.
    val backupJsonSerialize = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
        explicitNulls = false
        serializersModule = SerializersModule {
            contextual(RealmInstant::class, RealmInstantSerializer)
            contextual(RealmUUID::class, RealmUUIDSerializer)
        }
    }

    // store self account to file path json pds_data/self_account.json
    val selfAccountText = backupJsonSerialize.encodeToString(SelfAccountModel.serializer() ,selfAccount)
    // With no self account the function returned above, and pds_data then holds only the database
    // copy, although deserializePDSData reads self_account.json without checking it exists.
    val selfAccountPath = FileUtils.getPath(pdsDataDir, "self_account.json")
    Platform.writeFileText(selfAccountPath, selfAccountText)

    // store key value list model to file path json pds_data/key_values.json
    val keyValueModels = selfDao.getKeyValueModels()
    // Each list is written whole as a JSON array; an empty table gives an empty array file.
    val keyValuesText = backupJsonSerialize.encodeToString(ListSerializer(KeyValueModel.serializer()), keyValueModels)
    val keyValuesPath = FileUtils.getPath(pdsDataDir, "key_values.json")
    Platform.writeFileText(keyValuesPath, keyValuesText)

    // store connection list model to file path json pds_data/connections.json
    val connectionModels = selfDao.getConnections()
    val connectionsText = backupJsonSerialize.encodeToString(ListSerializer(ConnectionModel.serializer()), connectionModels)
    val connectionsPath = FileUtils.getPath(pdsDataDir, "connections.json")
    Platform.writeFileText(connectionsPath, connectionsText)

    // store setting list model to file path json pds_data/settings.json
    val settingModels = selfDao.getAllSettings()
    val settingText = backupJsonSerialize.encodeToString(ListSerializer(SettingModel.serializer()), settingModels)
    val settingPath = FileUtils.getPath(pdsDataDir, "settings.json")
    Platform.writeFileText(settingPath, settingText)

    // store signing request model to file path json pds_data/signing_requests.json
    val models = selfDao.getSigningRequests()
    val signingRequestText = backupJsonSerialize.encodeToString(ListSerializer(SigningRequestModel.serializer()), models)
    val signingRequestPath = FileUtils.getPath(pdsDataDir, "signing_requests.json")
    Platform.writeFileText(signingRequestPath, signingRequestText)

    logDebug("serializePDSData")
}

/**
 * deserialize pds_data folder files to local db
 */
suspend fun SelfNextInteractor.deserializePDSData(
    pdsDataDir: String
) {
    // clear pds data
    selfDao.deleteAllData()

    // Runs after deleteAllData, so every table starts empty and only records in the files come
    // back.
    val backupJsonSerialize = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
        explicitNulls = false
        serializersModule = SerializersModule {
            contextual(RealmInstant::class, RealmInstantSerializer)
            contextual(RealmUUID::class, RealmUUIDSerializer)
        }
    }
    // read self account file
    val selfAccountTextPath = FileUtils.getPath(pdsDataDir, "self_account.json")
    // self_account.json is read without an existence check, unlike the four list files below.
    val selfAccountText = Platform.readFileText(selfAccountTextPath)
    val selfAccountModel = backupJsonSerialize.decodeFromString(SelfAccountModel.serializer(), selfAccountText)
    selfDao.saveOrUpdateSelfAccount(selfAccountModel)

    // read key value list
    val keyValuesTextPath = FileUtils.getPath(pdsDataDir, "key_values.json")
    // A missing list file is skipped, leaving that table empty after the wipe above.
    if (Platform.existFileOrDirectory(keyValuesTextPath)) {
        val keyValuesText = Platform.readFileText(keyValuesTextPath)
        val keyValueModels = backupJsonSerialize.decodeFromString(ListSerializer(KeyValueModel.serializer()), keyValuesText)
        // save key value models
        keyValueModels.forEach {
            // Models are saved one at a time.
            selfDao.saveKeyValueModel(it)
        }
    }

    // read connection file list
    val connectionsPath = FileUtils.getPath(pdsDataDir, "connections.json")
    if (Platform.existFileOrDirectory(connectionsPath)) {
        val connectionsText = Platform.readFileText(connectionsPath)
        val connectionModels = backupJsonSerialize.decodeFromString(ListSerializer(ConnectionModel.serializer()), connectionsText)
        // save connection models
        connectionModels.forEach {
            selfDao.saveConnection(it)
        }
    }

    // read setting file list
    val settingsPath = FileUtils.getPath(pdsDataDir, "settings.json")
    if (Platform.existFileOrDirectory(settingsPath)) {
        val settingsText = Platform.readFileText(settingsPath)
        val settingModels = backupJsonSerialize.decodeFromString(ListSerializer(SettingModel.serializer()), settingsText)
        // save setting models
        settingModels.forEach {
            selfDao.saveSetting(it)
        }
    }

    // read signing requests
    val signingRequestsPath = FileUtils.getPath(pdsDataDir, "signing_requests.json")
    if (Platform.existFileOrDirectory(signingRequestsPath)) {
        val signingRequestsText = Platform.readFileText(signingRequestsPath)
        val signingRequestModels = backupJsonSerialize.decodeFromString(ListSerializer(SigningRequestModel.serializer()), signingRequestsText)
        // save signing request models
        signingRequestModels.forEach {
            // Signing requests are restored last, after connections and settings.
            selfDao.saveSigningRequest(it)
        }
    }

    logDebug("deserializePDSData")
}
