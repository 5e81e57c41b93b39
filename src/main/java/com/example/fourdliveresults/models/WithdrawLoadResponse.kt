/*
 * Adds one outer data layer around WithdrawLoadDataResponse, so the WithdrawLoad object is reached
 * through data.data.
 */
package com.example.fourdliveresults.models

data class WithdrawLoadResponse(
    val data: WithdrawLoadDataResponse
)
