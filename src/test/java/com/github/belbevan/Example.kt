package com.github.belbevan

// Reads a DRF error body on standard input and prints each error as "field: message", one a line.
fun main() {
    DRFErrorHandler.parse(System.`in`.bufferedReader().readText()).errors.forEach { error ->
        println(if (error.field != null) "${error.field}: ${error.message}" else error.message)
    }
}
