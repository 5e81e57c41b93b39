/*
 * Holds a user's numeric id and full name.
 */
package com.example.fourdliveresults.models

data class ReferenceCodeDataUser(
    val id: Int,
    val full_name: String
)
