/*
 * Holds the id and reference_id of an account nested inside the account-status data.
 */
package com.example.fourdliveresults.models

data class AccountStatusAccount(
    val id: Int,
    val reference_id: Int
)
