/*
 * Wraps a LoginDataResponse under a single field named data.
 */
package com.example.fourdliveresults.models

data class LoginResponse (
    val data : LoginDataResponse
)
