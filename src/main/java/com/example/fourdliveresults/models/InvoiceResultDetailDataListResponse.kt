package com.example.fourdliveresults.models

import com.google.gson.annotations.SerializedName

/**
 * The bet lines come under the capitalised JSON key "Detail".
 */
data class InvoiceResultDetailDataListResponse (
    val id:Int,
    val invoice_number:String,
    val created:String,
    val currency:String,
    val grandtotal:Double,
    @SerializedName("Detail") val detail:List<BetDetailNumber>
        )
