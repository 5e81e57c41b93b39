/*
 * Maps a user record for Gson: properties without annotations use their own names as JSON keys,
 * and the capitalised UserProfile and Account keys become camel-case properties.
 */
package com.example.fourdliveresults.models

import com.google.gson.annotations.SerializedName

data class User(
    val id: Int,
    val group_id: Int,
    val username: String,
    val first_name: String,
    val last_name: String,
    val gender_id: Int,
    val email: String,
    val photo: String,
    val token: String,
    val full_name: String,
    @SerializedName("UserProfile") val userProfile: UserProfile,
    val Group: Group,
    @SerializedName("Account") val account: Account
)
