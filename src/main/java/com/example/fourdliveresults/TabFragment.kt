/*
 * Builds one page of draw results from data given at construction and kept in the fragment
 * arguments. onCreateView reads that data back through lazy properties and fills the company
 * header, the jackpot panel, an embedded video, and the top-three numbers with their letters. It
 * then hands the 5D/6D rows to callResultDigitPrice and the lettered Special and Consolation grids
 * to callResultPrice. The top-three letters and the running letter counter startChar are fields
 * that callResultPrice reads, so the order of these calls matters. pageLoadStatus and
 * updateProgress attach the WebView callbacks that drive the progress bar and full-screen video.
 */
package com.example.fourdliveresults

import android.app.Activity
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import com.example.fourdliveresults.models.JackpotPrize
import com.example.fourdliveresults.models.ResultMainPriceResponse
import com.google.gson.Gson
import com.squareup.picasso.Picasso

/**
 * One results page for the entry at position. Every list passed in (names, icons, prize lists,
 * jackpot data, listMain.alphabet) is indexed by that same position. They are kept in the
 * arguments, so the system can rebuild the page with the no-arg constructor after a rotation or a
 * process restore.
 */
class TabFragment() : Fragment() {

  /**
   * Used when the page is created in code. listMain and JackpotPrize are turned into JSON strings
   * with Gson, and the other values go in as they are, so each input can be rebuilt by the lazy
   * properties below.
   */
  constructor(
    hostActivity: Activity,
    listName: ArrayList<String>,
    listIcon: ArrayList<String>,
    position: Int,
    listMain: ResultMainPriceResponse,
    ListConsolation: Array<Array<String>>,
    ListSpecial: Array<Array<String>>,
    JackpotPrize: List<JackpotPrize>,
  ) : this() {
    arguments = bundleOf("listName" to listName, "listIcon" to listIcon, "position" to position,
      "listMain" to Gson().toJson(listMain), "ListConsolation" to ListConsolation,
      "ListSpecial" to ListSpecial, "JackpotPrize" to Gson().toJson(JackpotPrize))
  }

  /**
   * Resolved on every read rather than stored, so it names the activity attached at that moment;
   * requireActivity throws when the fragment is detached.
   */
  val hostActivity: Activity get() = requireActivity()
  /**
   * Each lazy property reads its argument once, on first use. requireArguments throws if there are
   * no arguments, and !! throws if the key is missing.
   */
  val listName by lazy { requireArguments().getStringArrayList("listName")!! }
  val listIcon by lazy { requireArguments().getStringArrayList("listIcon")!! }
  val position by lazy { requireArguments().getInt("position") }
  /**
   * Parsed back from the JSON string written by the constructor, once per fragment instance.
   */
  val listMain: ResultMainPriceResponse by lazy { Gson().fromJson(requireArguments().getString("listMain"), ResultMainPriceResponse::class.java) }
  @Suppress("UNCHECKED_CAST")
  val ListConsolation by lazy { requireArguments().getSerializable("ListConsolation") as Array<Array<String>> }
  @Suppress("UNCHECKED_CAST")
  val ListSpecial by lazy { requireArguments().getSerializable("ListSpecial") as Array<Array<String>> }
  /**
   * Parsed into an array type, whose element type Gson can see at runtime, and then wrapped as a
   * list.
   */
  val JackpotPrize: List<JackpotPrize> by lazy { Gson().fromJson(requireArguments().getString("JackpotPrize"), Array<JackpotPrize>::class.java).toList() }

  /**
   * Holds the view the WebView hands over for full-screen playback, so that onHideCustomView
   * removes the same view; only onShowCustomView sets it.
   */
  lateinit var fullscreenView: View;
  /**
   * Letters of the top three prizes, filled in onCreateView. callResultPrice reads them to decide
   * which Special letters get no number.
   */
  var first_alphabet = ""
  var second_alphabet = ""
  var third_alphabet = ""
  /**
   * Running letter code shared by both callResultPrice calls. Each slot adds one, so Special's 13
   * slots take A to M (65 to 77) and Consolation continues at N (78).
   */
  var startChar = 'A'.code //65
  /**
   * Jackpot video link placed into the iframe URL; it is set only when the jackpot panel is
   * filled.
   */
  var video_link = ""

