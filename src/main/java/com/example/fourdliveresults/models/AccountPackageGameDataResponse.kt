package com.example.fourdliveresults.models

/**
 * Unlike AccountPackageGame, this has no PackageLotto list, only Package and PackageGDL.
 */
data class AccountPackageGameDataResponse(
    val msg: String,
    val status: Int,
    val link: String,
    val appversion: String,
    val device: String,
    val Package : List<PrizePackages>,
    val PackageGDL : List<PrizePackages>
)
