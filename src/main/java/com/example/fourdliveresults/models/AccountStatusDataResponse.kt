/*
 * Carries an account-status reply's message, status, link, app version, device and user data.
 */
package com.example.fourdliveresults.models

data class AccountStatusDataResponse(
    val msg: String,
    val status: Int,
    val link: String,
    val appversion: String,
    val device: String,
    val data: AccountStatusData
)
