/*
 * Wraps the account-status reply, which the JSON nests under a data key.
 */
package com.example.fourdliveresults.models

data class AccountStatusResponse(
    val data: AccountStatusDataResponse
)
