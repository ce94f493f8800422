// The view accessors that the kotlinx.android.synthetic compiler plugin generated for
// activity_remote_desktop_request (the plugin no longer exists); each one looks its view up in
// the activity.
package kotlinx.android.synthetic.main.activity_remote_desktop_request

import android.app.Activity
import android.widget.Button
import android.widget.TextView
import com.zendavel.afotalk.R
import de.hdodenhof.circleimageview.CircleImageView

val Activity.remote_desktop_avatar: CircleImageView get() = findViewById(R.id.remote_desktop_avatar)
val Activity.remote_desktop_name: TextView get() = findViewById(R.id.remote_desktop_name)
val Activity.remote_desktop_cancel: Button get() = findViewById(R.id.remote_desktop_cancel)
