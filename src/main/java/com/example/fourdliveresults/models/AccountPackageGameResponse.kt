/*
 * Wraps the package-game envelope under a single JSON field named data.
 */
package com.example.fourdliveresults.models

data class AccountPackageGameResponse(
    val data : AccountPackageGameDataResponse
)
