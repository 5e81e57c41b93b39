/*
 * Holds the currency, a grand total and the checkout groups.
 */
package com.example.fourdliveresults.models

data class BetCheckoutDataListResponse (
    val currency : String,
    val grandtotal:Double,
    val data : List<BetCheckout>
)
