package com.example.fourdliveresults

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

class BuyTicket : AppCompatActivity() {

    var listSelectedCompany = ArrayList<String>()
    var listSelectedDate = ArrayList<String>()
    var cartTotal = 0.0
    var listCart = ArrayList<String>()
    var listCartUUID = ArrayList<String>()
    var listCartCompany = ArrayList<ArrayList<String>>()
    var listCartDate = ArrayList<ArrayList<String>>()
    var listCartDateGame = ArrayList<ArrayList<ArrayList<String>>>()
    var listCartDateGameSO = ArrayList<ArrayList<ArrayList<String>>>()
    var listCartDateCompany = ArrayList<ArrayList<ArrayList<String>>>()
    var listCartDateCompanyGame = ArrayList<ArrayList<ArrayList<ArrayList<String>>>>()
    var listCartCompanyType = ArrayList<String>()
    var listCartCompanyGameType = ArrayList<String>()
    var listCartCompanyGameFormatType: ArrayList<String>? = ArrayList()
    var listCartCompanyNote = ArrayList<String>()
    var listCartBetNote = ArrayList<ArrayList<String>>()
    var listCartDateNote = ArrayList<String>()

    @JvmField
    var cartDefaultEmpty = true

    @JvmField
    var cartTotoEmpty = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_buy_ticket)
    }

    fun setCartDefaultEmpty(empty: Boolean) {
        cartDefaultEmpty = empty
    }

    fun setCartTotoEmpty(empty: Boolean) {
        cartTotoEmpty = empty
    }

    fun checkTextByCompany() {
    }

    fun BuyTicketLoadGame() {
    }

    fun BuyTicketLoadDate() {
    }

    fun setDataCart() {
    }
}
