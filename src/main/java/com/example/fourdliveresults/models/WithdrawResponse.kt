/*
 * Adds one outer data layer around WithdrawDataResponse, so the Withdraw list is reached through
 * data.data.
 */
package com.example.fourdliveresults.models

data class WithdrawResponse(
    val data:WithdrawDataResponse
)
