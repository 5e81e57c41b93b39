/*
 * Lets a logged-in user change their password by sending the old and new password to the server,
 * together with the stored token, device, app version, passkey and language, then returns to the
 * Account screen when the server reports success. While the screen is paused, a timer is scheduled
 * to clear the stored login after an interval, unless the string flag set_timer is "off". Each
 * deliberate navigation away sets that flag to "off" first. On resume, a pending clear is
 * cancelled, and checkLogin re-validates the session, sending the user to Login or Download, or
 * refreshing the stored user.
 */
package com.example.fourdliveresults

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.example.fourdliveresults.api.RetrofitClient
import com.example.fourdliveresults.functions.EventKeyboard
import com.example.fourdliveresults.models.LoginCheckResponse
import com.example.fourdliveresults.models.RegisterResponse
import com.example.fourdliveresults.storage.SharedPrefManager
import java.util.Timer
import java.util.TimerTask
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AccountPassword : AppCompatActivity()
{
	/**
	 * The flag is "" when idle, "on" when onPause has scheduled a clear task in timer, and "off"
	 * when the screen is being left on purpose, so that onPause schedules nothing.
	 */
	var set_timer:String = ""
	/**
	 * A cancelled java.util.Timer cannot take new tasks, so onResume replaces it after cancelling
	 * it.
	 */
	var timer      = Timer()
	
	override fun onCreate( savedInstanceState:Bundle? )
	{
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_account_password)
		
		//-- hide default action bar
		supportActionBar?.hide()
		
		//-- show userName
         val txtUserName  = findViewById<TextView>(R.id.topbarTitle)
		txtUserName.setText( SharedPrefManager.getInstance(this).user.full_name)
		
		//-- tool bar
         val toolBar  = findViewById<Toolbar>(R.id.tool_bar)
		toolBar.setNavigationOnClickListener {onBackPressed()}
		
         val passwordButton = findViewById<Button>(R.id.passwordButton)
		passwordButton.setOnClickListener( View.OnClickListener {
			savePassword()
		})
	}
	
	//-- For back button
	override fun onSupportNavigateUp():Boolean
	{
		onBackPressed(); return true
	}
	
	override fun onBackPressed()
	{
		// This must be set before startActivity, because onPause follows and would otherwise
		// schedule the login-clearing task.
		set_timer = "off"
		
		EventKeyboard().closeKeyboard(this,currentFocus?.windowToken)
		
		var intentBack =  Intent(this, Account::class.java)
			// NEW_TASK with CLEAR_TASK empties the back stack, so Account becomes the only
			// activity and this screen cannot be returned to.
			intentBack.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
			startActivity(intentBack)
	}
	
	fun savePassword()
	{
         val passwordOldPassword:EditText = findViewById<EditText>(R.id.passwordOldPassword)
		// Because the text is trimmed, a field holding only whitespace counts as empty and
		// surrounding spaces are not sent.
		val oldPassword:String = passwordOldPassword.getText().toString().trim()
		
         val passwordNewsPassword:EditText = findViewById<EditText>(R.id.passwordNewsPassword)
		val newPassword:String = passwordNewsPassword.getText().toString().trim()
		
		//-- old_password
		if (oldPassword.isEmpty())
		{
			passwordOldPassword.setError(getResources().getString(R.string.alert_old_password_required))
			passwordOldPassword.requestFocus()
			// Returning here stops before the progress layout is shown or any request is sent.
			// Only the first empty field gets an error, and the old password is checked first.
			return
		}
		
		//-- new_password
		if (newPassword.isEmpty())
		{
			passwordNewsPassword.setError(getResources().getString(R.string.alert_new_password_required))
			passwordNewsPassword.requestFocus()
			return
		}
		
		//-- call progress bar while call api
		 findViewById<RelativeLayout>(R.id.passwordLayoutProgressBar).setVisibility(View.VISIBLE)
		
		// The language falls back to "en" when "My_Lang" is not stored in the "Setting"
		// preferences.
		var link = RetrofitClient.getInstance().api.changePassword(
			SharedPrefManager.getInstance(this).user.token,
			GlobalData().device,
			GlobalData().appversion,
			GlobalData().passkey,
			getSharedPreferences("Setting", 0).getString("My_Lang", "en"),
			oldPassword,
			newPassword
		)
		link.enqueue(object : Callback<RegisterResponse> {
			override fun onResponse(
				call: Call<RegisterResponse>,
				response: Response<RegisterResponse>
			)
			{
				val ApiRespond:RegisterResponse? = response.body()
				findViewById<RelativeLayout>(R.id.passwordLayoutProgressBar).setVisibility( View.GONE )
				
				// Only status 1 counts as success. A null body or null data fails this comparison,
				// so the user stays on the screen.
				if( ApiRespond?.data?.status == 1 )
				{
					set_timer = "off"
					
					//-- page    - after save password it will go to account page
					var intentBack =  Intent(this@AccountPassword, Account::class.java)
						intentBack.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
					startActivity(intentBack)
				}
				
				// Shown in both cases; the message is empty when the body is missing.
				Toast.makeText(this@AccountPassword, ApiRespond?.data?.msg ?: "", Toast.LENGTH_LONG).show()
			}
			
			override fun onFailure( call: Call<RegisterResponse>, t: Throwable )
			{
				// Retrofit calls onFailure when no usable response arrived, such as a network
				// error. The user stays on this screen with the fields intact and can retry.
				Toast.makeText( this@AccountPassword, t.message, Toast.LENGTH_LONG ).show()
				findViewById<RelativeLayout>(R.id.passwordLayoutProgressBar).setVisibility( View.GONE )
			}
		})
	}
	
	fun checkLogin()
	{
		// The activity is held in actContext because inside the anonymous Callback below, `this`
		// would refer to the callback object.
		var actContext:Activity = this
		
		//-- call progress bar while call api
		var layoutProgressBar = findViewById<RelativeLayout>(R.id.passwordLayoutProgressBar)
		layoutProgressBar.setVisibility(View.VISIBLE)
		
		//-- check id to login (if id = 0 not login, id more than 0 is login)
		if( SharedPrefManager.getInstance(actContext).user.id.toString() == "0" )
		{
			//-- timer    - stop timer when go to other page
			set_timer = "off"
			layoutProgressBar.setVisibility(View.INVISIBLE)
			
			//-- page     - not logged in, go to Login page
			var intent =  Intent(this, Login::class.java)
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
			startActivity(intent)
			return
		}
		
		//-- check whether login still exist or not
		var link = RetrofitClient
			.getInstance()
			.api
			.checkLogin(
				SharedPrefManager.getInstance(actContext).user.token,
				GlobalData().device,
				GlobalData().appversion,
				GlobalData().passkey,
				getSharedPreferences("Setting", 0).getString("My_Lang", "en")
			)
		link.enqueue(object : Callback<LoginCheckResponse> {
			override fun onResponse(
				call: Call<LoginCheckResponse>,
				response: Response<LoginCheckResponse>
			)
			{
				val ApiRespond:LoginCheckResponse? = response.body()
				//-- Hide progressbar
				layoutProgressBar.setVisibility(View.INVISIBLE)
				
				//-- check whether need to update version or not ( compare version )
				var appversion = ApiRespond?.data?.appversion.toString()
				
				// A negative status means the server rejected the token. A missing body or data
				// counts as status 0 and, lacking an appversion, gets the warning below.
				if( (ApiRespond?.data?.status ?: 0) < 0 )
				{
					// Set to "off" so the onPause caused by leaving does not schedule a clear.
					set_timer = "off"
					
					//-- remove shared preference
					var settings:SharedPreferences = getSharedPreferences("Setting", 0)
					var editor = settings.edit()
					// The cart_session_id in "Setting" is blanked, and then SharedPrefManager is
					// cleared, so no session data is left.
					editor.putString("cart_session_id","")
					editor.apply()
					SharedPrefManager.getInstance(actContext).clear()
					
					//-- alert
					Toast.makeText( actContext, ApiRespond?.data?.msg, Toast.LENGTH_LONG ).show()
					
					//-- page    - login expired, go to Login page
					var intentBack =  Intent(actContext, Login::class.java)
						intentBack.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
					startActivity(intentBack)
				}
				else if( !appversion.equals("") && !appversion.equals("null") && !appversion.equals("NULL"))
				{
					// The version comparison is exact string inequality, so any difference sends
					// the user to Download with the link and version as extras. When the versions
					// match, the else branch stores the returned user data under the current
					// token.
					if( ApiRespond?.data?.appversion != GlobalData().appversion )
					{
						set_timer = "off"
						
						//-- open download page
						var intentBack =  Intent(actContext, Download::class.java)
							intentBack.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
							
							intentBack.putExtra("ResultDownloadUrl", ApiRespond?.data?.link)
							intentBack.putExtra("ResultDownloadVersion", ApiRespond?.data?.appversion)
							
							startActivity(intentBack)
							// finish() is called here, unlike the other navigations in this class.
							finish()
					}
					else
					{
						//-- update SharedPreferences
						SharedPrefManager.getInstance(applicationContext).saveUser(
							ApiRespond?.data?.data,
							SharedPrefManager.getInstance(actContext).user.token
						)
					}
				}
				else
				{
					// This is reached when appversion is blank, "null" or "NULL". That includes a
					// missing body or missing data, since toString() of null gives "null".
					var alertDialog = AlertDialog.Builder(actContext)
						alertDialog.setTitle("Warning!!!")
						alertDialog.setMessage("Invalid request or lost connection. Please try again or restart applications.")
						alertDialog.setIcon(android.R.drawable.ic_dialog_alert)
						alertDialog.setPositiveButton("OK")
						{ dialog, which ->
							dialog.cancel()
						}
					var aDialog = alertDialog.create();
						// Because the dialog is not cancelable, only the OK button dismisses it.
						aDialog.setCancelable(false);
						aDialog.show();
				}
			}
			
			override fun onFailure( call: Call<LoginCheckResponse>, t: Throwable )
			{
				//-- Hide progressbar
				layoutProgressBar.setVisibility(View.INVISIBLE)
			}
		})
	}
	
	override fun onResume()
	{
		super.onResume()
		
		// Any exception thrown while cancelling the timer or starting checkLogin is swallowed
		// silently.
		try
		{
			// "on" means a clear task may still be pending. Cancelling drops it if it has not run
			// yet, and the flag returns to "" so the next onPause can arm a fresh timer.
			if( set_timer == "on" )
			{
				timer.cancel()
				timer      = Timer()
				set_timer = ""
			}
			
			// This runs on every resume, including the first one after onCreate, so the session is
			// checked each time the screen becomes visible.
			checkLogin()
		}
		catch( e:Exception ){}
	}
	
	override fun onPause()
	{
		super.onPause()
		
		// The interval is passed as the delay to Timer.schedule, so it is read as milliseconds.
		val extra_time = GlobalData().timer_interval
		
		//-- clear login after extra time
		if( set_timer != "off" )
		{
			set_timer = "on"
			// The task runs once, on the Timer's own background thread, and clears the stored user
			// only if onResume has not cancelled it first.
			timer.schedule(object : TimerTask()
			{
				override fun run()
				{
					SharedPrefManager.getInstance(this@AccountPassword).clear()
				}
			}, extra_time)
		}
	}

	override fun onDestroy() {
		super.onDestroy()
		// Cancelling here drops any clear that onPause scheduled and has not yet run.
		timer.cancel()
	}
}
