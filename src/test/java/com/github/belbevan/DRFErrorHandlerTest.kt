/*
 * Checks that DRFErrorHandler.parse turns an error body into DRFError entries, covering DRF JSON,
 * ErrorDetail reprs, HTML pages, plain text, deep nesting and non-string values. Each test passes
 * its body through the errors helper and compares the whole list, so the count and order of errors
 * both matter.
 */
package com.github.belbevan

import com.github.belbevan.model.DRFError
import kotlin.test.Test
import kotlin.test.assertEquals

class DRFErrorHandlerTest {

    private fun errors(body: String) = DRFErrorHandler.parse(body).errors

    @Test
    fun `DRF JSON errors get their field paths`() {
        // Object keys join with dots and list indexes go in brackets, so items[1].qty is reached
        // through an empty object at index 0 that adds nothing; non_field_errors gives a null
        // field.
        assertEquals(
            listOf(
                DRFError("email", "Enter a valid email address."),
                DRFError("email", "This field is required."),
                DRFError("profile.age", "Must be positive."),
                DRFError("items[1].qty", "Too many."),
                DRFError(null, "Passwords do not match."),
            ),
            errors(
                """{"email": ["Enter a valid email address.", "This field is required."],
                "profile": {"age": ["Must be positive."]}, "items": [{}, {"qty": ["Too many."]}],
                "non_field_errors": ["Passwords do not match."]}""",
            ),
        )
        // A top-level array starts the path with its index, giving "[0].name".
        assertEquals(listOf(DRFError("[0].name", "Required.")), errors("""[{"name": ["Required."]}]"""))
        // Angle brackets inside a JSON message stay as they are and are not read as HTML.
        assertEquals(listOf(DRFError("bio", "No <body> tag.")), errors("""{"bio": ["No <body> tag."]}"""))
        // detail gives a null-field message, and the list under code gives no error.
        assertEquals(listOf(DRFError(null, "Not found.")), errors("""{"detail": "Not found.", "code": ["x"]}"""))
    }

    @Test
    fun `ErrorDetail reprs give their messages`() {
        assertEquals(
            listOf(
                DRFError("email", "Enter a valid email."),
                DRFError("name", "Say \"hi\""),
                DRFError("password", "Too short."),
            ),
            errors(
                """{"email": [ErrorDetail(string='Enter a valid email.', code='invalid')],
                "name": [ErrorDetail(string="Say \"hi\"", code="invalid")],
                "password": [ErrorDetail('Too short.', code='min_length')]}""",
            ),
        )
    }

    @Test
    fun `HTML pages give one error from the title or the body text`() {
        assertEquals(
            listOf(DRFError(null, "Server Error (500)")),
            errors("<!DOCTYPE html><html><head><title>Server Error (500)</title></head><body>Oops</body></html>"),
        )
        // Tags are dropped and the h1 and p texts are joined by a space; entities decode once, so
        // &amp;lt; ends as the literal &lt;.
        assertEquals(
            listOf(DRFError(null, "Bad Request <b> & \"x\" &lt; &quot;")),
            errors("<html><body><h1>Bad Request</h1><p>&lt;b&gt; &amp; &quot;x&quot; &amp;lt; &amp;quot;</p></body></html>"),
        )
    }

    @Test
    fun `unparseable bodies give the raw text, cut when long`() {
        assertEquals(listOf(DRFError(null, "Bad Gateway")), errors("Bad Gateway"))
        // The 1002-character input keeps its 999 a's followed by "...", and " bc" is dropped.
        assertEquals(listOf(DRFError(null, "a".repeat(999) + "...")), errors("a".repeat(999) + " bc"))
        // A body of only whitespace gives the fallback message.
        assertEquals(listOf(DRFError(null, "An unknown error occurred.")), errors("  "))
    }

    @Test
    fun `nesting past 100 levels gives one error at the path reached`() {
        // 102 nested objects are built, but the expected path holds only 101 "a" segments.
        val body = """{"a": """.repeat(102) + "\"x\"" + "}".repeat(102)
        assertEquals(
            listOf(DRFError(List(101) { "a" }.joinToString("."), "Error response is too deeply nested.")),
            errors(body),
        )
    }

    @Test
    fun `numbers, booleans and null among messages give no error`() {
        // Only the string in the list gives an error.
        assertEquals(listOf(DRFError("age", "Invalid.")), errors("""{"age": ["Invalid.", 1, true, null]}"""))
    }
}
