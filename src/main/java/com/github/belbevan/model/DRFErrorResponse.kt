package com.github.belbevan.model

/**
 * The errors found in one DRF error response, in the order they appear.
 *
 * @property errors every error extracted from the response.
 */
public data class DRFErrorResponse(
    val errors: List<DRFError>,
)
