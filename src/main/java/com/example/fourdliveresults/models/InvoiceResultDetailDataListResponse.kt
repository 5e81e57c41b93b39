package com.example.fourdliveresults.models

/**
 * Keep Detail capitalised; callers reference this exact property name.
 */
data class InvoiceResultDetailDataListResponse (
    val id:Int,
    val invoice_number:String,
    val created:String,
    val currency:String,
    val grandtotal:Double,
    val Detail:List<BetDetailNumber>
        )
