/*
 * Gson TypeToken that keeps the generic type ArrayList<String> for deserializing.
 */
package com.example.fourdliveresults

import com.google.gson.reflect.TypeToken

class BuyTicketArrayListTypeToken: TypeToken<ArrayList<String>>() {



}
