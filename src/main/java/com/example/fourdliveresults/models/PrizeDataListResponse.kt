/*
 * Describes three prize packages, each a name string with a PrizePackages list.
 */
package com.example.fourdliveresults.models

import com.google.gson.annotations.SerializedName

/**
 * SerializedName maps the capitalised Package keys onto these properties for Gson.
 */
data class PrizeDataListResponse(
    val package_name: String,
    val package_gdl: String,
    val package_lotto: String,
    @SerializedName("Package") val `package`: List<PrizePackages>,
    @SerializedName("PackageGDL") val packageGDL: List<PrizePackages>,
    @SerializedName("PackageLotto") val packageLotto: List<PrizePackages>
)
