/*
 * Wraps ForgotDataResponse as the single data field of a reply.
 */
package com.example.fourdliveresults.models

data class ForgotResponse(val data: ForgotDataResponse)
