/*
 * Wraps one WinningDataResponse in its data property as the outer layer of the response.
 */
package com.example.fourdliveresults.models

data class WinningResponse (
    val data: WinningDataResponse
)
