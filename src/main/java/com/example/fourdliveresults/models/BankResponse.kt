/*
 * Wraps a BankDataResponse as its single data property, adding one level of nesting.
 */
package com.example.fourdliveresults.models

data class BankResponse(

    val data: BankDataResponse
)
