/*
 * Holds the id and full name of the user behind a parent record.
 */
package com.example.fourdliveresults.models

data class AccountStatusParentUser(
    val id: Int,
    val full_name: String
)
