/*
 * Holds a user profile's id and its no_hp string, read from JSON keys of the same names.
 */
package com.example.fourdliveresults.models

data class AccountStatusUserProfile(
    val id: Int,
    val no_hp: String
)
