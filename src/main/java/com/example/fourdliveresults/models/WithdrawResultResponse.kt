/*
 * Wraps a WithdrawResultDataResponse in a single data property one level above it.
 */
package com.example.fourdliveresults.models

data class WithdrawResultResponse(
    val data: WithdrawResultDataResponse
)
