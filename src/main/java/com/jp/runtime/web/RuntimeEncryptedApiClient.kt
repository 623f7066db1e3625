/*
 * Sends requests to a runtime API under a per-installation identity: each call loads or creates a
 * stored device ID and random credential, enrolls that device once, encrypts any JSON body with
 * AES-GCM, signs the request with an HMAC, and decrypts the response when the server marks it
 * encrypted. Control runs from get/post through request, which turns non-2xx statuses into
 * exceptions, into exchange, which retries once after invalidating the endpoint, and into
 * exchangeOnce, which does one round trip. exchangeOnce handles two 401 cases itself: a clock
 * mismatch, corrected from the Date header, and an unknown device, which clears enrollment and
 * enrolls again. Keys are derived anew from the identity on each use, and the state kept between
 * calls is the in-memory clock offset plus two preference files.
 */
package com.jp.runtime.web

import android.content.Context
import android.os.Build
import android.util.Base64
import android.util.Log
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

internal object RuntimeEncryptedApiClient {
    /**
     * Holds the device ID and credential; invalidateEnrollment never clears this file, so
     * re-enrollment reuses the same identity and keys.
     */
    private const val IDENTITY_PREFERENCES = "runtime-device-identity"
    /**
     * Holds only ENROLLED_ID, the device ID whose enrollment last succeeded.
     */
    private const val CLIENT_STATE_PREFERENCES = "jp-native-api-crypto"
    private const val INSTALLATION_ID = "installation-id"
    private const val CREDENTIAL = "credential"
    private const val ENROLLED_ID = "enrolled-id"
    /**
     * Sent as Content-Type on encrypted request bodies and matched by prefix in isEncrypted, so a
     * response type with parameters still counts.
     */
    private const val CRYPTO_CONTENT_TYPE = "application/vnd.jp.encrypted+json"

    private val random = SecureRandom()
    private val enrollmentLock = Any()
    /**
     * Server time minus local time in milliseconds, written by applyDateHeader, added by prepare
     * and reset by invalidateEnrollment; volatile so a value written on one request thread is seen
     * by others.
     */
    @Volatile private var clockOffsetMillis: Long = 0
    private val TRANSIENT_UPSTREAM_STATUSES = setOf(408, 502, 503, 504)
    /**
     * Compared against lowercased caller header names in exchangeOnce; any other header in
     * requestHeaders is dropped without error.
     */
    private val FORWARDED_HEADERS = setOf(
        "accept-language",
        "if-none-match",
        "if-match",
        "if-modified-since",
        "if-unmodified-since",
        "idempotency-key",
        "x-adult-content",
        "x-captcha-token",
        "x-client-build",
        "x-client-version",
        "x-device-model",
        "x-os-version",
    )

    fun get(context: Context, path: String): JSONObject = request(context, path, "GET", null)

    fun post(context: Context, path: String, body: JSONObject): JSONObject =
        request(context, path, "POST", body)

    /**
     * Turns the raw response into JSON: any status outside 200..299 throws IllegalStateException
     * such as native_api_404, an empty 2xx body yields an empty JSONObject, and any other body
     * must parse as a JSON object or the constructor throws.
     */
    fun request(
        context: Context,
        path: String,
        method: String,
        body: JSONObject?,
        retryUnknownDevice: Boolean = true,
    ): JSONObject {
        val response = exchange(
            context = context,
            path = path,
            method = method,
            body = body,
            retryUnknownDevice = retryUnknownDevice,
        )
        if (response.status !in 200..299) {
            throw IllegalStateException("native_api_${response.status}")
        }
        if (response.body.isEmpty()) return JSONObject()
        return JSONObject(String(response.body, StandardCharsets.UTF_8))
    }

