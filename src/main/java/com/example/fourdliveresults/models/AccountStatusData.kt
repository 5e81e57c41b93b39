package com.example.fourdliveresults.models

/**
 * Carries the user record plus nested profile, account and parent objects.
 */
data class AccountStatusData(
    val id: Int,
    val email: String,
    val full_name: String,
    val UserProfile: AccountStatusUserProfile,
    val Account: AccountStatusAccount,
    val Parent: AccountStatusParent
)
