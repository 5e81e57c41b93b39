/*
 * Wraps RegisterDataResponse one level down, under a single data property.
 */
package com.example.fourdliveresults.models

data class RegisterResponse (
    val data: RegisterDataResponse
        )
