/*
 * Holds the user in an account-status reply, with the profile, account and parent nested inside
 * it.
 */
package com.example.fourdliveresults.models

import com.google.gson.annotations.SerializedName

data class AccountStatusData(
    val id: Int,
    val email: String,
    val full_name: String,
    @SerializedName("UserProfile") val userProfile: AccountStatusUserProfile,
    @SerializedName("Account") val account: AccountStatusAccount,
    @SerializedName("Parent") val parent: AccountStatusParent
)
