/*
 * Wraps one FightNumberWinningDataResponse under data, as CompanyResponse and DataResponse do for
 * theirs.
 */
package com.example.fourdliveresults.models

data class FightNumberWinningResponse(
    val data: FightNumberWinningDataResponse,
)
