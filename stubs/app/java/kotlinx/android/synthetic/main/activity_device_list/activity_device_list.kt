/*
 * Stand-in for what the Kotlin Android Extensions plugin generates for layout activity_device_list
 * (the plugin does not run in this build): one property per view id the screen uses,
 * a findViewById of that id.
 */
package kotlinx.android.synthetic.main.activity_device_list

import android.app.Activity
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.soltavex.production.check.R

val Activity.recycler_view: RecyclerView get() = findViewById(R.id.recycler_view)
val Activity.btn_back: View get() = findViewById(R.id.btn_back)
