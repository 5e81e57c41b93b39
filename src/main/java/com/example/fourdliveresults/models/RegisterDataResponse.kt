/*
 * Carries a registration reply's status fields, token and the User it returns.
 */
package com.example.fourdliveresults.models

data class RegisterDataResponse (
    val msg: String,
    val status: Int,
    val link: String,
    val appversion: String,
    val device: String,
    val token: String,
    val data: User

)
