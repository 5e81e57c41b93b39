/*
 * Outer wrapper: the statistic envelope sits under the JSON field data.
 */
package com.example.fourdliveresults.models

data class AccountStatisticResponse(
   val data : AccountStatisticDataResponse
)
