package ru.weltalio.app.core.net

import java.io.File
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Unknown server fields are ignored, nulls for non-null fields fall back to defaults, and null
 * properties are left out when encoding.
 */
val AppJson = Json {
    ignoreUnknownKeys = true
    coerceInputValues = true
    explicitNulls = false
}

val JsonMediaType = "application/json; charset=utf-8".toMediaType()

fun jsonBody(json: String): RequestBody = json.toRequestBody(JsonMediaType)
fun jsonBody(obj: JSONObject): RequestBody = obj.toString().toRequestBody(JsonMediaType)

/**
 * The file is read from disk only when the body is written, so it must still exist then.
 */
fun multipartFileBody(
    fields: Map<String, String> = emptyMap(),
    fileField: String,
    fileName: String,
    fileMime: String,
    file: File
): RequestBody = MultipartBody.Builder().setType(MultipartBody.FORM).apply {
    fields.forEach { (key, value) -> addFormDataPart(key, value) }
    addFormDataPart(fileField, fileName, file.asRequestBody(fileMime.toMediaType()))
}.build()

fun multipartBody(
    fields: Map<String, String>,
    fileField: String? = null,
    fileName: String? = null,
    fileMime: String? = null,
    fileBytes: ByteArray? = null
): RequestBody = MultipartBody.Builder().setType(MultipartBody.FORM).apply {
    fields.forEach { (key, value) -> addFormDataPart(key, value) }
    // The file part is added only when both fileField and fileBytes are given.
    if (fileField != null && fileBytes != null) {
        addFormDataPart(
            fileField,
            fileName ?: "file.bin",
            fileBytes.toRequestBody((fileMime ?: "application/octet-stream").toMediaType())
        )
    }
}.build()
