// The view accessors that the kotlinx.android.synthetic compiler plugin generated for item_support
// (the plugin no longer exists); each one looks its view up under the given view (a row).
package kotlinx.android.synthetic.main.item_support.view

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.zendavel.afotalk.R

val View.support_icon: ImageView get() = findViewById(R.id.support_icon)
val View.support_name: TextView get() = findViewById(R.id.support_name)
val View.support_description: TextView get() = findViewById(R.id.support_description)
