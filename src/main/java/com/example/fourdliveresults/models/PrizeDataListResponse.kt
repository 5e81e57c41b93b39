package com.example.fourdliveresults.models

/**
 * Each name string pairs with its list: package_name with Package, package_gdl with PackageGDL,
 * package_lotto with PackageLotto.
 */
data class PrizeDataListResponse(
    val package_name: String,
    val package_gdl: String,
    val package_lotto: String,
    val Package: List<PrizePackages>,
    val PackageGDL: List<PrizePackages>,
    val PackageLotto: List<PrizePackages>
)