    /** Sends an encrypted request, retrying once against a fresh endpoint on transient upstream statuses or I/O failure. */
    fun exchange(
        context: Context,
        path: String,
        method: String,
        body: JSONObject?,
        requestHeaders: Map<String, String> = emptyMap(),
        retryUnknownDevice: Boolean = true,
        logIntent: Boolean = false,
    ): RuntimeApiResponse {
        val applicationContext = context.applicationContext
        // The intent (method and path, without the query) goes to the log; the body never does.
        if (logIntent) Log.i("JpNativeApi", "$method ${path.substringBefore('?')}")
        // If this first attempt throws IOException, the endpoint is invalidated and a second
        // attempt is returned directly, so its own IOException propagates and its status is not
        // checked again.
        val response = try {
            exchangeOnce(
                applicationContext,
                path,
                method,
                body,
                requestHeaders,
                retryUnknownDevice,
                true,
            )
        } catch (_: IOException) {
            RuntimeApiEndpoint.INSTANCE.invalidate(applicationContext)
            return exchangeOnce(applicationContext, path, method, body, requestHeaders, retryUnknownDevice, true)
        }
        // Example: a 503 on the first attempt invalidates the endpoint and the retry's response is
        // returned whatever its status, so exchange makes at most two attempts.
        if (!isTransientUpstream(response.status)) return response
        RuntimeApiEndpoint.INSTANCE.invalidate(applicationContext)
        return exchangeOnce(applicationContext, path, method, body, requestHeaders, retryUnknownDevice, true)
    }

    /**
     * Recurses for two 401 recoveries, each turned off in the recursive call by its flag, so one
     * call makes at most three round trips: CLOCK then UNKNOWN_DEVICE, or the reverse.
     */
    private fun exchangeOnce(
        applicationContext: Context,
        path: String,
        method: String,
        body: JSONObject?,
        requestHeaders: Map<String, String>,
        retryUnknownDevice: Boolean,
        retryClock: Boolean,
    ): RuntimeApiResponse {
        // The path is joined onto the origin and into newline-separated signing and AAD strings,
        // so a CR or LF would shift those fields; a failing check throws IllegalArgumentException.
        require(path.startsWith("/api/v1/") && !path.contains("\r") && !path.contains("\n"))
        val identity = identity(applicationContext)
        // Runs before prepare so a Date header from a fresh enrollment has already updated the
        // clock offset that prepare reads for the timestamp.
        ensureEnrolled(applicationContext, identity)
        val prepared = prepare(identity, method, path, body)
        val connection = open(applicationContext, path, method)
        // Signature headers go first; the allowlist holds none of them nor Content-Type, so
        // forwarded caller headers cannot replace them.
        prepared.headers.forEach(connection::setRequestProperty)
        requestHeaders.forEach { (name, value) ->
            val lower = name.lowercase(Locale.ROOT)
            // Values over 8192 characters or containing a line break are skipped rather than
            // trimmed.
            if (lower in FORWARDED_HEADERS && value.length <= 8192 &&
                !value.contains('\r') && !value.contains('\n')
            ) {
                connection.setRequestProperty(name, value)
            }
        }
        // Session bearer token, separate from the device credential in X-JP-Runtime-Authorization;
        // the header is left out when no token is returned.
        RuntimeClientSession.INSTANCE.accessToken(applicationContext)?.let {
            connection.setRequestProperty("Authorization", "Bearer $it")
        }
        val requestBody = prepared.body
        // Only a non-empty encrypted body opens the output stream; fixed-length mode sends exactly
        // that many bytes, so a GET writes nothing.
        if (requestBody != null) {
            connection.doOutput = true
            connection.setFixedLengthStreamingMode(requestBody.size)
        }
        try {
            requestBody?.let { bytes -> connection.outputStream.use { it.write(bytes) } }
            val status = connection.responseCode
            // The error stream may be null, in which case the body becomes an empty array and
            // classifyCryptoProblem returns null for it.
            val source = if (status in 200..299) connection.inputStream else connection.errorStream
            val encrypted = source?.use { it.readBytes() } ?: ByteArray(0)
            // Every 401 resets the clock offset from its Date header, even when the cause is not
            // the clock, so any retry below signs with the corrected time.
            if (status == 401) {
                applyDateHeader(connection.getHeaderField("Date"))
            }
            // The 401 body is classified as plain JSON before any decryption step.
            return if (
                status == 401 &&
                    retryClock &&
                    classifyCryptoProblem(encrypted) == CryptoProblem.CLOCK
            ) {
                // Retry once with the clock offset taken from the 401 response's Date header.
                exchangeOnce(
                    applicationContext,
                    path,
                    method,
                    body,
                    requestHeaders,
                    retryUnknownDevice,
                    retryClock = false,
                )
            } else if (
                status == 401 &&
                    retryUnknownDevice &&
                    classifyCryptoProblem(encrypted) == CryptoProblem.UNKNOWN_DEVICE
            ) {
                // With ENROLLED_ID removed, ensureEnrolled in the recursive call enrolls the same
                // stored device ID and credential again.
                invalidateEnrollment(applicationContext)
                exchangeOnce(
                    applicationContext,
                    path,
                    method,
                    body,
                    requestHeaders,
                    retryUnknownDevice = false,
                    retryClock = retryClock,
                )
            } else {
                // An unmarked body, such as a plain error, is returned as received; a marked one
                // must decrypt or decrypt throws.
                val plain = if (isEncrypted(connection)) {
                    decrypt(identity, prepared, status, encrypted)
                } else {
                    encrypted
                }
                // Multi-valued headers are joined with ", " and cut to 8192 characters; the null
                // key that HttpURLConnection uses for the status line is skipped, and Content-Type
                // is then overwritten whatever the server sent.
                val headers = buildMap {
                    connection.headerFields.forEach { (key, values) ->
                        if (key != null && values != null) {
                            put(key, values.joinToString(", ").take(8192))
                        }
                    }
                    put("Content-Type", "application/json")
                }
                RuntimeApiResponse(status, headers, plain)
            }
        } finally {
            // Recursive retries open their own connections, so this one is closed only after the
            // nested call has returned.
            connection.disconnect()
        }
    }

