/*
 * Holds both type groups and direct game entries; Gson reads them from keys "PackageType" and
 * "PackageGame".
 */
package com.example.fourdliveresults.models

import com.google.gson.annotations.SerializedName

data class PrizePackages(
    val name: String,
    @SerializedName("PackageType") val packageType: List<PrizePackageTypes>,
    @SerializedName("PackageGame") val packageGame: List<PrizePackageGames>
)
