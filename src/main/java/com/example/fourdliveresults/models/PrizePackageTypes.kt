package com.example.fourdliveresults.models

/**
 * Field names such as PackageGame look meant to match response keys, so renaming one can stop it
 * being filled.
 */
data class PrizePackageTypes(
    val name: String,
    val PackageGame: List<PrizePackageGames>
)
