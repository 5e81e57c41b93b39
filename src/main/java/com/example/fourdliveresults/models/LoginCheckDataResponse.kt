/*
 * Carries a login check's message, status, link, app version, device and User.
 */
package com.example.fourdliveresults.models

data class LoginCheckDataResponse (
    val msg : String,
    val status : Int,
    val link : String,
    val appversion : String,
    val device : String,
    val data : User
)
