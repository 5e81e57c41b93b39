/*
 * Holds one withdrawal record; amount is kept as a String, so callers must parse it before doing
 * arithmetic.
 */
package com.example.fourdliveresults.models

data class Withdraw(
    val id:Int,
    val withdraw_number:String,
    val date:String,
    val status:String,
    val status_color:String,
    val currency:String,
    val amount: String,
    val transaction_status:String,
    val expired_void_timer:Int
)
