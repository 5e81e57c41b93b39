/*
 * Top-level wrapper whose only field holds the agent data envelope.
 */
package com.example.fourdliveresults.models

data class AccountAgentResponse(
    val data: AccountAgentDataResponse
)
