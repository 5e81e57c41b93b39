/*
 * Joins an account record and a user record; Gson reads them from the capitalised keys "Account"
 * and "User".
 */
package com.example.fourdliveresults.models

import com.google.gson.annotations.SerializedName

data class ReferenceCodeData(
    @SerializedName("Account") val account: ReferenceCodeDataAccount,
    @SerializedName("User") val user: ReferenceCodeDataUser
)
