package com.example.fourdliveresults.models

/**
 * Holds games both directly and grouped under each package type, so the same game may appear
 * twice.
 */
data class PrizePackages(
    val name: String,
    val PackageType: List<PrizePackageTypes>,
    val PackageGame: List<PrizePackageGames>
)
