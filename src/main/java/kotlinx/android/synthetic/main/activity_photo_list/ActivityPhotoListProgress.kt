// The kotlinx.android.synthetic accessor of activity_photo_list's upload progress circle. Apart
// from the others because its view class (at.grabner.circleprogress) has to be in the build.
package kotlinx.android.synthetic.main.activity_photo_list

import android.app.Activity
import at.grabner.circleprogress.CircleProgressView
import com.zendavel.afotalk.R

val Activity.cpv_uploading: CircleProgressView get() = findViewById(R.id.cpv_uploading)
