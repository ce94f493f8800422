// The view accessors that the kotlinx.android.synthetic compiler plugin generated for
// fragment_notification (the plugin no longer exists); each one looks its view up in the
// fragment's view, so they work between onCreateView and onDestroyView.
package kotlinx.android.synthetic.main.fragment_notification

import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.zendavel.afotalk.R

val Fragment.swiperefreshlayout: SwipeRefreshLayout get() = requireView().findViewById(R.id.swiperefreshlayout)
val Fragment.recyclerview_notification: RecyclerView get() = requireView().findViewById(R.id.recyclerview_notification)
val Fragment.no_notification: TextView get() = requireView().findViewById(R.id.no_notification)
