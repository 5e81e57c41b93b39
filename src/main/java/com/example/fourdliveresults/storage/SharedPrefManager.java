/*
 * Keeps the logged-in user's session in one private SharedPreferences file as flat keys. saveUser
 * splits a User and its profile, group and account into separate entries, and getUser rebuilds the
 * same object graph from them. isLoggedIn treats a stored id as proof of a session. clear wipes
 * the session but carries the username and language setting over. All callers go through the
 * single instance returned by getInstance.
 */
package com.example.fourdliveresults.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.example.fourdliveresults.models.Account;
import com.example.fourdliveresults.models.Group;
import com.example.fourdliveresults.models.User;
import com.example.fourdliveresults.models.UserProfile;

public class SharedPrefManager {
    /**
     * Created on the first getInstance call and shared by all callers after that.
     */
    private static SharedPrefManager mInstance;
    /**
     * Context from the first getInstance call; later calls that pass a different context still use
     * this one.
     */
    private Context mCtx;

    /**
     * Every method reads and writes this one file name, so data saved under a different name would
     * not be read back.
     */
    private static final String SHARED_PREF_NAME = "my_shared_preff";

    private SharedPrefManager(Context context) {
        mCtx = context;
    }

    /**
     * Synchronized so that two threads calling at the same moment cannot create two instances.
     */
    public static synchronized SharedPrefManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new SharedPrefManager(context);
        }
        return mInstance;
    }

    /**
     * The user's profile, group and account must be non-null, because each one is dereferenced to
     * read its fields.
     */
    public void saveUser(User user, String token) {
        SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("id", user.getId());
        editor.putString("email", user.getEmail());
        editor.putInt("group_id", user.getGroup_id());
        editor.putString("username", user.getUsername());
        editor.putString("first_name", user.getFirst_name());
        editor.putString("last_name", user.getLast_name());
        editor.putInt("gender_id", user.getGender_id());
        editor.putString("email", user.getEmail());
        editor.putString("photo", user.getPhoto());
        editor.putString("token", token);
        editor.putString("full_name", user.getFull_name());
        editor.putInt("user_profile_id", user.getUserProfile().getId());
        editor.putInt("user_profile_user_id", user.getUserProfile().getUser_id());
        editor.putString("user_profile_address", user.getUserProfile().getAddress());
        editor.putString("user_profile_birthday", user.getUserProfile().getBirthday());
        editor.putString("user_profile_no_hp", user.getUserProfile().getNo_hp());
        editor.putString("user_profile_no_hp_2", user.getUserProfile().getNo_hp_2());
        editor.putString("user_profile_no_hp_is_whatsapp", user.getUserProfile().getNo_hp_is_whatsapp());
        editor.putString("user_profile_no_hp_2_is_whatsapp", user.getUserProfile().getNo_hp_2_is_whatsapp());
        // Writes "group_id" a second time and replaces the value put earlier, so the stored id is
        // the Group's id; getUser reads it back for both User and Group.
        editor.putInt("group_id", user.getGroup().getId());
        editor.putString("group_slug", user.getGroup().getSlug());
        editor.putString("group_name", user.getGroup().getName());
        editor.putInt("account_id", user.getAccount().getId());
        editor.putInt("account_parent_id", user.getAccount().getParent_id());
        editor.putInt("account_user_id", user.getAccount().getUser_id());
        editor.putInt("account_package_id", user.getAccount().getPackage_id());
        editor.putString("account_mls_id", user.getAccount().getMls_id());
        editor.putInt("account_reference_id", user.getAccount().getReference_id());
        editor.putFloat("account_credit_limit", user.getAccount().getCredit_limit());
        editor.putFloat("account_balance", user.getAccount().getBalance());
        editor.putInt("account_game_format_id", user.getAccount().getGame_format_id());
        editor.putFloat("check_commission", user.getAccount().getCheck_commission());

        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // isLoggedIn and getUser see the new values as soon as this returns.
        editor.apply();
    }

    //this method checks whether a user is logged in
    public boolean isLoggedIn() {
        SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        // An id of -1 means there is no session; once clear removes "id", the default -1 is
        // returned and this gives false.
        return sharedPreferences.getInt("id", -1) != -1;
    }

    //this method will give the logged in user
    public User getUser() {
        SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        // Missing keys fall back to 0, empty strings or 0f, so after clear this returns a User
        // whose fields are all zero or empty except the kept username.
        return new User(
                sharedPreferences.getInt("id", 0),
                sharedPreferences.getInt("group_id", 0),
                sharedPreferences.getString("username", ""),
                sharedPreferences.getString("first_name", ""),
                sharedPreferences.getString("last_name", ""),
                sharedPreferences.getInt("gender_id", 0),
                sharedPreferences.getString("email", ""),
                sharedPreferences.getString("photo", ""),
                sharedPreferences.getString("token", ""),
                sharedPreferences.getString("full_name", ""),
                new UserProfile(
                        sharedPreferences.getInt("user_profile_id", 0),
                        sharedPreferences.getInt("user_profile_user_id", 0),
                        sharedPreferences.getString("user_profile_address", ""),
                        sharedPreferences.getString("user_profile_birthday", ""),
                        sharedPreferences.getString("user_profile_no_hp", ""),
                        sharedPreferences.getString("user_profile_no_hp_2", ""),
                        sharedPreferences.getString("user_profile_no_hp_is_whatsapp", ""),
                        sharedPreferences.getString("user_profile_no_hp_2_is_whatsapp", "")
                ),
                new Group(
                        sharedPreferences.getInt("group_id", 0),
                        sharedPreferences.getString("group_slug", ""),
                        sharedPreferences.getString("group_name", "")
                ),
                new Account(
                        sharedPreferences.getInt("account_id", 0),
                        sharedPreferences.getInt("account_parent_id", 0),
                        sharedPreferences.getInt("account_user_id", 0),
                        sharedPreferences.getInt("account_package_id", 0),
                        sharedPreferences.getString("account_mls_id", ""),
                        sharedPreferences.getInt("account_reference_id", 0),
                        sharedPreferences.getFloat("account_credit_limit", 0),
                        sharedPreferences.getFloat("account_balance", 0),
                        sharedPreferences.getInt("account_game_format_id", 0),
                        sharedPreferences.getFloat("check_commission", 0)
                )
        );
    }

    /**
     * Editor.clear is applied before the puts on commit wherever it is called, so the two values
     * read here are written back over an emptied file.
     */
    public void clear() {
        SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // These are read before clearing; a key that was absent comes back as "" and is then saved
        // as "", so after clear both keys exist even if they did not before.
        String username = sharedPreferences.getString("username", "");
        String myLang = sharedPreferences.getString("My_Lang", "");

        editor.clear();
        editor.putString("username", username);
        editor.putString("My_Lang", myLang);
        editor.apply();
    }

}
