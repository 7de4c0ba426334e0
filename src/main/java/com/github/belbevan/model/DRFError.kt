package com.github.belbevan.model

/**
 * Structured representation of a single (or form-level) DRF validation error.
 *
 * - [field] is `null` for top-level/non-field errors.
 * - [message] is the human-readable text.
 *
 * @property field the field that produced this error, or `null` for
 *                 form-level errors.
 * @property message human-readable explanation.
 */
public data class DRFError(
    val field: String?,
    val message: String,
)
