/*
 * Holds a parent record with its ids, its mls_id and the linked user read from the JSON key User.
 */
package com.example.fourdliveresults.models

import com.google.gson.annotations.SerializedName

data class AccountStatusParent(
    val id: Int,
    val user_id: Int,
    val mls_id: String,
    @SerializedName("User") val user: AccountStatusParentUser
)