    private fun invalidateEnrollment(context: Context) {
        // Forget the clock offset and enrollment so the next request enrolls again.
        clockOffsetMillis = 0
        // apply writes to disk later but updates the in-memory preferences at once, so the next
        // ensureEnrolled already sees the removal.
        context.getSharedPreferences(CLIENT_STATE_PREFERENCES, Context.MODE_PRIVATE)
            .edit()
            .remove(ENROLLED_ID)
            .apply()
    }

    enum class CryptoProblem { CLOCK, UNKNOWN_DEVICE }

    /**
     * Returns null for any body that is not a JSON object, such as an empty or encrypted one;
     * CLOCK needs code crypto_required, while UNKNOWN_DEVICE needs code unauthorized with the
     * exact detail text below.
     */
    internal fun classifyCryptoProblem(bytes: ByteArray): CryptoProblem? {
        val error = runCatching {
            JSONObject(String(bytes, StandardCharsets.UTF_8))
        }.getOrNull() ?: return null
        return when {
            error.optString("code") == "crypto_required" -> CryptoProblem.CLOCK
            error.optString("code") == "unauthorized" &&
                error.optString("detail") == "invalid device credential" ->
                CryptoProblem.UNKNOWN_DEVICE
            else -> null
        }
    }

    /**
     * Probes the status path with 2.5-second timeouts only to read the Date header; any status is
     * accepted, the body is never read, and an empty url does nothing.
     */
    fun alignClock(url: String) {
        if (url.isEmpty()) return
        try {
            val connection = (URL(url + "/api/v1/status").openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 2_500
                readTimeout = 2_500
                instanceFollowRedirects = false
                useCaches = false
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Cache-Control", "no-cache")
            }
            try {
                // Reading responseCode sends the request and waits for headers; the value itself
                // is unused.
                connection.responseCode
                applyDateHeader(connection.getHeaderField("Date"))
            } finally {
                connection.disconnect()
            }
        } catch (_: Throwable) {
            // Time synchronization is best-effort.
        }
    }

