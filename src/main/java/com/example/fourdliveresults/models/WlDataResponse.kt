package com.example.fourdliveresults.models

/**
 * Capitalized property names stand as they are; renaming them changes the declared fields.
 */
data class WlDataResponse(
    val Account : Account,
    val User : User,
    val MyProfit : WlProfileDataResponse,
    val MyTransfer : WlTransferDataResponse
)
