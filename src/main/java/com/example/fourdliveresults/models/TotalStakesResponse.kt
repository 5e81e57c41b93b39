/*
 * Wraps a TotalStakesDataResponse under a single data field.
 */
package com.example.fourdliveresults.models

data class TotalStakesResponse(val data: TotalStakesDataResponse)
