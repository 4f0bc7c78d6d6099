package vn.garritia.sdk.utils

import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import java.util.Calendar
import java.util.Date
import vn.garritia.sdk.R
import vn.garritia.sdk.ui.account.activity.CustomConfirmActivity

/**
 * Alarms are keyed by identifier.hashCode(). Identifiers are tracked in private SharedPreferences
 * so that sdkRemoveAllLocalPush can cancel them later.
 */
object SDKNotificationManager {

    private const val PREFS_NAME = "sdk_notification_prefs"
    private const val KEY_IDENTIFIERS = "notification_identifiers"


    /**
     * Kiểm tra xem notification có đang được bật hay không.
     *
     * @param context Context của app
     * @param completion callback trả về trạng thái thành công và lỗi (nếu có).
     * @return true nếu notification được bật, false nếu bị tắt hoặc lỗi
     */
    fun sdkAreNotificationEnabled(
        context: Context,
        completion: ((Boolean, String?) -> Unit)? = null
    ): Boolean {
        return try {
            val manager = NotificationManagerCompat.from(context)
            val enabled = manager.areNotificationsEnabled()
            // The callback reports whether the check itself ran, not whether notifications are on.
            // It is (true, null) even when they are disabled.
            completion?.invoke(true, null)
            enabled
        } catch (e: Exception) {
            e.printStackTrace()
            completion?.invoke(false, e.localizedMessage ?: "Unknown error")
            false
        }
    }

