// The view accessors that the kotlinx.android.synthetic compiler plugin generated for
// activity_photo_list (the plugin no longer exists); each one looks its view up in the activity.
// cpv_uploading is in ActivityPhotoListProgress.kt.
package kotlinx.android.synthetic.main.activity_photo_list

import android.app.Activity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.zendavel.afotalk.R

/**
 * Before setContentView, or in an activity whose layout lacks this id, the lookup finds nothing.
 * The getter then throws instead of returning null, because its type is not nullable.
 */
val Activity.root_view: LinearLayout get() = findViewById(R.id.root_view)
val Activity.album_action_bar: LinearLayout get() = findViewById(R.id.album_action_bar)
val Activity.iv_back: ImageView get() = findViewById(R.id.iv_back)
val Activity.tv_action_bar_title: TextView get() = findViewById(R.id.tv_action_bar_title)
val Activity.iv_action_right: ImageView get() = findViewById(R.id.iv_action_right)
val Activity.album_selection_bar: LinearLayout get() = findViewById(R.id.album_selection_bar)
val Activity.iv_selection_cancel: ImageView get() = findViewById(R.id.iv_selection_cancel)
val Activity.tv_selection_bar_title: TextView get() = findViewById(R.id.tv_selection_bar_title)
val Activity.iv_selection_more: ImageView get() = findViewById(R.id.iv_selection_more)
val Activity.uploading_bar: LinearLayout get() = findViewById(R.id.uploading_bar)
val Activity.tv_left_files: TextView get() = findViewById(R.id.tv_left_files)
val Activity.iv_upload_cancel: ImageView get() = findViewById(R.id.iv_upload_cancel)
/**
 * The declared type has to match the view class in the layout, or the getter fails with a
 * ClassCastException when it is read.
 */
val Activity.media_refresh_layout: SwipeRefreshLayout get() = findViewById(R.id.media_refresh_layout)
val Activity.recycler_view_media_grid: RecyclerView get() = findViewById(R.id.recycler_view_media_grid)
/**
 * Each access repeats the search, so code that reads a view many times in a loop can hold it in a
 * local value.
 */
val Activity.constraint_layout_no_photos: ConstraintLayout get() = findViewById(R.id.constraint_layout_no_photos)
/**
 * This is a plain ProgressBar, separate from the upload progress circle.
 */
val Activity.progress_bar: ProgressBar get() = findViewById(R.id.progress_bar)
