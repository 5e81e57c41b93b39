/*
 * Outer envelope placing the whole list response under its data key.
 */
package com.example.fourdliveresults.models

data class ReferenceCodeResponse(
    val data: ReferenceCodeListResponse
)