  override fun onCreateView(
    inflater: LayoutInflater, container: ViewGroup?,
    savedInstanceState: Bundle?,
  ): View? {
    val view = inflater.inflate(R.layout.fragment_result, container, false)
    val ResultCompanyLogo: ImageView = view.findViewById(R.id.ResultCompanyLogo) as ImageView
    val ResultCompanyName: TextView = view.findViewById(R.id.ResultCompanyName) as TextView
    val Result4DSroll: NestedScrollView = view.findViewById(R.id.Result4DSroll) as NestedScrollView
    val JackpotPrizeText: TextView = view.findViewById(R.id.jackpotPrize) as TextView
    val JackpotBonusText: TextView = view.findViewById(R.id.jackpotBonus) as TextView
    val JackpotNumberText: TextView = view.findViewById(R.id.jackpotNumber) as TextView
    val JackpotUnitText: TextView = view.findViewById(R.id.jackpotUnit) as TextView
    val JackpotWinnerText: TextView = view.findViewById(R.id.jackpotWinner) as TextView
    val JackpotPayoutText: TextView = view.findViewById(R.id.jackpotPayout) as TextView
    val JPUnitText: TextView = view.findViewById(R.id.jpUnit) as TextView
    val jackpotWrapper: LinearLayout = view.findViewById(R.id.jackpotWrapper) as LinearLayout
    val jackpotVideoWrapper: LinearLayout =
      view.findViewById(R.id.jackpotVideoWrapper) as LinearLayout
    // position must be a valid index into listIcon and listName, or these lookups throw.
    Picasso.get().load(listIcon[position]).into(ResultCompanyLogo)
    ResultCompanyName.text = listName[position]

    // The entry at position is shown only when its jackpot_prize is not the string "0". In that
    // case the jackpot and video panels become visible; otherwise they keep the visibility set in
    // the layout.
    if (JackpotPrize.isNotEmpty()) {
      val jp_value = JackpotPrize[position]
      if (JackpotPrize.size > 0 && jp_value.jackpot_prize != "0") {
        if (jp_value.jackpot_prize != "0") {
          JackpotPrizeText.text = jp_value.jackpot_prize
          JackpotBonusText.text = jp_value.jackpot_bonus
          JackpotNumberText.text = jp_value.jackpot_number
          JackpotUnitText.text = jp_value.jackpot_unit
          JackpotWinnerText.text = jp_value.jackpot_winner
          JackpotPayoutText.text = jp_value.jackpot_payout
          JPUnitText.text = jp_value.jp_unit

          video_link = jp_value.video_link

          jackpotWrapper.visibility = View.VISIBLE
          jackpotVideoWrapper.visibility = View.VISIBLE
        } else {
          jackpotWrapper.visibility = View.GONE
          jackpotVideoWrapper.visibility = View.GONE
        }
      }
    }

    // Percent-encoding keeps characters in the link from breaking the URL or the quoted src
    // attribute. The id appears twice because loop repeats a single embedded video only when
    // playlist names that same video.
    val encodedVideoLink = Uri.encode(video_link)
    val getYoutube =
      "<html><body><iframe width=\"100%\" height=\"100%\" src=\"https://www.youtube.com/embed/$encodedVideoLink" + """?rel=0&autoplay=1&mute=1&loop=1&playlist=$encodedVideoLink" frameborder="0" allowfullscreen include></iframe></body></html>"""

    val webView: WebView = view.findViewById(R.id.webView) as WebView
    // Both clients are attached before loadData, so the first page-start and progress events
    // already reach the progress bar.
    pageLoadStatus(view)
    updateProgress(view)
    val webSettings = webView.settings
    // The embedded player runs JavaScript, so the iframe cannot play with it disabled.
    webSettings.javaScriptEnabled = true
    webSettings.javaScriptCanOpenWindowsAutomatically = true
    webSettings.allowFileAccess = true
    webSettings.setAppCacheEnabled(true)
    webView.loadData(getYoutube, "text/html", "utf-8")

    // Scrolling stays off until callResultDigitPrice finds any 5D or 6D entry; it enables the same
    // view id again.
    Result4DSroll.isEnabled = false

    val list4D = listMain.default
    val list5D = listMain.digit.fiveD
    val list6D = listMain.digit.sixD

    val resultFirstChar: TextView = view.findViewById(R.id.resultFirstChar) as TextView
    val resultSecondChar: TextView = view.findViewById(R.id.resultSecondChar) as TextView
    val resultThirdChar: TextView = view.findViewById(R.id.resultThirdChar) as TextView
    // Reads the three letters for this position. If the row is missing or has fewer than three
    // entries, the exception is swallowed: letters already read stay set, and the rest keep their
    // earlier values, which are empty strings on a new fragment.
    try {
      first_alphabet = listMain.alphabet[position][0]
      second_alphabet = listMain.alphabet[position][1]
      third_alphabet = listMain.alphabet[position][2]
      resultFirstChar.text = first_alphabet
      resultSecondChar.text = second_alphabet
      resultThirdChar.text = third_alphabet
    } catch (e: Exception) {

    }

    // Puts the first three entries of list4D[position] into Result1 to Result3, so that row needs
    // at least three entries.
    if (list4D.isNotEmpty()) {
      for (content in list4D.indices) {
        val list4D_item = list4D[content]
        for (i in 0..2) {
          val Result1: TextView = view.findViewById(R.id.Result1) as TextView
          val Result2: TextView = view.findViewById(R.id.Result2) as TextView
          val Result3: TextView = view.findViewById(R.id.Result3) as TextView
          var label = list4D[position][i]
          if (label.equals(0)) {
            label = "----"
          }
          when (i) {
            0 -> {
              Result1.text = label
            }
            1 -> {
              Result2.text = label
            }
            2 -> {
              Result3.text = label
            }
          }
        }
      }
    }

    // The 5D and 6D rows go first. Special must come before Consolation, because Consolation's
    // letters continue from where Special leaves startChar.
    callResultDigitPrice("5D", list5D, view, position)
    callResultDigitPrice("6D", list6D, view, position)
    // Reset because startChar is a field. A previous run of onCreateView on this instance leaves
    // it at 'X' (65 + 13 + 10 = 88).
    startChar = 'A'.code
    callResultPrice("Special", ListSpecial, view, position)
    callResultPrice("Consolation", ListConsolation, view, position)
    return view
  }

