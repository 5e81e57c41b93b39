/*
 * Envelope holding one BetVoidDataResponse under a field named data.
 */
package com.example.fourdliveresults.models

data class BetVoidResponse (
    val data: BetVoidDataResponse
)
