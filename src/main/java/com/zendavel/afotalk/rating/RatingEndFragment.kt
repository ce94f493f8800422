/*
 * Shows the closing screen of the rating flow and finishes the host activity three seconds after
 * its view is created.
 */
package com.zendavel.afotalk.rating

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.zendavel.afotalk.R

class RatingEndFragment : Fragment() {
    
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        
        return inflater.inflate(R.layout.fragment_rating_end, container, false)
        
    }
    
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        
        // The Handler uses the main looper, since onViewCreated runs there. The activity is read
        // only when the delay ends, so the safe call skips finish if the fragment is detached by
        // then.
        Handler().postDelayed({
            activity?.finish()
        }, 3000)
        
    }
    
    override fun onDestroyView() {
        super.onDestroyView()
        
    }
    
}
