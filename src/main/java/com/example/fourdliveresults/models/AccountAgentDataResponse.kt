/*
 * Response envelope with status, message, app version details and a list of agents.
 */
package com.example.fourdliveresults.models

data class AccountAgentDataResponse(
    val msg: String,
    val status: Int,
    val link: String,
    val appversion: String,
    val device: String,
    val data: List<AccountAgentListResponse>
)
