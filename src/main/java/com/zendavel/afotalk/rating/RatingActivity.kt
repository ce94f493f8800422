/*
 * Hosts the rating screen. It reads the event-log metadata list from the launching intent and adds
 * a RatingStartFragment holding that list on first creation. When the extra is missing, the
 * activity finishes at once.
 */
package com.zendavel.afotalk.rating

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.zendavel.afotalk.R
import com.zendavel.videocall.data.RtcEventLogMetadata

class RatingActivity : AppCompatActivity() {
    
    override fun onCreate(savedInstanceState: Bundle?) {
        
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_rating)
        
        val rtcEventLogMetadataList = intent.getParcelableArrayListExtra<RtcEventLogMetadata>("Event_Log")
        
        if (rtcEventLogMetadataList != null) {
            
            // After recreation the fragment manager has already restored the fragment, but its
            // list field was not saved. The list is handed over again and no second fragment is
            // added.
            if (savedInstanceState != null) {
                (supportFragmentManager.findFragmentById(R.id.activity_rating_container) as? RatingStartFragment)
                    ?.setRtcEventLogMetadataList(rtcEventLogMetadataList)
                return
            }
            
            val ratingFragment = RatingStartFragment()
            ratingFragment.setRtcEventLogMetadataList(rtcEventLogMetadataList)
            
            val fragmentManager = supportFragmentManager
            val transaction = fragmentManager.beginTransaction()
            transaction.add(R.id.activity_rating_container, ratingFragment)
            transaction.commit()
            
        } else {
            finish()
        }
        
    }
}
