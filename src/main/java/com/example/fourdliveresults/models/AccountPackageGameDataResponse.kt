/*
 * Decodes a response envelope of message, integer status, link, app version and device strings,
 * plus two PrizePackages lists read from the capitalised JSON keys.
 */
package com.example.fourdliveresults.models

import com.google.gson.annotations.SerializedName

data class AccountPackageGameDataResponse(
    val msg: String,
    val status: Int,
    val link: String,
    val appversion: String,
    val device: String,
    @SerializedName("Package") val `package` : List<PrizePackages>,
    @SerializedName("PackageGDL") val packageGDL : List<PrizePackages>
)