  /**
   * Fills a lettered grid from prizeList[index]. Each slot gets the next letter from startChar and
   * the next unused number, or "----" once the numbers run out. An empty prizeList leaves the grid
   * and startChar unchanged, so a Consolation call after an empty Special starts at A.
   */
  private fun callResultPrice(
    type: String,
    prizeList: Array<Array<String>>,
    view: View,
    index: Int,
  ) {
    if (prizeList.isNotEmpty()) {
      val list = prizeList[index]
      // This starting value is replaced below by the fixed slot count for the type, so the number
      // of views, not the list size, bounds the loop.
      var loop = list.size
      // Index of the next number to place; it advances only when a number is actually written.
      var num = 0
      val allViews: Array<TextView>
      val allViews2: Array<TextView>
      if (type == "Consolation") {
        allViews = arrayOf(
          view.findViewById(R.id.ResultConsolation1) as TextView,
          view.findViewById(R.id.ResultConsolation2) as TextView,
          view.findViewById(R.id.ResultConsolation3) as TextView,
          view.findViewById(R.id.ResultConsolation4) as TextView,
          view.findViewById(R.id.ResultConsolation5) as TextView,
          view.findViewById(R.id.ResultConsolation6) as TextView,
          view.findViewById(R.id.ResultConsolation7) as TextView,
          view.findViewById(R.id.ResultConsolation8) as TextView,
          view.findViewById(R.id.ResultConsolation9) as TextView,
          view.findViewById(R.id.ResultConsolation10) as TextView,
        )
        allViews2 = arrayOf(
          view.findViewById(R.id.ResultConsolationChar1) as TextView,
          view.findViewById(R.id.ResultConsolationChar2) as TextView,
          view.findViewById(R.id.ResultConsolationChar3) as TextView,
          view.findViewById(R.id.ResultConsolationChar4) as TextView,
          view.findViewById(R.id.ResultConsolationChar5) as TextView,
          view.findViewById(R.id.ResultConsolationChar6) as TextView,
          view.findViewById(R.id.ResultConsolationChar7) as TextView,
          view.findViewById(R.id.ResultConsolationChar8) as TextView,
          view.findViewById(R.id.ResultConsolationChar9) as TextView,
          view.findViewById(R.id.ResultConsolationChar10) as TextView,
        )
        loop = 10
      } else {
        allViews = arrayOf(
          view.findViewById(R.id.ResultSpecial1) as TextView,
          view.findViewById(R.id.ResultSpecial2) as TextView,
          view.findViewById(R.id.ResultSpecial3) as TextView,
          view.findViewById(R.id.ResultSpecial4) as TextView,
          view.findViewById(R.id.ResultSpecial5) as TextView,
          view.findViewById(R.id.ResultSpecial6) as TextView,
          view.findViewById(R.id.ResultSpecial7) as TextView,
          view.findViewById(R.id.ResultSpecial8) as TextView,
          view.findViewById(R.id.ResultSpecial9) as TextView,
          view.findViewById(R.id.ResultSpecial10) as TextView,
          view.findViewById(R.id.ResultSpecial11) as TextView,
          view.findViewById(R.id.ResultSpecial12) as TextView,
          view.findViewById(R.id.ResultSpecial13) as TextView,
        )
        allViews2 = arrayOf(
          view.findViewById(R.id.ResultSpecialChar1) as TextView,
          view.findViewById(R.id.ResultSpecialChar2) as TextView,
          view.findViewById(R.id.ResultSpecialChar3) as TextView,
          view.findViewById(R.id.ResultSpecialChar4) as TextView,
          view.findViewById(R.id.ResultSpecialChar5) as TextView,
          view.findViewById(R.id.ResultSpecialChar6) as TextView,
          view.findViewById(R.id.ResultSpecialChar7) as TextView,
          view.findViewById(R.id.ResultSpecialChar8) as TextView,
          view.findViewById(R.id.ResultSpecialChar9) as TextView,
          view.findViewById(R.id.ResultSpecialChar10) as TextView,
          view.findViewById(R.id.ResultSpecialChar11) as TextView,
          view.findViewById(R.id.ResultSpecialChar12) as TextView,
          view.findViewById(R.id.ResultSpecialChar13) as TextView,
        )
        loop = 13
      }
      for (index in 0 until loop) {
        var label = startChar.toChar().toString()
        // Slots past the end of the list get "----". For example, a Special list of 10 numbers
        // with no skipped letters fills A to J and leaves K, L and M empty.
        var label2 = if (list.size <= num) "----" else list[num]
        // Example for Special with first_alphabet "B": slot A gets list[0], slot B gets "----"
        // without using a number, and slot C gets list[1].
        if (type == "Consolation") {
          allViews2[index].text = label
          allViews[index].text = label2
          num++;
        } else {
          // Letters used by the top three prizes get an empty special slot
          if (label != first_alphabet && label != second_alphabet && label != third_alphabet) {
            allViews2[index].text = label
            allViews[index].text = label2
            num++;
          } else {
            allViews2[index].text = label
            allViews[index].text = "----"
          }
        }
        // Advances on every slot, skipped or not, so letters stay consecutive across the grid and
        // carry over into the next call.
        startChar++
      }
    }
  }

