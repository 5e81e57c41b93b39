/*
 * Wraps the balance reply, which arrives nested under a data key.
 */
package com.example.fourdliveresults.models

data class BalanceResponse(
    val data: BalanceDataResponse
)
