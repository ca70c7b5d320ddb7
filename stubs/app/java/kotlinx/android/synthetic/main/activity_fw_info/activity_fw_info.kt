/*
 * Stand-in for what the Kotlin Android Extensions plugin generates for layout activity_fw_info
 * (the plugin does not run in this build): one property per view id the screen uses,
 * a findViewById of that id.
 */
package kotlinx.android.synthetic.main.activity_fw_info

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.soltavex.production.check.R

val Activity.recycler_view: RecyclerView get() = findViewById(R.id.recycler_view)
val Activity.et_key: EditText get() = findViewById(R.id.et_key)
val Activity.btn_connect: View get() = findViewById(R.id.btn_connect)
val Activity.btn_disconnect: View get() = findViewById(R.id.btn_disconnect)
val Activity.btn_edit: ImageView get() = findViewById(R.id.btn_edit)
val Activity.btn_menu_detail: View get() = findViewById(R.id.btn_menu_detail)
val Activity.vg_empty: View get() = findViewById(R.id.vg_empty)
val Activity.vg_fw_info: View get() = findViewById(R.id.vg_fw_info)