  /**
   * Writes digitResult[index] in order into six 5D or 6D views and ignores entries after the
   * sixth. If the row has any entry, it shows the digit wrapper, labels it with the company logo
   * and name, and enables the page scroll again. An empty digitResult or an empty row changes
   * nothing.
   */
  private fun callResultDigitPrice(
    type: String,
    digitResult: Array<Array<String>>,
    view: View,
    index: Int,
  ) {
    if (digitResult.isNotEmpty()) {
      val list = digitResult[index]
      var num = 0
      var isDraw = false;
      for (list_item in list) {
        val allViews: Array<TextView> = if (type == "6D") {
          arrayOf(
            view.findViewById(R.id.Result6D1) as TextView,
            view.findViewById(R.id.Result6D2) as TextView,
            view.findViewById(R.id.Result6D3) as TextView,
            view.findViewById(R.id.Result6D4) as TextView,
            view.findViewById(R.id.Result6D5) as TextView,
            view.findViewById(R.id.Result6D6) as TextView,
          )
        } else {
          arrayOf(
            view.findViewById(R.id.Result5D1) as TextView,
            view.findViewById(R.id.Result5D2) as TextView,
            view.findViewById(R.id.Result5D3) as TextView,
            view.findViewById(R.id.Result5D4) as TextView,
            view.findViewById(R.id.Result5D5) as TextView,
            view.findViewById(R.id.Result5D6) as TextView,
          )
        }
        var label = list_item
        if (label.equals(0)) {
          label = "----"
        }
        if (num < allViews.size) {
          allViews[num].text = label
          num++;
        }
        isDraw = true;
      }
      if (isDraw) {
        // 5D and 6D share this wrapper, so whichever type has entries makes it visible; each call
        // picks only its own logo and name views.
        val ResultDigitWrapper =
          view.findViewById(R.id.ResultDigitWrapper) as LinearLayout
        ResultDigitWrapper.visibility = View.VISIBLE

        var ResultDigitLogo: ImageView =
          view.findViewById(R.id.Result5DCompanyLogo) as ImageView
        var ResultDigitName: TextView =
          view.findViewById(R.id.Result5DCompanyName) as TextView
        val ResultDigitSroll: NestedScrollView =
          view.findViewById(R.id.Result4DSroll) as NestedScrollView
         if(type == "6D"){
           ResultDigitLogo =
             view.findViewById(R.id.Result6DCompanyLogo) as ImageView
           ResultDigitName =
             view.findViewById(R.id.Result6DCompanyName) as TextView
         }
        Picasso.get().load(listIcon[index]).into(ResultDigitLogo)
        // For example, the company name followed by " 6D" for the 6D call.
        ResultDigitName.setText(listName[index] + " " + type)
        ResultDigitSroll.isEnabled = true
      }
    }
  }

