/*
 * Envelope holding one BetSubmitDataResponse under a field named data.
 */
package com.example.fourdliveresults.models

data class BetSubmitResponse (
    val data: BetSubmitDataResponse)
