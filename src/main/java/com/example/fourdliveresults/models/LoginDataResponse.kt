/*
 * Carries the same fields as the login check payload, plus a token string.
 */
package com.example.fourdliveresults.models

data class LoginDataResponse (
    val msg : String,
    val status : Int,
    val link : String,
    val appversion : String,
    val device : String,
    val token : String,
    val data : User
)
