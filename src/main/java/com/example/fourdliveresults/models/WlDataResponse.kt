package com.example.fourdliveresults.models

import com.google.gson.annotations.SerializedName

/**
 * The JSON keys are capitalized; @SerializedName maps each to its lower-case property.
 */
data class WlDataResponse(
    @SerializedName("Account") val account : Account,
    @SerializedName("User") val user : User,
    @SerializedName("MyProfit") val myProfit : WlProfileDataResponse,
    @SerializedName("MyTransfer") val myTransfer : WlTransferDataResponse
)
