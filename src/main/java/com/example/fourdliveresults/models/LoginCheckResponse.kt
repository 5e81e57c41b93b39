/*
 * Wraps a LoginCheckDataResponse under a single field named data.
 */
package com.example.fourdliveresults.models

data class LoginCheckResponse(
    val data : LoginCheckDataResponse
)