    /**
     * Example: a Date header equal to 1,700,000,010,000 ms while the local clock reads
     * 1,700,000,000,000 gives an offset of +10,000, so prepare stamps requests ten seconds ahead;
     * blank or unparseable headers leave the offset unchanged.
     */
    private fun applyDateHeader(value: String?) {
        if (value.isNullOrBlank()) return
        val trusted = runCatching {
            ZonedDateTime.parse(value, DateTimeFormatter.RFC_1123_DATE_TIME)
        }.getOrNull() ?: return
        clockOffsetMillis = trusted.toInstant().toEpochMilli() - System.currentTimeMillis()
    }

    /**
     * Double-checked: the unlocked read skips the lock once enrolled, and the second read inside
     * the lock lets only one of several concurrent first requests enroll. The enrollment body is
     * plain JSON carrying the credential itself, with no signature; a non-2xx status throws
     * native_enrollment_<status> and leaves ENROLLED_ID unset, so the next call tries again.
     */
    private fun ensureEnrolled(context: Context, identity: Identity) {
        val preferences = context.getSharedPreferences(CLIENT_STATE_PREFERENCES, Context.MODE_PRIVATE)
        if (preferences.getString(ENROLLED_ID, null) == identity.deviceId) return
        synchronized(enrollmentLock) {
            if (preferences.getString(ENROLLED_ID, null) == identity.deviceId) return
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            val body = JSONObject()
                .put("credential", identity.credential)
                .put("application_key", "jp")
                .put("platform", "android")
                .put(
                    "device_model",
                    "${Build.MANUFACTURER} ${Build.MODEL}".trim().take(120),
                )
                .put("os_version", Build.VERSION.RELEASE.take(60))
                .put("app_version", packageInfo.versionName.orEmpty().take(60))
                .put("app_build", packageInfo.longVersionCode)
                .toString()
                .toByteArray(StandardCharsets.UTF_8)
            // Uses the same open as normal requests, so origin, timeouts and fixed headers match.
            val connection = open(context, "/api/v1/runtime/devices:enroll", "POST")
            connection.doOutput = true
            connection.setFixedLengthStreamingMode(body.size)
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setRequestProperty("X-Device-ID", identity.deviceId)
            try {
                connection.outputStream.use { it.write(body) }
                val status = connection.responseCode
                if (status !in 200..299) {
                    connection.errorStream?.close()
                }
                if (status !in 200..299) error("native_enrollment_$status")
                connection.getHeaderField("Date")?.let(::applyDateHeader)
                // commit writes synchronously, and check throws IllegalStateException if the write
                // fails.
                check(preferences.edit().putString(ENROLLED_ID, identity.deviceId).commit())
            } finally {
                connection.disconnect()
            }
        }
    }

    /**
     * deviceId is a random UUID string; credential is 32 random bytes in unpadded URL-safe Base64,
     * 43 characters.
     */
    data class Identity(
        val deviceId: String,
        val credential: String,
    )

    /**
     * Three 32-byte keys from keys(), each sized for AES-256 or HMAC-SHA256.
     */
    data class Keys(
        val requestAuth: ByteArray,
        val requestBody: ByteArray,
        val responseBody: ByteArray,
    )

    /**
     * Kept after sending so decrypt can rebuild the response AAD from the request's method, uri,
     * timestamp and nonce.
     */
    data class Prepared(
        val method: String,
        val uri: String,
        val timestamp: Long,
        val nonce: ByteArray,
        val body: ByteArray?,
        val headers: Map<String, String>,
    )

