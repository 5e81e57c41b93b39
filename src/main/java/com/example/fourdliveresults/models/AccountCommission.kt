/*
 * Holds a package's downline commission and its minimum and maximum, each also in a GDL variant.
 */
package com.example.fourdliveresults.models

data class AccountCommission(
    val package_name: String,
    val downline_commission: Float,
    val downline_commission_gdl: Float,
    val min_commission: Float,
    val min_commission_gdl: Float,
    val max_commission: Float,
    val max_commission_gdl: Float

)
