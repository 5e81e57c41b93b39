/*
 * Groups game entries under a named type; Gson reads the list from key "PackageGame".
 */
package com.example.fourdliveresults.models

import com.google.gson.annotations.SerializedName

data class PrizePackageTypes(
    val name: String,
    @SerializedName("PackageGame") val packageGame: List<PrizePackageGames>
)