    /**
     * Returns the stored pair only when both values are non-blank; otherwise both are regenerated
     * and overwritten, and the new device ID no longer matches ENROLLED_ID, so the next
     * ensureEnrolled enrolls it.
     */
    private fun identity(context: Context): Identity {
        val preferences = context.getSharedPreferences(IDENTITY_PREFERENCES, Context.MODE_PRIVATE)
        val storedDeviceId = preferences.getString(INSTALLATION_ID, null)
        val storedCredential = preferences.getString(CREDENTIAL, null)
        if (
            !storedDeviceId.isNullOrBlank() &&
            !storedCredential.isNullOrBlank()
        ) {
            return Identity(storedDeviceId, storedCredential)
        }

        val secretBytes = ByteArray(32)
        random.nextBytes(secretBytes)
        val credential = secretBytes.encode()
        val deviceId = UUID.randomUUID().toString()
        val committed = preferences.edit()
            .putString(INSTALLATION_ID, deviceId)
            .putString(CREDENTIAL, credential)
            .commit()
        check(committed)

        return Identity(deviceId, credential)
    }

    private fun prepare(identity: Identity, method: String, uri: String, body: JSONObject?): Prepared {
        // Seconds of corrected time; example: 1,700,000,000,500 ms plus an offset of 2,000 gives
        // 1,700,000,002.
        val timestamp = (System.currentTimeMillis() + clockOffsetMillis) / 1_000L
        // The same 12 bytes serve as the GCM IV for the body and, encoded, as the X-JP-Nonce
        // header.
        val nonce = ByteArray(12).also(random::nextBytes)
        val nonceText = nonce.encode()
        val keys = keys(identity)
        val plaintext = body?.toString()?.toByteArray(StandardCharsets.UTF_8)
        // A null or empty body yields zero bytes, so the body hash below is SHA-256 of an empty
        // array and no Content-Type is set.
        val encryptedBody = if (plaintext == null || plaintext.isEmpty()) {
            ByteArray(0)
        } else {
            // The AAD binds the ciphertext to this method, path, timestamp, nonce and device, so
            // decryption with any other values fails the GCM tag check.
            val aad = "jp-api-request-v1\n$method\n$uri\n$timestamp\n$nonceText\n${identity.deviceId}"
                .toByteArray(StandardCharsets.UTF_8)
            JSONObject()
                .put("v", 1)
                .put("alg", "A256GCM")
                .put("ts", timestamp)
                .put("data", aesGcm(Cipher.ENCRYPT_MODE, keys.requestBody, nonce, plaintext, aad).encode())
                .toString()
                .toByteArray(StandardCharsets.UTF_8)
        }

        // Lowercase hex, 64 characters, computed over the encrypted envelope rather than the
        // plaintext.
        val bodyHash = sha256(encryptedBody).joinToString("") { "%02x".format(it) }
        val signingBytes = "$method\n$uri\n$timestamp\n$nonceText\n$bodyHash"
            .toByteArray(StandardCharsets.UTF_8)
        val headers = mutableMapOf(
            "X-Device-ID" to identity.deviceId,
            "X-JP-Runtime-Authorization" to "Bearer ${identity.credential}",
            "X-JP-Crypto-Version" to "1",
            "X-JP-Timestamp" to timestamp.toString(),
            "X-JP-Nonce" to nonceText,
            "X-JP-Signature" to hmac(keys.requestAuth, signingBytes).encode(),
        )
        if (encryptedBody.isNotEmpty()) {
            headers["Content-Type"] = CRYPTO_CONTENT_TYPE
        }
        return Prepared(
            method = method,
            uri = uri,
            timestamp = timestamp,
            nonce = nonce,
            body = encryptedBody.takeIf { it.isNotEmpty() },
            headers = headers,
        )
    }

    /**
     * Redirects are not followed and caching is off, so every call reaches the origin currently
     * returned by the endpoint.
     */
    private fun open(context: Context, path: String, method: String): HttpURLConnection {
        val origin = RuntimeApiEndpoint.INSTANCE.origin(context)
        val connection = URL(origin + path).openConnection() as HttpURLConnection
        connection.requestMethod = method
        connection.connectTimeout = 3_000
        connection.readTimeout = 8_000
        connection.instanceFollowRedirects = false
        connection.useCaches = false
        connection.setRequestProperty("Cache-Control", "no-cache")
        connection.setRequestProperty("Accept", "application/json, application/problem+json")
        connection.setRequestProperty("X-Client-App", "jp")
        connection.setRequestProperty("X-Client-Platform", "android")
        return connection
    }