    /**
     * Mở màn hình xác nhận quyền notification nếu app chưa được cấp quyền (Android 13+).
     *
     * @param activity Activity hiện tại
     * @param completion callback báo trạng thái yêu cầu và lỗi nếu có
     */
    fun sdkEnableNotification(
        activity: Activity,
        completion: ((Boolean, String?) -> Unit)? = null
    ) {
        try {
            // When notifications are already enabled, this returns without ever calling
            // completion.
            if (sdkAreNotificationEnabled(activity)) return

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (activity.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED
                ) {
                    // The rationale case opens a confirmation screen carrying the message and the
                    // "notifyPermission" tag, instead of the system dialog.
                    if (activity.shouldShowRequestPermissionRationale(android.Manifest.permission.POST_NOTIFICATIONS)
                    ) {
                        android.util.Log.i("VIHUB", "shouldShowRequestPermissionRationale")
                        val appName = activity.applicationInfo.loadLabel(activity.packageManager).toString()
                        val msg = activity.getString(R.string.msg_request_notify_permission, appName)
                        val intent = Intent(activity, CustomConfirmActivity::class.java).apply {
                            putExtra("msg", msg)
                            putExtra("activity", "notifyPermission")
                        }
                        activity.startActivity(intent)
                    } else {
                        android.util.Log.i("VIHUB", "shouldShowRequestPermissionRationale 123")
                    }
                }
            }
            // This is also reported as success when nothing was asked: below Android 13, or when
            // no rationale is due.
            completion?.invoke(true, null)
        } catch (e: Exception) {
            e.printStackTrace()
            completion?.invoke(false, e.localizedMessage ?: "Unknown error")
        }
    }

    fun sdkInitRequestNotification(
        activity: Activity,
    ) {
        try {
            if (sdkAreNotificationEnabled(activity)) return

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (activity.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED
                ) {
                    // When a rationale is due, nothing happens here; sdkEnableNotification covers
                    // that case.
                    if (activity.shouldShowRequestPermissionRationale(android.Manifest.permission.POST_NOTIFICATIONS)
                    ) {

                    } else {
                        android.util.Log.i("VIHUB", "shouldShowRequestPermissionRationale 123")
                        // The result is delivered to this activity's onRequestPermissionsResult
                        // with request code 9999.
                        activity.requestPermissions(
                            arrayOf(android.Manifest.permission.POST_NOTIFICATIONS),
                            9999
                        )
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    /**
     * Thêm notification đếm ngược chỉ 1 lần.
     *
     * @param context Context của ứng dụng.
     * @param identifier Mã định danh duy nhất cho notification (dùng để hủy sau này).
     * @param title Tiêu đề hiển thị của notification.
     * @param subTitle Tiêu đề phụ hiển thị bên dưới tiêu đề chính (có thể để trống).
     * @param body Nội dung thông báo (phần text chính).
     * @param seconds Thời gian đếm ngược (tính bằng giây) trước khi gửi notification.
     * @param completion Callback trả về trạng thái thành công và lỗi (nếu có).
     */
    fun sdkAddLocalPushCountdownOnce(
        context: Context,
        identifier: String,
        title: String,
        subTitle: String = "",
        body: String,
        seconds: Long,
        completion: ((Boolean, String?) -> Unit)? = null
    ) {
        // With notifications off, this returns without saving the identifier and without calling
        // completion.
        if (!sdkAreNotificationEnabled(context)) return
        try {
            // The identifier is saved before scheduling. If scheduling throws, it stays tracked
            // while completion reports failure.
            saveIdentifier(context, identifier)
            scheduleNotification(context, identifier, title, subTitle, body, seconds, false, isAbsolute = false)
            completion?.invoke(true, null)
        } catch (e: Exception) {
            e.printStackTrace()
            completion?.invoke(false, e.localizedMessage ?: "Unknown error")
        }
    }

    /**
     * Thêm notification đếm ngược và lặp lại theo khoảng thời gian.
     *
     * @param context Context của ứng dụng.
     * @param identifier Mã định danh duy nhất cho notification (dùng để hủy sau này).
     * @param title Tiêu đề hiển thị của notification.
     * @param subTitle Tiêu đề phụ hiển thị bên dưới tiêu đề chính (có thể để trống).
     * @param body Nội dung thông báo (phần text chính).
     * @param seconds Khoảng thời gian lặp lại (tính bằng giây).
     * @param completion Callback trả về trạng thái thành công và lỗi (nếu có).
     */
    fun sdkAddLocalPushCountdownRepeat(
        context: Context,
        identifier: String,
        title: String,
        subTitle: String = "",
        body: String,
        seconds: Long,
        completion: ((Boolean, String?) -> Unit)? = null
    ) {
        if (!sdkAreNotificationEnabled(context)) return
        try {
            saveIdentifier(context, identifier)
            // The first alarm fires after `seconds` and then repeats at that same spacing. For
            // example, seconds = 60 fires after 60,000 ms and then every 60,000 ms.
            scheduleNotification(context, identifier, title, subTitle, body, seconds, true, intervalMillis = seconds * 1000, isAbsolute = false)
            completion?.invoke(true, null)
        } catch (e: Exception) {
            e.printStackTrace()
            completion?.invoke(false, e.localizedMessage ?: "Unknown error")
        }
    }

    /**
     * Thêm notification chỉ 1 lần vào thời điểm cụ thể theo từng thành phần ngày giờ.
     *
     * @param context Context của ứng dụng.
     * @param identifier Mã định danh duy nhất cho notification (dùng để hủy sau này).
     * @param title Tiêu đề hiển thị của notification.
     * @param subTitle Tiêu đề phụ hiển thị bên dưới tiêu đề chính (có thể để trống).
     * @param message Nội dung thông báo (phần text chính).
     * @param year Năm cụ thể.
     * @param month Tháng (0 = January, 11 = December).
     * @param date Ngày trong tháng.
     * @param hour Giờ (0-23).
     * @param minute Phút (0-59).
     * @param second Giây (0-59), mặc định là 0.
     * @param completion Callback trả về trạng thái thành công và lỗi (nếu có).
     */
    fun sdkAddLocalPushTimingOnce(
        context: Context,
        identifier: String,
        title: String,
        subTitle: String = "",
        message: String,
        year: Int,
        month: Int, // 0-11
        date: Int, // 1-31
        hour: Int, // 0-23
        minute: Int, // 0-59
        second: Int = 0,
        completion: ((Boolean, String?) -> Unit)? = null
    ) {
        if (!sdkAreNotificationEnabled(context)) return
        try {
            // MILLISECOND is not set, so the trigger keeps the current millisecond, somewhere from
            // 0 to 999. Fields left unset also keep their current values.
            val calendar = Calendar.getInstance().apply {
                set(Calendar.YEAR, year)
                set(Calendar.MONTH, month)
                set(Calendar.DAY_OF_MONTH, date)
                set(Calendar.HOUR_OF_DAY, hour)
                set(Calendar.MINUTE, minute)
                set(Calendar.SECOND, second)
            }
            // Nếu thời gian đã qua, cộng thêm 1 năm
            if (calendar.timeInMillis < System.currentTimeMillis()) {
                calendar.add(Calendar.YEAR, 1)
            }

            saveIdentifier(context, identifier)
            scheduleNotification(context, identifier, title, subTitle, message, calendar.timeInMillis, false, isAbsolute = true)
            completion?.invoke(true, null)
        } catch (e: Exception) {
            e.printStackTrace()
            completion?.invoke(false, e.localizedMessage ?: "Unknown error")
        }
    }

    /**
     * Thêm notification chỉ 1 lần vào thời điểm cụ thể dựa vào đối tượng Date.
     *
     * @param context Context của ứng dụng.
     * @param identifier Mã định danh duy nhất cho notification (dùng để hủy sau này).
     * @param title Tiêu đề hiển thị của notification.
     * @param subTitle Tiêu đề phụ hiển thị bên dưới tiêu đề chính (có thể để trống).
     * @param message Nội dung thông báo (phần text chính).
     * @param date Đối tượng Date chỉ định thời điểm gửi notification.
     * @param completion Callback trả về trạng thái thành công và lỗi (nếu có).
     */
    fun sdkAddLocalPushTimingOnce(
        context: Context,
        identifier: String,
        title: String,
        subTitle: String = "",
        message: String,
        date: Date,
        completion: ((Boolean, String?) -> Unit)? = null
    ) {
        if (!sdkAreNotificationEnabled(context)) return
        try {
            val calendar = Calendar.getInstance().apply {
                time = date
            }
            // Nếu thời gian đã qua, cộng thêm 1 năm
            if (calendar.timeInMillis < System.currentTimeMillis()) {
                calendar.add(Calendar.YEAR, 1)
            }

            saveIdentifier(context, identifier)
            scheduleNotification(context, identifier, title, subTitle, message, calendar.timeInMillis, false, isAbsolute = true)
            completion?.invoke(true, null)
        } catch (e: Exception) {
            e.printStackTrace()
            completion?.invoke(false, e.localizedMessage ?: "Unknown error")
        }
    }

    fun sdkAddLocalPushTimingRepeatDay(
        context: Context,
        identifier: String,
        title: String,
        subTitle: String = "",
        message: String,
        hour: Int,         // 0-23
        minute: Int,       // 0-59
        second: Int = 0,   // 0-59
        completion: ((Boolean, String?) -> Unit)? = null
    ) {
        if (!sdkAreNotificationEnabled(context)) return
        try {
            val calendar = Calendar.getInstance().apply {
                set(Calendar.HOUR_OF_DAY, hour)
                set(Calendar.MINUTE, minute)
                set(Calendar.SECOND, second)
            }
            // Nếu thời gian đã qua, cộng thêm 1 ngày
            if (calendar.timeInMillis < System.currentTimeMillis()) {
                calendar.add(Calendar.DAY_OF_YEAR, 1)
            }

            saveIdentifier(context, identifier)
            scheduleNotification(context, identifier, title, subTitle, message, calendar.timeInMillis, true, intervalMillis = 24 * 60 * 60 * 1000L, isAbsolute = true)
            completion?.invoke(true, null)
        } catch (e: Exception) {
            e.printStackTrace()
            completion?.invoke(false, e.localizedMessage ?: "Unknown error")
        }
    }

    /**
     * Thêm notification lặp lại hàng tuần vào ngày trong tuần theo chỉ định và giờ phút giây cụ thể.
     *
     * @param context Context của ứng dụng.
     * @param identifier Mã định danh duy nhất cho notification (dùng để hủy sau này).
     * @param title Tiêu đề hiển thị của notification.
     * @param subTitle Tiêu đề phụ hiển thị bên dưới tiêu đề chính (có thể để trống).
     * @param message Nội dung thông báo (phần text chính).
     * @param weekday Ngày trong tuần (1=Chủ nhật đến 7=Thứ bảy) mà notification lặp lại.
     * @param hour Giờ (0-23).
     * @param minute Phút (0-59).
     * @param second Giây (0-59), mặc định là 0.
     * @param completion Callback trả về trạng thái thành công và lỗi (nếu có).
     */
    fun sdkAddLocalPushTimingRepeatWeek(
        context: Context,
        identifier: String,
        title: String,
        subTitle: String = "",
        message: String,
        weekday: Int, // 1=Chủ nhật, ..., 7=Thứ bảy
        hour: Int,
        minute: Int,
        second: Int = 0,
        completion: ((Boolean, String?) -> Unit)? = null
    ) {
        if (!sdkAreNotificationEnabled(context)) return
        try {

            val calendar = Calendar.getInstance().apply {
                set(Calendar.DAY_OF_WEEK, weekday)
                set(Calendar.HOUR_OF_DAY, hour)
                set(Calendar.MINUTE, minute)
                set(Calendar.SECOND, second)
            }
            android.util.Log.i("VIHUB", "calendar repeat week: $calendar")

            // Nếu thời gian đã qua, cộng thêm 1 tuần lặp lại
            if (calendar.timeInMillis < System.currentTimeMillis()) {
                calendar.add(Calendar.WEEK_OF_YEAR, 1)
            }

            saveIdentifier(context, identifier)
            scheduleNotification(
                context,
                identifier,
                title, subTitle,
                message,
                calendar.timeInMillis,
                true,
                intervalMillis = 7 * 24 * 60 * 60 * 1000L,
                isAbsolute = true
            )
            completion?.invoke(true, null)
        } catch (e: Exception) {
            e.printStackTrace()
            completion?.invoke(false, e.localizedMessage ?: "Unknown error")
        }
    }

    fun sdkAddLocalPushTimingRepeatMonth(
        context: Context,
        identifier: String,
        title: String,
        subTitle: String = "",
        message: String,
        week: Int?,          // Nullable
        weekDay: Int?,       // Nullable: 1=Chủ nhật, 2=Thứ hai, ..., 7=Thứ bảy
        dayOfMonth: Int?,    // Nullable: Ngày trong tháng (1-31)
        hour: Int,           // Giờ (0-23)
        minute: Int = 0,     // Phút (0-59)
        second: Int = 0,     // Giây (0-59)
        completion: ((Boolean, String?) -> Unit)? = null
    ) {
        if (!sdkAreNotificationEnabled(context)) return
        try {
            val calendar: Calendar

            when {
                // dayOfMonth takes precedence over week and weekDay. The week branch is used only
                // when dayOfMonth is null and both week and weekDay are given.
                dayOfMonth != null -> {
                    // Lịch theo ngày cụ thể trong tháng (VD: ngày 15)
                    calendar = Calendar.getInstance().apply {
                        set(Calendar.DAY_OF_MONTH, dayOfMonth)
                        set(Calendar.HOUR_OF_DAY, hour)
                        set(Calendar.MINUTE, minute)
                        set(Calendar.SECOND, second)
                    }
                }
                week != null && weekDay != null -> {
                    // Lịch theo tuần + thứ trong tuần (VD: Thứ hai của tuần thứ 2 trong tháng)
                    calendar = Calendar.getInstance().apply {
                        set(Calendar.WEEK_OF_MONTH, week)
                        set(Calendar.DAY_OF_WEEK, weekDay)
                        set(Calendar.HOUR_OF_DAY, hour)
                        set(Calendar.MINUTE, minute)
                        set(Calendar.SECOND, second)
                    }
                }
                else -> {
                    // Không đủ tham số: dùng thời điểm hiện tại
                    calendar = Calendar.getInstance()
                }
            }
            android.util.Log.i("VIHUB", "calendar repeat month: $calendar")

            // Nếu thời gian đã qua, cộng thêm 1 tháng (also when it is now: the receiver sets the
            // reminder again at the moment it fires)
            if (calendar.timeInMillis <= System.currentTimeMillis()) {
                calendar.add(Calendar.MONTH, 1)
                // Adding a month keeps the day of the month: the week form takes its weekday again.
                if (dayOfMonth == null && week != null && weekDay != null) {
                    calendar.set(Calendar.WEEK_OF_MONTH, week)
                    calendar.set(Calendar.DAY_OF_WEEK, weekDay)
                }
            }

            saveIdentifier(context, identifier)

            scheduleNotification(
                context,
                identifier,
                title, subTitle,
                message,
                calendar.timeInMillis,
                true,
                intervalMillis = 30 * 24 * 60 * 60 * 1000L, // 30 ngày
                isAbsolute = true,
                // Months differ in length, so each firing sets the next date from these fields
                // (SDKNotificationReceiver); the 30-day interval stays only if notifications are off then.
                repeatMonth = arrayListOf(week, weekDay, dayOfMonth, hour, minute, second)
            )

            completion?.invoke(true, null)
        } catch (e: Exception) {
            e.printStackTrace()
            completion?.invoke(false, e.localizedMessage ?: "Unknown error")
        }
    }

    /**
     * Hủy (xóa) một notification theo mã định danh.
     *
     * @param context Context của ứng dụng.
     * @param identifier Mã định danh của notification cần hủy.
     * @param completion Callback trả về trạng thái thành công và lỗi (nếu có).
     */
    fun sdkRemoveLocalPush(
        context: Context,
        identifier: String,
        completion: ((Boolean, String?) -> Unit)? = null
    ) {
        try {
            val intent = Intent(context, SDKNotificationReceiver::class.java)
            // PendingIntent matching ignores extras, so this bare intent with the same receiver
            // and request code matches the one built in scheduleNotification. That lets cancel
            // remove the scheduled alarm.
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                identifier.hashCode(),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            intent.putExtra("from_notification", true)
            intent.putExtra("identifier", identifier)

            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            alarmManager.cancel(pendingIntent)

            val notificationManager = NotificationManagerCompat.from(context)
            // This cancels a posted notification whose id is identifier.hashCode(), in case the
            // alarm has already fired.
            notificationManager.cancel(identifier.hashCode())

            removeIdentifier(context, identifier)
            completion?.invoke(true, null)
        } catch (e: Exception) {
            e.printStackTrace()
            completion?.invoke(false, e.localizedMessage ?: "Unknown error")
        }
    }

    /**
     * Xóa tất cả notification đã lưu trước đó.
     *
     * @param context Context của ứng dụng.
     * @param completion Callback trả về trạng thái thành công và lỗi (nếu có).
     */
    fun sdkRemoveAllLocalPush(
        context: Context,
        completion: ((Boolean, String?) -> Unit)? = null
    ) {
        try {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val saved = prefs.getStringSet(KEY_IDENTIFIERS, emptySet()) ?: emptySet()
            // This loops over the set read before any removal. Each call rewrites the stored set,
            // and failures inside single removals are not reported here because no callback is
            // passed.
            for (id in saved) {
                sdkRemoveLocalPush(context, id)
            }
            // The key is dropped after the loop, so the stored list ends empty even if some
            // removals wrote a partial set.
            prefs.edit().remove(KEY_IDENTIFIERS).apply()
            completion?.invoke(true, null)
        } catch (e: Exception) {
            e.printStackTrace()
            completion?.invoke(false, e.localizedMessage ?: "Unknown error")
        }
    }

    /**
     * Hàm nội bộ để đặt lịch gửi notification qua AlarmManager.
     * Dùng chung cho các loại notification.
     */
    private fun scheduleNotification(
        context: Context,
        identifier: String,
        title: String,
        subTitle: String,
        message: String,
        timeValue: Long,
        repeat: Boolean,
        intervalMillis: Long = 0L,
        isAbsolute: Boolean,
        repeatMonth: ArrayList<Int?>? = null
    ) {
        // When isAbsolute is true, timeValue is an epoch time in ms. Otherwise it is a count of
        // seconds from now; for example, 60 gives now + 60,000 ms.
        val triggerAtMillis = if (isAbsolute) {
            timeValue
        } else {
            System.currentTimeMillis() + timeValue * 1000
        }

        val intent = Intent(context, SDKNotificationReceiver::class.java).apply {
            putExtra("title", title)
            putExtra("message", message)
            putExtra("identifier", identifier)
            putExtra("sub_title", subTitle)
            putExtra("from_notification", true)
            repeatMonth?.let { putIntegerArrayListExtra("repeat_month", it) }
        }

        // The request code is identifier.hashCode(), so scheduling the same identifier again
        // replaces its earlier alarm and, through FLAG_UPDATE_CURRENT, its extras. Two identifiers
        // with equal hash codes also share one alarm.
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            identifier.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

        // The interval is in milliseconds: callers pass seconds * 1000 or a fixed day, week or
        // 30-day length in ms. Repeating only happens when it is above zero; otherwise a single
        // alarm is set.
        if (repeat && intervalMillis > 0) {
            alarmManager.setRepeating(
                AlarmManager.RTC_WAKEUP,
                triggerAtMillis,
                intervalMillis, // millis
                pendingIntent
            )
        } else {
            // RTC_WAKEUP uses wall-clock time and wakes the device. A trigger time already in the
            // past fires right away.
            alarmManager.set(
                AlarmManager.RTC_WAKEUP,
                triggerAtMillis,
                pendingIntent
            )
        }
    }
    /**
     * Hàm nội bộ lưu id notification vào SharedPreferences để tracking.
     */
    private fun saveIdentifier(context: Context, identifier: String) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // The set from getStringSet is copied before it is changed, because the stored instance
        // must not be modified in place.
        val set = prefs.getStringSet(KEY_IDENTIFIERS, mutableSetOf())?.toMutableSet() ?: mutableSetOf()
        set.add(identifier)
        prefs.edit().putStringSet(KEY_IDENTIFIERS, set).apply()
    }

    /**
     * Hàm nội bộ xóa id notification khỏi SharedPreferences.
     */
    private fun removeIdentifier(context: Context, identifier: String) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // The set is copied so the stored instance is not changed in place. A missing key yields
        // an empty set, so the removal is then a no-op.
        val set = prefs.getStringSet(KEY_IDENTIFIERS, mutableSetOf())?.toMutableSet() ?: return
        set.remove(identifier)
        prefs.edit().putStringSet(KEY_IDENTIFIERS, set).apply()
    }

}
