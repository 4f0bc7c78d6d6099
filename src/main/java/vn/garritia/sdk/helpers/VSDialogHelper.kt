package vn.garritia.sdk.helpers

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log
import vn.garritia.sdk.R
import vn.garritia.sdk.VS
import vn.garritia.sdk.data.model.account.UserProfile
import vn.garritia.sdk.ui.account.activity.AccountCheckAgeActivity
import vn.garritia.sdk.ui.account.activity.CustomConfirmActivity
import vn.garritia.sdk.utils.Utils

class VSDialogHelper {

    companion object {
        /**
         * The caller passes the negation of its needsUpdate, so the age check runs only when both
         * full name and dob are present.
         */
        private fun showCheckAgePlayer(
            activity: Context,
            isUpdated: Boolean,
            dob: String
        ) {
            if (!isUpdated) return

            val pref = VS.getInstance().pref
            val msg: String?
            val isCheck = pref.getString("check_age_login")
            val age = pref.getString("game_age")
            val gameName = pref.getString("game_name")

            // Nothing happens unless "check_age_login" is "true" and "game_age" is non-empty; a
            // null isCheck compares as not equal.
            if (!isCheck.equals("true") || age.isNullOrEmpty()) return

            // A "game_age" that is not an integer throws NumberFormatException, which the caller's
            // catch logs.
            val isOldEnough = Utils.isAgePlus(dob, age.toInt())
            if (!isOldEnough) {
                msg = VS.getStringResource(R.string.msg_age_game, gameName, age)
                pref.saveString("is_edit", "true")
                //show check age activity
                val intent = Intent(activity, AccountCheckAgeActivity::class.java)
                intent.putExtra("msg", msg)
                intent.putExtra("activity", "game")
                activity.startActivity(intent)
            }
        }

        fun showRequestUpdatePersonalInfo(activity: Activity, profile: UserProfile) {
            try {
                val fullName = profile.data.fullName
                val address = profile.data.address
                val dob = profile.data.dob

                val pref = VS.getInstance().pref
                val isShow = pref.getString("show_player_update")
                var needsUpdate = false
                if (fullName.isNullOrEmpty() || dob.isNullOrEmpty()) {
                    needsUpdate = true
                }

                // Check player age against the game's age limit
                showCheckAgePlayer(activity,  !needsUpdate, dob ?: "")

                // needsUpdate is true when full name or dob is missing, so this screen and the
                // age-check screen never both open from one call.
                if (isShow.equals("true") && needsUpdate) {
                    pref.saveString("is_updated_kyc", "false")
                    val msg = activity.getString(R.string.msg_request_update_player)
                    pref.saveString("is_edit", "true")
                    val intent = Intent(activity, CustomConfirmActivity::class.java)
                    intent.putExtra("msg", msg)
                    intent.putExtra("activity", "game")
                    activity.startActivity(intent)
                }
            } catch (e: Exception) {
                Log.i("VS", "ERROR:: ${e.message}")
            }
        }
    }
}
