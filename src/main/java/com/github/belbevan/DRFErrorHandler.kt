package com.github.belbevan

import com.github.belbevan.model.DRFError
import com.github.belbevan.model.DRFErrorResponse
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive

object DRFErrorHandler {

    private const val MAX_RECURSION_DEPTH = 100
    private const val MAX_FALLBACK_MESSAGE_LENGTH = 1_000

    private val json = Json {
        ignoreUnknownKeys = true
    }

    // Catches either single or double-quoted Python ErrorDetail(...) blocks and
    // tolerates spaces around separators before replacing with valid JSON primitives.
    private val errorDetailRegex = Regex(
        pattern = """ErrorDetail\(\s*(?:string\s*=\s*)?(["'])((?:\\.|(?!\1).)*?)\1\s*,\s*code=(["'])((?:\\.|(?!\3).)*?)\3\s*\)"""
    )

    fun parse(jsonString: String): DRFErrorResponse {
        val errors = mutableListOf<DRFError>()

        // HTML error pages are caught before JSON parsing and become one error with no field. The
        // title is preferred, then the stripped body text.
        if (looksLikeHtml(jsonString)) {
            return DRFErrorResponse(listOf(DRFError(field = null, message = summarizeHtmlError(jsonString))))
        }

        try {
            val sanitizedJson = sanitizeRawPayload(jsonString)

            // If parsing fails, a single fallback message built from the raw input is reported.
            val jsonElement: JsonElement = json.parseToJsonElement(sanitizedJson)
            extractErrors(jsonElement, null, errors)
        } catch (_: Throwable) {
            errors.add(DRFError(field = null, message = fallbackMessageForUnparseablePayload(jsonString)))
        }

        return DRFErrorResponse(errors)
    }

    /**
     * Removes pseudo Python artifacts so malformed backend payloads can become valid JSON.
     */
    private fun sanitizeRawPayload(rawInput: String): String {
        // Fast path: avoid touching clean JSON input.
        if (!rawInput.contains("ErrorDetail")) {
            return rawInput
        }

        // Each ErrorDetail(...) becomes a quoted JSON string of its message, and the code is
        // dropped. For example, ErrorDetail(string='Required.', code='required') becomes
        // "Required.". JsonPrimitive escapes any quotes or backslashes in the message.
        return errorDetailRegex.replace(rawInput) { matchResult ->
            // Group 2 because group 1 is the opening quote delimiter of the message; group 3 opens the code value.
            val message = decodeEscapedPythonString(matchResult.groupValues[2])
            JsonPrimitive(message).toString()
        }
    }

    /**
     * Turns Python-escaped string payloads into plain text without mutating non-escaped content.
     */
    private fun decodeEscapedPythonString(value: String): String {
        val builder = StringBuilder()
        var index = 0

        while (index < value.length) {
            val current = value[index]
            // A lone trailing backslash fails this check and is kept as is. Unknown escapes keep
            // both characters, so "\d" stays "\d".
            if (current == '\\' && index + 1 < value.length) {
                when (val escaped = value[index + 1]) {
                    '"', '\'', '\\' -> builder.append(escaped)
                    'n' -> builder.append('\n')
                    'r' -> builder.append('\r')
                    't' -> builder.append('\t')
                    else -> {
                        builder.append(current)
                        builder.append(escaped)
                    }
                }
                index += 2
                continue
            }

            builder.append(current)
            index += 1
        }

        return builder.toString()
    }

    /**
     * Provides a final user-facing fallback if the payload still fails JSON parsing.
     */
    private fun fallbackMessageForUnparseablePayload(rawInput: String): String {
        // Blank input has nothing worth showing, so a generic message is used.
        if (rawInput.isBlank()) {
            return "An unknown error occurred."
        }

        return if (looksLikeHtml(rawInput)) {
            summarizeHtmlError(rawInput)
        } else {
            toFallbackLength(rawInput)
        }
    }

    private fun looksLikeHtml(rawInput: String): Boolean {
        val trimmed = rawInput.trimStart()
        return trimmed.startsWith("<!doctype html", ignoreCase = true) ||
            trimmed.startsWith("<html", ignoreCase = true) ||
            // A JSON object or array may name these tags in its messages, so only other bodies are searched.
            (!trimmed.startsWith("{") && !trimmed.startsWith("[") &&
                Regex("""<\s*(head|body|title)\b""", RegexOption.IGNORE_CASE).containsMatchIn(trimmed))
    }

