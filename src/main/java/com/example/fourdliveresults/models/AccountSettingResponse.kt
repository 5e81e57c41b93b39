/*
 * Outer wrapper whose only field, data, holds the account setting envelope.
 */
package com.example.fourdliveresults.models

data class AccountSettingResponse(
     val data : AccountSettingDataResponse
)
