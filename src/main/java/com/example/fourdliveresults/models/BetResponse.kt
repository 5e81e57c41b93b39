/*
 * Envelope holding one BetDataResponse under a field named data.
 */
package com.example.fourdliveresults.models

data class BetResponse (
    val data: BetDataResponse)
