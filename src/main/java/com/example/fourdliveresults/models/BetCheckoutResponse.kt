/*
 * Outer wrapper whose only field, data, holds the checkout reply.
 */
package com.example.fourdliveresults.models

data class BetCheckoutResponse(
    val  data :BetCheckoutDataResponse
)
