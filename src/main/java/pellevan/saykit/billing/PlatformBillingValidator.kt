/*
 * Validates in-app purchases. It first checks the platform signature locally with an RSA public
 * key read from app resources, then sends the verdict and order details as JSON to a remote
 * validator, and finally maps the HTTP outcome to a VerificationResult. validateInternalPurchase
 * runs verifySignature, then serializeRequest, then validateOnServer; validateExternalPurchase
 * sends a ready-made JSON receipt straight to validateOnServer. Services such as dispatchers, the
 * logger, the HTTP client, analytics and identifiers reach the class through delegation to the
 * service locator. Failures are logged and tracked, then returned as Error, Unverified or null
 * rather than thrown, except for coroutine cancellation.
 */
package pellevan.saykit.billing

import android.util.Base64
import java.security.KeyFactory
import java.security.spec.X509EncodedKeySpec
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import pellevan.saykit.R
import pellevan.saykit.util.NetworkError
import pellevan.shared.util.asString
import pellevan.shared.util.trimOrNullIfBlank

/**
 * Kotlin interface delegation forwards every BillingServices member used below (dispatchers,
 * httpClient, errorHandler and the rest) to the given services object.
 */
internal class PlatformBillingValidator(
    services: ServiceLocator,
) : BillingDependencies, BillingServices by services {

    suspend fun validateInternalPurchase(
        price: Float,
        productId: String,
        orderId: String,
        packageName: String,
        signature: String,
        signedData: String,
    ): VerificationResult {
        val result = withContext(dispatchers.io) {
            // verifySignature returns null when the key is missing or any step throws, so the
            // comparison with true folds null and false into invalid. For example, a blank license
            // resource gives null, so isValid is false and status is 2.
            val isValid = verifySignature(signedData, signature) == true
            val status = if (isValid) 0 else 2
            // The request is built and sent even when the local check fails; only status carries
            // the local verdict to the server.
            val request = BillingValidationRequest(
                sandbox = false,
                status = status,
                price = price,
                productId = productId,
                transactionId = orderId,
                payload = BillingValidationRequest.Payload(
                    type = "android",
                    data = BillingValidationRequest.Payload.Data(
                        packageName = packageName,
                        signature = signature,
                        signature2 = signature,
                        data = signedData,
                    ),
                ),
            )
            val requestJson = serializeRequest(request)
            // If Gson cannot serialize the request, no network call is made and the caller gets
            // Error.
            if (requestJson == null) {
                VerificationResult.Error
            } else {
                validateOnServer(requestJson)
            }
        }
        withContext(dispatchers.io) {
            Log.log(logger, TAG, "validateInternalPurchase", "result=$result")
        }
        return result
    }

    suspend fun validateOnServer(requestJson: String): VerificationResult {
        Log.log(logger, TAG, "validateOnServer", "requestJson=$requestJson")
        // The path is iap/verify/<appId>. The client_time and edid parameters are added only when
        // their values are non-null, so the query may have five to seven parameters.
        val uri = HttpUrl.Builder().apply {
            scheme("https")
            host("live.validator.example")
            addPathSegment("iap")
            addPathSegment("verify")
            addPathSegment(appId.value)
            addQueryParameter("idfa", advertisingIdentifier.id)
            addQueryParameter("idfv", vendorIdentifier.id)
            addQueryParameter("saykit", saykitConfig.value.asString)
            addQueryParameter("ts", currentDuration.value.inWholeSeconds.asString)
            addQueryParameter("version", appInfo.version.name)
            currentDateTime.valueWithTimezone?.let {
                addQueryParameter("client_time", it)
            }
            extendedDeviceId.id?.let {
                addQueryParameter("edid", it)
            }
        }.build()

        // Cancellation is rethrown, every other failure is kept as a result
        val result = try {
            Result.success(
                withContext(dispatchers.default) {
                    // The post runs on the default dispatcher, and any exception it throws is
                    // captured in result instead of leaving this method.
                    httpClient.post(uri, requestJson)
                }
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Result.failure(e)
        }

        // Every transport failure is reported to errorHandler as unsuccessful and logged with the
        // request JSON. Only a NetworkError is also recorded to Crashlytics, and both branches
        // return Error.
        val error = result.exceptionOrNull()
        if (error != null) {
            errorHandler.report(false, error.message, null)
            val included = "request=$requestJson"
            if (error is NetworkError) {
                Log.log(
                    logger = logger,
                    tag = TAG,
                    block = "validateOnServer",
                    message = included,
                    throwable = error,
                )
                analytics.track("sk_exception", details = included, errorMessage = error.message)
                crashReporter.crashlytics.recordException(error)
            } else {
                Log.log(
                    logger = logger,
                    tag = TAG,
                    block = "validateOnServer",
                    message = included,
                    throwable = error,
                )
                analytics.track("sk_exception", details = included, errorMessage = error.message)
            }
            return VerificationResult.Error
        }

        val response = result.getOrThrow()
        Log.log(logger, TAG, "validateOnServer", "response code: ${response.code}")
        // A failure while reading the body yields null, so a successful response with an
        // unreadable body is treated like one with no body.
        val body = try {
            response.body?.readString()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            null
        }
        // The mapping works like this. A success code with no body gives Unverified(null). A body
        // that cannot be parsed gives Unverified(body). Any parsed body gives Verified, whether or
        // not parsed.isSuccess is true; that flag only changes what errorHandler receives. A
        // non-success code, for example 500, reports "500: <message>" and gives Unverified(body).
        return when {
            response.isSuccessful -> {
                when (body) {
                    null -> {
                        errorHandler.report(false, "Response body is null", null)
                        VerificationResult.Unverified(null)
                    }
                    else -> {
                        val parsed = parseResponse(body)
                        if (parsed == null) {
                            errorHandler.report(false, "Failed to deserialize response", body)
                            VerificationResult.Unverified(body)
                        } else {
                            if (parsed.isSuccess) {
                                errorHandler.report(true, "Success", body)
                            } else {
                                errorHandler.report(false, "Response isn't success", body)
                            }
                            VerificationResult.Verified(
                                parsedResponse = parsed,
                                rawResponse = body,
                            )
                        }
                    }
                }
            }
            else -> {
                errorHandler.report(false, "${response.code}: ${response.message}", body)
                VerificationResult.Unverified(body)
            }
        }
    }

    /**
     * Only a Verified result yields its raw body; Error and Unverified both become null. A
     * Verified result whose parsed response is not a success still returns its body here.
     */
    suspend fun validateExternalPurchase(receiptJson: String): String? {
        val response = withContext(dispatchers.io) {
            (validateOnServer(receiptJson) as? VerificationResult.Verified)?.rawResponse
        }
        withContext(dispatchers.io) {
            Log.log(logger, TAG, "validateExternalPurchase", "response=$response")
        }
        return response
    }

    /**
     * A Gson failure is logged, tracked as sk_exception, recorded to Crashlytics and turned into
     * null; the JSON is logged before parsing is attempted.
     */
    fun parseRequest(json: String): BillingValidationRequest? {
        val included = "json=$json"
        Log.log(logger, TAG, "parseRequest", included)
        return gsonProvider.gson.runCatching {
            fromJson(json, BillingValidationRequest::class.java)
        }
            .onFailure { error ->
                Log.log(
                    logger = logger,
                    tag = TAG,
                    block = "parseRequest",
                    message = included,
                    throwable = error,
                )
                analytics.track("sk_exception", details = included, errorMessage = error.message)
                crashReporter.crashlytics.recordException(error)
            }
            .getOrNull()
    }

    /**
     * It uses the same failure handling as parseRequest. A null result here makes
     * validateInternalPurchase return Error.
     */
    fun serializeRequest(request: BillingValidationRequest): String? {
        val included = "request=$request"
        Log.log(logger, TAG, "BillingValidationRequest.toJson", included)
        return gsonProvider.gson.runCatching {
            toJson(request)
        }
            .onFailure { error ->
                Log.log(
                    logger = logger,
                    tag = TAG,
                    block = "BillingValidationRequest.toJson",
                    message = included,
                    throwable = error,
                )
                analytics.track("sk_exception", details = included, errorMessage = error.message)
                crashReporter.crashlytics.recordException(error)
            }
            .getOrNull()
    }

    /**
     * A null result here makes validateOnServer return Unverified with the raw body.
     */
    fun parseResponse(json: String): BillingValidationResponse? {
        val included = "json=$json"
        Log.log(logger, TAG, "parseResponse", included)
        return gsonProvider.gson.runCatching {
            fromJson(json, BillingValidationResponse::class.java)
        }
            .onFailure { error ->
                Log.log(
                    logger = logger,
                    tag = TAG,
                    block = "parseResponse",
                    message = included,
                    throwable = error,
                )
                analytics.track("sk_exception", details = included, errorMessage = error.message)
                crashReporter.crashlytics.recordException(error)
            }
            .getOrNull()
    }

    /**
     * There are three outcomes. It returns true or false from Signature.verify, and null when the
     * key cannot be obtained or any step throws, such as malformed Base64, an invalid key spec or
     * a bad signature encoding.
     */
    private fun verifySignature(data: String, signature: String): Boolean? = runCatching {
        // The inner runCatching turns a failed resource lookup into a null key, which leads to the
        // "License key is null" path rather than a thrown error.
        val licenseKey = runCatching { androidContextProvider.application.context.getString(R.string.sk_google_license_key) }
            .getOrNull()?.trimOrNullIfBlank
        if (licenseKey == null) {
            Log.log(logger, TAG, "validateSignature", "License key is null")
            null
        } else {
            // The resource must hold a Base64-encoded X.509 SubjectPublicKeyInfo RSA key for
            // generatePublic to accept it.
            val kf = KeyFactory.getInstance("RSA")
            val publicKey = kf.generatePublic(
                X509EncodedKeySpec(
                    Base64.decode(licenseKey, Base64.DEFAULT)
                )
            )
            // The signature is checked with SHA1withRSA over the bytes of signedData
            // (String.toByteArray uses UTF-8) against the Base64-decoded signature.
            val sig = java.security.Signature.getInstance("SHA1withRSA")
            sig.initVerify(publicKey)
            sig.update(data.toByteArray())
            sig.verify(Base64.decode(signature, Base64.DEFAULT))
        }
    }
        .onSuccess {
            // onSuccess runs whenever no exception escaped the block, including when verify
            // returned false or the key was missing.
            Log.log(logger, TAG, "validateSignature", "Signature is valid")
        }
        .onFailure {
            Log.log(logger, TAG, "validateSignature", "Signature is invalid")
        }
        .getOrNull()


    private companion object {
        // This tag is shared by every log call in the class, so log entries are told apart by
        // their block names.
        private const val TAG = "PlatformBillingValidator"
    }
}
