/*
 * Wraps one NextDrawDataResponse under a single non-null data property.
 */
package com.example.fourdliveresults.models

data class NextDrawResponse (
    val data : NextDrawDataResponse
)
