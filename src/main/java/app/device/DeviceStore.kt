package app.device

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import java.util.UUID

/**
 * The receiver's stored identity: an install id made once, and the token the server issued.
 */
class DeviceStore(context: Context) {
    val prefs: SharedPreferences = context.getSharedPreferences("receiver", Context.MODE_PRIVATE)

    fun deviceId(): String =
        prefs.getString("device_id", null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString("device_id", it).apply() }

    fun deviceName(): String = "电视 ${Build.MODEL}"

    fun platform(): String = Build.MODEL

    fun receiverToken(): String? = prefs.getString("receiver_token", null)
}