  /**
   * Attaches a WebChromeClient that copies load progress into the page's bar and moves the
   * player's full-screen view into the activity's container. The activity layout must contain
   * fullScreenWrapper and fullScreenContainer, because they are looked up on hostActivity and not
   * on this page.
   */
  fun updateProgress(view: View) {
    val webView: WebView = view.findViewById(R.id.webView) as WebView
    val pageLoadBar = view.findViewById(R.id.pageLoadProgressBar) as ProgressBar

    val fullScreenWrapper: RelativeLayout =
      hostActivity.findViewById(R.id.fullScreenWrapper) as RelativeLayout
    val fullScreenContainer: FrameLayout =
      hostActivity.findViewById(R.id.fullScreenContainer) as FrameLayout
    webView.webChromeClient = object : WebChromeClient() {
      override fun onProgressChanged(view: WebView?, newProgress: Int) {
        super.onProgressChanged(view, newProgress)
        pageLoadBar.progress = newProgress

      }

      override fun onShowCustomView(
        view: View,
        callback: CustomViewCallback?,
      ) {
        super.onShowCustomView(view, callback)
        // Only a FrameLayout is moved into the container. While it is full screen, the inline
        // video panel is hidden, and onHideCustomView shows it again.
        if (view is FrameLayout) {
          fullscreenView = view
          fullScreenContainer.addView(fullscreenView)
          fullScreenWrapper.visibility = View.VISIBLE

          // requireView is used because the callback's own view parameter shadows the page view.
          val jackpohtVideoView =
            requireView().findViewById(R.id.jackpotVideoWrapper) as LinearLayout
          jackpohtVideoView.visibility = View.GONE
        }
      }

      // Reverses onShowCustomView. It reads fullscreenView, so it depends on an earlier
      // onShowCustomView having received a FrameLayout; otherwise the lateinit read throws.
      override fun onHideCustomView() {
        super.onHideCustomView()
        fullScreenContainer.removeView(fullscreenView)
        fullScreenWrapper.visibility = View.GONE

        val jackpohtVideoView =
          requireView().findViewById(R.id.jackpotVideoWrapper) as LinearLayout
        jackpohtVideoView.visibility = View.VISIBLE
      }
    }
  }


  /**
   * Attaches a WebViewClient that shows the progress bar at zero when a page starts and hides it
   * when the page finishes. updateProgress fills in the progress between those two points.
   */
  fun pageLoadStatus(view: View) {
    val webView: WebView = view.findViewById(R.id.webView) as WebView
    val pageLoadBar = view.findViewById(R.id.pageLoadProgressBar) as ProgressBar

    webView.webViewClient = object : WebViewClient() {
      override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        pageLoadBar.visibility = View.GONE
      }

      override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        pageLoadBar.visibility = View.VISIBLE
        pageLoadBar.progress = 0

      }

      // Each navigation that has a URL is loaded inside this same WebView, and returning true
      // means the system never hands the link to another app.
      override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        if (url != null) {
          view?.loadUrl(url)
        }
        return true
      }
    }
  }
}
