/*
 * Gson TypeToken that keeps the four-level nested ArrayList of String type for deserializing.
 */
package com.example.fourdliveresults

import com.google.gson.reflect.TypeToken

class BuyTicketArrayList4DTypeToken: TypeToken<ArrayList<ArrayList<ArrayList<ArrayList<String>>>>>() {


}
