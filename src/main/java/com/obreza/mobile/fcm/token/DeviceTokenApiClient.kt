/*
 * Sends the FCM token, platform and device ID as JSON to the device-tokens endpoint, using POST to
 * register or update and DELETE to remove, with the JWT as a bearer header. Both public calls
 * build the same body and share executeRequest. executeRequest never throws: network or I/O
 * failures come back as an ApiResult with status -1.
 */
package com.obreza.mobile.fcm.token

import org.json.JSONObject
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL

/**
 * Registers/updates FCM device token using the technician JWT from WebView session.
 */
internal class DeviceTokenApiClient {

	/**
	 * success is true only for 2xx statuses; httpStatus is -1 when no response was obtained.
	 */
	data class ApiResult(
		val success: Boolean,
		val httpStatus: Int,
		val responseBody: String,
		val errorMessage: String? = null,
	)

	private fun executeRequest(method: String, jwtToken: String, body: String): ApiResult {
		// Construct URL
		val baseUrl = "https://portal.service-app.example".trimEnd('/')
		val fullUrl = "$baseUrl/api/device-tokens"
		
		DeviceTokenLogger.log("HTTP Request URL: $fullUrl")
		DeviceTokenLogger.log("Authorization Header exists: ${jwtToken.isNotBlank()}")
		DeviceTokenLogger.log("Request Body: $body")

		var connection: HttpURLConnection? = null
		return try {
			connection = URL(fullUrl).openConnection() as HttpURLConnection
			connection.requestMethod = method
			// Explicitly set timeouts
			connection.connectTimeout = 20000
			connection.readTimeout = 20000
			connection.doInput = true
			
			// Set required headers
			connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
			connection.setRequestProperty("Accept", "application/json")
			connection.setRequestProperty("Authorization", "Bearer $jwtToken")

			// Only these two methods send a JSON body; any other method would go out without one.
			if (method == "POST" || method == "DELETE") {
				connection.doOutput = true
				OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { writer ->
					writer.write(body)
					writer.flush()
				}
			}

			val statusCode = connection.responseCode
			// Use errorStream for any non-2xx response code, otherwise use inputStream
			val stream = if (statusCode in 200..299) connection.inputStream else connection.errorStream
			val responseText = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
			
			DeviceTokenLogger.log("HTTP Status Code: $statusCode")
			DeviceTokenLogger.log("Response Body: $responseText")

			if (statusCode == 201) {
				DeviceTokenLogger.log("HTTP STATUS 201")
			}

			val isSuccess = statusCode in 200..299
			// 401 and 403 get specific messages, and other non-2xx codes become "HTTP <code>", so
			// 500 gives "HTTP 500"; a 2xx status has no message.
			val errorMessage = when {
				statusCode == 401 -> "Unauthorized (401) - JWT invalid or expired"
				statusCode == 403 -> "Forbidden (403) - technician lacks permission"
				!isSuccess -> "HTTP $statusCode"
				else -> null
			}

			ApiResult(
				success = isSuccess,
				httpStatus = statusCode,
				responseBody = responseText,
				errorMessage = errorMessage,
			)
		} catch (e: Exception) {
			DeviceTokenLogger.error("Register Failed", e)
			DeviceTokenLogger.stacktrace(e)
			ApiResult(
				success = false,
				httpStatus = -1,
				responseBody = "",
				errorMessage = e.message ?: "Network error",
			)
		} finally {
			// Disconnect runs on both success and failure; connection is still null if building
			// the URL or opening the connection threw.
			connection?.disconnect()
		}
	}

	fun registerOrUpdateToken(jwtToken: String, fcmToken: String, deviceId: String): ApiResult {
		val body = JSONObject().apply {
			put("token", fcmToken)
			put("platform", "ANDROID")
			put("deviceId", deviceId)
		}.toString()

		return executeRequest("POST", jwtToken, body)
	}

	fun deleteToken(jwtToken: String, fcmToken: String, deviceId: String): ApiResult {
		val body = JSONObject().apply {
			put("token", fcmToken)
			put("platform", "ANDROID")
			put("deviceId", deviceId)
		}.toString()

		return executeRequest("DELETE", jwtToken, body)
	}
}
