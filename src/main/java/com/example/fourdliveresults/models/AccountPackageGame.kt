/*
 * Gson fills three PrizePackages lists from the JSON keys Package, PackageGDL and PackageLotto.
 */
package com.example.fourdliveresults.models

import com.google.gson.annotations.SerializedName

data class AccountPackageGame (
    @SerializedName("Package") val `package` : List<PrizePackages>,
    @SerializedName("PackageGDL") val packageGDL : List<PrizePackages>,
    @SerializedName("PackageLotto") val packageLotto : List<PrizePackages>
 )
