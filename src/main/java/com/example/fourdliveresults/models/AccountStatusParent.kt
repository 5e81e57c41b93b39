package com.example.fourdliveresults.models

/**
 * Describes the parent record and holds its linked user.
 */
data class AccountStatusParent(
    val id: Int,
    val user_id: Int,
    val mls_id: String,
    val User: AccountStatusParentUser
)