    /**
     * Either marker is enough: the crypto version header equal to "1", or a content type starting
     * with the encrypted type.
     */
    private fun isEncrypted(connection: HttpURLConnection): Boolean =
        connection.getHeaderField("X-JP-Crypto-Version") == "1" ||
            (connection.contentType ?: "").lowercase(Locale.ROOT).startsWith(CRYPTO_CONTENT_TYPE)

    private fun isTransientUpstream(status: Int): Boolean =
        status in TRANSIENT_UPSTREAM_STATUSES

    /**
     * The envelope must declare version 1 and A256GCM, or check throws IllegalStateException. The
     * IV comes from the response, while the AAD uses the request's nonce plus the status code, so
     * a body decrypts only for the request and status it was sealed for; a tag mismatch makes
     * doFinal throw.
     */
    private fun decrypt(identity: Identity, prepared: Prepared, status: Int, encrypted: ByteArray): ByteArray {
        val envelope = JSONObject(String(encrypted, StandardCharsets.UTF_8))
        check(
            envelope.optInt("v") == 1 &&
                envelope.optString("alg") == "A256GCM",
        )
        val nonce = envelope.getString("nonce").decode()
        check(nonce.size == 12)
        val nonceText = prepared.nonce.encode()
        val aad = "jp-api-response-v1\n${prepared.method}\n${prepared.uri}\n$status\n${prepared.timestamp}\n$nonceText\n${identity.deviceId}"
            .toByteArray(StandardCharsets.UTF_8)
        return aesGcm(
            Cipher.DECRYPT_MODE,
            keys(identity).responseBody,
            nonce,
            envelope.getString("data").decode(),
            aad,
        )
    }

    /**
     * Extract-then-expand: salt is SHA-256 of a fixed label, a NUL byte and the device ID; the
     * pseudo-random key is HMAC of the credential under that salt; each key is one HMAC block of
     * label followed by byte 1.
     */
    private fun keys(identity: Identity): Keys {
        val salt = sha256("jp-api-v1\u0000${identity.deviceId}".toByteArray(StandardCharsets.UTF_8))
        val credentialBytes = identity.credential.toByteArray(StandardCharsets.UTF_8)
        val prk = hmac(salt, credentialBytes)
        return Keys(
            requestAuth = expand(prk, "jp-api-request-auth-v1"),
            requestBody = expand(prk, "jp-api-request-body-v1"),
            responseBody = expand(prk, "jp-api-response-body-v1"),
        )
    }

    private fun expand(prk: ByteArray, label: String): ByteArray =
        hmac(prk, label.toByteArray(StandardCharsets.UTF_8) + byteArrayOf(1))

    /**
     * Creates a new Mac on every call, since Mac instances are not thread-safe and this object is
     * shared across request threads.
     */
    private fun hmac(key: ByteArray, data: ByteArray): ByteArray =
        Mac.getInstance("HmacSHA256").apply {
            init(SecretKeySpec(key, "HmacSHA256"))
        }.doFinal(data)

    private fun sha256(data: ByteArray): ByteArray =
        MessageDigest.getInstance("SHA-256").digest(data)

    private fun aesGcm(
        mode: Int,
        key: ByteArray,
        nonce: ByteArray,
        input: ByteArray,
        aad: ByteArray,
    ): ByteArray =
        Cipher.getInstance("AES/GCM/NoPadding").apply {
            // 128-bit tag; encryption appends it to the output and decryption verifies it before
            // returning any plaintext.
            init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
            updateAAD(aad)
        }.doFinal(input)

    /**
     * Unpadded, unwrapped URL-safe Base64; decode must use the same flags, and a 12-byte nonce
     * encodes to 16 characters.
     */
    private fun ByteArray.encode(): String =
        Base64.encodeToString(this, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)

    private fun String.decode(): ByteArray =
        Base64.decode(this, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
}
