/*
 * Stand-in for what the Kotlin Android Extensions plugin generates for layout activity_related_business
 * (the plugin does not run in this build): one property per view id the screen uses,
 * a findViewById of that id.
 */
package kotlinx.android.synthetic.main.activity_related_business

import android.app.Activity
import android.view.View
import android.widget.Spinner
import android.widget.TextView
import com.soltavex.production.check.R

val Activity.btn_back: View get() = findViewById(R.id.btn_back)
val Activity.btn_scan_iot: TextView get() = findViewById(R.id.btn_scan_iot)
val Activity.btn_scan_additional_equipment: TextView get() = findViewById(R.id.btn_scan_additional_equipment)
val Activity.btn_submit_association: View get() = findViewById(R.id.btn_submit_association)
val Activity.iot_spinner: Spinner get() = findViewById(R.id.iot_spinner)
val Activity.additional_equipment_spinner: Spinner get() = findViewById(R.id.additional_equipment_spinner)
