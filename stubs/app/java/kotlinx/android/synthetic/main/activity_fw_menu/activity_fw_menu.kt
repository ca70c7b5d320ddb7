/*
 * Stand-in for what the Kotlin Android Extensions plugin generates for layout activity_fw_menu
 * (the plugin does not run in this build): one property per view id the screen uses,
 * a findViewById of that id.
 */
package kotlinx.android.synthetic.main.activity_fw_menu

import android.app.Activity
import android.view.View
import android.widget.TextView
import com.soltavex.production.check.R

val Activity.btn_back: View get() = findViewById(R.id.btn_back)
val Activity.tv_device_key: TextView get() = findViewById(R.id.tv_device_key)
val Activity.tv_device_type: TextView get() = findViewById(R.id.tv_device_type)
val Activity.tv_update_key: TextView get() = findViewById(R.id.tv_update_key)
val Activity.tv_device_num: TextView get() = findViewById(R.id.tv_device_num)
val Activity.tv_update_date: TextView get() = findViewById(R.id.tv_update_date)
val Activity.vg_device: View get() = findViewById(R.id.vg_device)
