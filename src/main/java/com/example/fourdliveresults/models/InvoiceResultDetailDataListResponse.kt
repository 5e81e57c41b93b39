package com.example.fourdliveresults.models

import com.google.gson.annotations.SerializedName

/**
 * Keep Detail capitalised; callers reference this exact property name.
 */
data class InvoiceResultDetailDataListResponse (
    val id:Int,
    val invoice_number:String,
    val created:String,
    val currency:String,
    val grandtotal:Double,
    @SerializedName("Detail") val detail:List<BetDetailNumber>
        )
