package com.example.fourdliveresults.models

import com.google.gson.annotations.SerializedName

/**
 * Capitalized property names stand as they are; renaming them changes the declared fields.
 */
data class WlDataResponse(
    @SerializedName("Account") val account : Account,
    @SerializedName("User") val user : User,
    @SerializedName("MyProfit") val myProfit : WlProfileDataResponse,
    @SerializedName("MyTransfer") val myTransfer : WlTransferDataResponse
)
