/*
 * Pairs a string id with a name as an immutable value.
 */
package com.example.fourdliveresults.models

data class ListResponse(
    val id: String,
    val name: String,
)
