package com.example.fourdliveresults.models

/**
 * All three lists hold PrizePackages; the capitalised property names are kept exactly as declared.
 */
data class AccountPackageGame (
    val Package : List<PrizePackages>,
    val PackageGDL : List<PrizePackages>,
    val PackageLotto : List<PrizePackages>
 )
