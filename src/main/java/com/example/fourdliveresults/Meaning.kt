/*
 * Shows a searchable, paged grid of bet numbers, each with an image and a description, fetched
 * from a remote report endpoint. onCreate wires the toolbar, load-more button, search, clear and
 * text watcher, and every load path ends in loadNumberMeaning. The three parallel lists,
 * result_idx and apiurl are shared state. A fresh load resets the lists and counter, while load
 * more appends rows and follows the next_url the server returned. Search and clear also reset
 * apiurl to the first page before loading, so a new query always starts from the beginning.
 */
package com.example.fourdliveresults

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.GridView
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.example.fourdliveresults.api.RetrofitClient
import com.example.fourdliveresults.functions.Common
import com.example.fourdliveresults.functions.EventKeyboard
import com.example.fourdliveresults.functions.GridImgText
import com.example.fourdliveresults.models.MeaningResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class Meaning : AppCompatActivity() {
    /**
     * Count of rows loaded so far across all pages. loadNumberMeaning resets it on a fresh load
     * and adds one per row received.
     */
    var result_idx = 0
    /**
     * Path sent with the next request. It starts at the first page and is replaced by the server's
     * next_url whenever more rows exist, so load more continues where the last response stopped.
     */
    var apiurl: String = "/reports/bet_number_meaning.json"
    /**
     * listNumber, listImg and listDesc are parallel: index n of each belongs to the same grid
     * cell, and all three are always appended together.
     */
    var listNumber = ArrayList<String>()
    var listImg = ArrayList<String>()
    var listDesc = ArrayList<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_meaning)
        supportActionBar?.hide()

        // handle tool bar back event
        val toolbar = findViewById<Toolbar>(R.id.tool_bar)
        // The navigation icon goes through onBackPressed, so it also closes the keyboard and
        // returns home.
        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }

        val meaningWrapperLoadMore = findViewById<RelativeLayout>(R.id.meaningWrapperLoadMore)
        // Load more stays hidden until a response reports a non-empty next_url.
        meaningWrapperLoadMore.visibility = View.INVISIBLE
        val gridView = findViewById<GridView>(R.id.grdMeaningItem)
        gridView.visibility = View.VISIBLE
        loadNumberMeaning()

        // load more
        findViewById<Button>(R.id.meaningLoadMore).setOnClickListener {
            // Appends the next page to the current lists instead of replacing them.
            loadNumberMeaning(true)
        }

        //search
        findViewById<ImageView>(R.id.meaningBtnSearch).setOnClickListener{
            // Resets the lists and paging so the search starts from the first page.
            // loadNumberMeaning resets the lists and counter itself but never apiurl, which is why
            // apiurl is reset here.
            listNumber.clear()
            listDesc.clear()
            listImg.clear()
            apiurl = "/reports/bet_number_meaning.json"
            result_idx = 0
            // The keyboard is hidden only when a term was typed; an empty term still reloads the
            // full unfiltered list.
            if (findViewById<EditText>(R.id.meaningNumberTxt).text.toString() != "") {
                //hide keyboard
                val view = this.currentFocus
                val inputMethodManager =
                    getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                inputMethodManager.hideSoftInputFromWindow(view?.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
                findViewById<EditText>(R.id.meaningNumberTxt).clearFocus()
            }
            loadNumberMeaning()
        }

        //clear search
        findViewById<ImageView>(R.id.meaningBtnClear).setOnClickListener {
            listNumber.clear()
            listDesc.clear()
            listImg.clear()
            apiurl = "/reports/bet_number_meaning.json"
            result_idx = 0
            // Setting empty text also fires the text watcher below, which hides this clear button
            // again.
            findViewById<EditText>(R.id.meaningNumberTxt).setText("")
            loadNumberMeaning()
        }

        // type event
        findViewById<EditText>(R.id.meaningNumberTxt).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {}
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            // The clear button is visible only while the field holds text.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (findViewById<EditText>(R.id.meaningNumberTxt).text.toString() != "") {
                    findViewById<ImageView>(R.id.meaningBtnClear).visibility = View.VISIBLE
                } else {
                    findViewById<ImageView>(R.id.meaningBtnClear).visibility = View.INVISIBLE
                }
            }
        })
    }

    /**
     * Fetches one page from apiurl, filtered by the typed number, fills the parallel lists and
     * rebinds the grid. loadMore=false starts a new result set, and true appends to the current
     * one. The call is asynchronous, so the lists and result_idx change only inside the callback.
     */
    private fun loadNumberMeaning(loadMore: Boolean = false) {

        //show progress bar
        val meaningWrapperProgressBar = findViewById<RelativeLayout>(R.id.meaningWrapperProgressBar)
        meaningWrapperProgressBar.visibility = View.VISIBLE

        // Fresh lists are created so rows from an earlier query or page are not mixed into a new
        // result set.
        if ( !loadMore ) {
            result_idx = 0
            listNumber = ArrayList()
            listImg = ArrayList()
            listDesc = ArrayList()
        }
        // Sends the current apiurl, device, app version and pass key from GlobalData, the saved
        // language (defaulting to "en"), two empty arguments and the search text.
        RetrofitClient.getInstance().api.meaning(
                    this.apiurl,
                    GlobalData().device,
                    GlobalData().appversion,
                    GlobalData().passkey,
                    getSharedPreferences("Setting", MODE_PRIVATE).getString("My_Lang", "en").toString(),
                    "", "",
                    findViewById<EditText>(R.id.meaningNumberTxt).text.toString()
                ).enqueue(object: Callback<MeaningResponse> {
                    override fun onResponse(
                        call: Call<MeaningResponse>,
                        response: Response<MeaningResponse>
                    ) {
                        val resp = response.body()
                        // A missing body, or any status other than 1, shows the server message as
                        // a toast and leaves the lists and grid untouched.
                        if (resp == null || resp.data?.status != 1) {
                            Toast.makeText(this@Meaning, resp?.data?.msg, Toast.LENGTH_SHORT).show()
                        } else {
                            // next_url is read with a force unwrap, so a status 1 response is
                            // expected to carry it. An empty value marks the last page.
                            if (resp.data?.next_url!! != "") {
                                //show load more button
                                val meaningWrapperLoadMore = findViewById<RelativeLayout>(R.id.meaningWrapperLoadMore)
                                meaningWrapperLoadMore.visibility = View.VISIBLE
                                apiurl = resp.data?.next_url!!
                            } else {
                                //hide load more button
                                val meaningWrapperLoadMore = findViewById<RelativeLayout>(R.id.meaningWrapperLoadMore)
                                meaningWrapperLoadMore.visibility = View.INVISIBLE
                            }

                            // Index of the last row from earlier pages, taken before appending.
                            // For example, with 20 rows already loaded idx is 19, and after load
                            // more the grid is moved there so the user keeps their place. On a
                            // fresh load it is -1 and is not used.
                            var idx = (result_idx - 1)
                            var i=0
                            // listImg and listDesc are read at the same position i as listNumber,
                            // so each must have at least as many entries as listNumber.
                            for(one_number in resp.data?.listNumber!!) {
                                listNumber.add( one_number.name )
                                listImg.add( resp.data?.listImg!![i].name )
                                listDesc.add( resp.data?.listDesc!![i].name )
                                i++;
                                result_idx++
                            }

                            // No rows at all, even after paging, hides the grid rather than
                            // showing an empty one; rows show it again.
                            findViewById<GridView>(R.id.grdMeaningItem).visibility = View.VISIBLE
                            if ( result_idx == 0 ) {
                                val gridView = findViewById<GridView>(R.id.grdMeaningItem)
                                gridView.visibility = View.INVISIBLE
                            } else if ( loadMore ) {
                                // A new adapter is built over the whole appended list, and the
                                // selection below then moves the grid back to the last row of the
                                // previous page.
                                val itemListAdapter = GridImgText(this@Meaning, listNumber, listImg, listDesc)
                                val gridView = findViewById<GridView>(R.id.grdMeaningItem)
                                gridView.adapter = itemListAdapter

                                findViewById<GridView>(R.id.grdMeaningItem).deferNotifyDataSetChanged()
                                findViewById<GridView>(R.id.grdMeaningItem).setSelection(idx)
                            } else {
                                // Construct the data source
                                val itemListAdapter = GridImgText(this@Meaning, listNumber, listImg, listDesc)
                                val gridView = findViewById<GridView>(R.id.grdMeaningItem)
                                gridView.adapter = itemListAdapter
                            }
                        }

                        // hide progress bar
                        val meaningWrapperProgressBar = findViewById<RelativeLayout>(R.id.meaningWrapperProgressBar)
                        // Reached on both the error and success paths of a response.
                        meaningWrapperProgressBar.visibility = View.INVISIBLE

                    }

                    override fun onFailure(call: Call<MeaningResponse>, t: Throwable) {
                        // On a network or parse failure the lists and apiurl stay as they were, so
                        // load more can retry the same page.
                        Toast.makeText(this@Meaning, t.message, Toast.LENGTH_SHORT).show()

                        // hide progress bar
                        val meaningWrapperProgressBar = findViewById<RelativeLayout>(R.id.meaningWrapperProgressBar)
                        meaningWrapperProgressBar.visibility = View.INVISIBLE
                    }
                })
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * Back always closes the keyboard and goes to the home screen instead of returning to the
     * previous activity.
     */
    override fun onBackPressed() {
        EventKeyboard().closeKeyboard(this,currentFocus?.windowToken)
        Common().redirectHome(this)
    }
}
