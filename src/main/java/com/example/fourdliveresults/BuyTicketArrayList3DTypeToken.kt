/*
 * Gson TypeToken that keeps the three-level nested ArrayList of String type for deserializing.
 */
package com.example.fourdliveresults

import com.google.gson.reflect.TypeToken

class BuyTicketArrayList3DTypeToken: TypeToken<ArrayList<ArrayList<ArrayList<String>>>>() {


}