    private fun summarizeHtmlError(html: String): String {
        val title = Regex(
            """<\s*title\b[^>]*>(.*?)<\s*/\s*title\s*>""",
            setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL)
        )
            .find(html)
            ?.let { normalizeHtmlText(it.groupValues[1]) }

        if (!title.isNullOrBlank()) {
            return toFallbackLength(title)
        }

        // Tags are replaced by a space so that text from adjacent elements does not run together.
        val bodyText = normalizeHtmlText(html.replace(Regex("<[^>]+>"), " "))
        return toFallbackLength(bodyText.ifBlank { "Received an HTML error response." })
    }

    private fun normalizeHtmlText(value: String): String {
        // "&amp;" is decoded last, so "&amp;lt;" ends as "&lt;" rather than "<", and likewise
        // for the other entities.
        return value
            .replace("&lt;", "<")
            .replace("&gt;", ">")
            .replace("&quot;", "\"")
            .replace("&#39;", "'")
            .replace("&apos;", "'")
            .replace("&amp;", "&")
            .replace(Regex("""\s+"""), " ")
            .trim()
    }

    private fun toFallbackLength(value: String): String {
        return if (value.length <= MAX_FALLBACK_MESSAGE_LENGTH) {
            value
        } else {
            // The result can be up to 1003 characters: 1000 kept, trailing whitespace trimmed,
            // then "..." appended.
            value.take(MAX_FALLBACK_MESSAGE_LENGTH).trimEnd() + "..."
        }
    }

    /**
     * Traverses the JSON tree and extracts errors based on DRF conventions.
     *
     * @param element The current JSON element being processed.
     * @param currentPath The dot-notation path to the current element.
     * @param errorList The list to which errors are added.
     * @param depth The current recursion depth.
     */
    private fun extractErrors(
        element: JsonElement,
        currentPath: String?,
        errorList: MutableList<DRFError>,
        depth: Int = 0,
    ) {
        // Past 100 levels, one error is recorded at the current path and descent stops there,
        // which bounds the recursion.
        if (depth > MAX_RECURSION_DEPTH) {
            errorList.add(
                DRFError(
                    field = currentPath,
                    message = "Error response is too deeply nested.",
                ),
            )
            return
        }
        when (element) {
            is JsonObject -> {
                // Top-level error with a string "detail" key (e.g., authentication).
                if (currentPath == null && element.containsKey("detail")) {
                    val detail = element["detail"]
                    if (detail is JsonPrimitive && detail.isString) {
                        errorList.add(DRFError(field = null, message = detail.content))
                        return // Handled, no need to iterate further.
                    }
                }

                // Iterate over the key-value pairs of the object.
                element.forEach { (key, value) ->
                    val newPath = when {
                        // Error keys are ignored in the path if they are special keys identifying a global error.
                        key == "non_field_errors" || (currentPath == null && key == "detail") -> {
                            currentPath
                        }
                        // For the root level, the key becomes the new path.
                        currentPath == null -> key
                        // For nested objects, the key is appended to the path.
                        else -> "$currentPath.$key"
                    }

                    // If value is an array, check for strings to create separate error entries.
                    // Otherwise, recurse.
                    if (value is JsonArray && value.all { it is JsonPrimitive && it.isString }) {
                        value.forEach { item ->
                            errorList.add(DRFError(field = newPath, message = item.jsonPrimitive.content))
                        }
                    } else {
                        extractErrors(value, newPath, errorList, depth + 1)
                    }
                }
            }
            is JsonArray -> {
                element.forEachIndexed { index, subElement ->
                    // At the top level, a simple array of strings belongs to the global error.
                    // For nested arrays, DRF often returns an array of objects for nested serializers.
                    if (subElement is JsonPrimitive) {
                        // Numbers, booleans and null are skipped, so they produce no error
                        // entries.
                        if (subElement.isString) {
                            errorList.add(DRFError(field = currentPath, message = subElement.content))
                        }
                    } else {
                        // For arrays of objects (like nested serializers), the path gets the element index
                        val newPath = if (currentPath != null) "$currentPath[$index]" else "[$index]"
                        extractErrors(subElement, newPath, errorList, depth + 1)
                    }
                }
            }
            is JsonPrimitive -> {
                // This is the base case where we add the error message. The path is already set.
                if (element.isString) {
                    errorList.add(DRFError(field = currentPath, message = element.content))
                }
            }
        }
    }
}
