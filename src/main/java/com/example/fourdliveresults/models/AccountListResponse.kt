/*
 * Wraps the account-list payload under a single data key.
 */
package com.example.fourdliveresults.models

data class AccountListResponse(
    val data : AccountListDataResponse
)
