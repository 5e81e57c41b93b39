/*
 * Gson TypeToken that keeps the generic type ArrayList<ArrayList<String>> for deserializing.
 */
package com.example.fourdliveresults

import com.google.gson.reflect.TypeToken

class BuyTicketArrayList2DTypeToken: TypeToken<ArrayList<ArrayList<String>>>() {


}
