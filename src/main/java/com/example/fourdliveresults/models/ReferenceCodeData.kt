package com.example.fourdliveresults.models

/**
 * Pairs an account with its user, which the account's user_id field points to.
 */
data class ReferenceCodeData(
    val Account: ReferenceCodeDataAccount,
    val User: ReferenceCodeDataUser
)
