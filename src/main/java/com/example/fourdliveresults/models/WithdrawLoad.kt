/*
 * Groups a currency and balance string with lists of ListResponse and AccountBank entries.
 */
package com.example.fourdliveresults.models

data class WithdrawLoad(
    val currency:String,
    val balance:String,
    val banks: List<ListResponse>,
    val account_banks: List<AccountBank>
)
