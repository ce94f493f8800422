/*
 * Presents the star rating form. The Send button stays gray and unclickable until at least one
 * star is chosen. Send passes the rating and the attach-logs checkbox state to sendRating in the
 * base class. Not now saves the show-rating preference, deletes the log files and finishes the
 * activity. The do-not-show-again checkbox writes SettingsPreferences at once, and its value is
 * also saved to AppPreferences when either button is pressed.
 */
package com.zendavel.afotalk.rating

import timber.log.Timber
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.RatingBar
import android.widget.TextView
import com.zendavel.afotalk.R
import com.zendavel.afotalk.utils.AppPreferences
import com.zendavel.afotalk.utils.FileUtils
import com.zendavel.videocall.util.SettingsPreferences

class RatingStartFragment : RatingStartBaseFragment(), View.OnClickListener, RatingBar.OnRatingBarChangeListener {
    
    /**
     * Whole stars taken from the rating bar; 0 means nothing is chosen.
     */
    private var rating = 0
    private var isNotShowAgain = false
    
    /**
     * Each flag lets its button act only once per fragment instance, so repeated taps cannot start
     * a second round of records or a second finish.
     */
    private var isSendRunnableClick = false
    private var isNotNowRunnableClick = false
    
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        Timber.d("onCreateView")
        
        val view = inflater.inflate(R.layout.fragment_rating_start, container, false)
        
        val activity = activity!!
        // ADJUST_PAN makes the window pan instead of resizing when the soft keyboard opens.
        activity.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
        
        return view
    }
    
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Timber.d("onViewCreated")
        
        requireView().findViewById<RatingBar>(R.id.ratingBar).onRatingBarChangeListener = this
        
        requireView().findViewById<Button>(R.id.fragment_rating_start_send).setBackgroundResource(R.drawable.rating_button_gray)
        requireView().findViewById<Button>(R.id.fragment_rating_start_send).setOnClickListener(this)
        // Send starts disabled, and setRating enables it once the rating reaches one star.
        requireView().findViewById<Button>(R.id.fragment_rating_start_send).isClickable = false
        
        requireView().findViewById<TextView>(R.id.fragment_rating_start_not_now).setOnClickListener(this)
        
        requireView().findViewById<CheckBox>(R.id.fragment_rating_start_do_not_show_again).setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                isNotShowAgain = isChecked
                
                // The setting stores the inverse, so checking the box disables the rating page.
                SettingsPreferences.getInstance(requireContext()).setRatingPageEnabled(!isChecked)
            }
        })
    }
    
    override fun onRatingChanged(ratingBar: RatingBar?, ratingValue: Float, fromUser: Boolean) {
        Timber.d("onRatingChanged")
        
        // toInt truncates, so 2.5 becomes 2 and 0.5 becomes 0. A value of 0 keeps Send disabled.
        setRating(ratingValue.toInt())
    }
    
    override fun onClick(v: View) {
        Timber.d("onClick")
        
        val activity = activity
        when (v.id) {
            R.id.fragment_rating_start_send -> {
                
                if (isSendRunnableClick) {
                    return
                }
                
                isSendRunnableClick = true
                
                activity?.let{
                    
                    AppPreferences.getInstance(it).prefShowRating = !isNotShowAgain
                    
                    // The attach-logs checkbox decides whether log files are uploaded along with
                    // the rating.
                    sendRating(it, rating, requireView().findViewById<CheckBox>(R.id.fragment_rating_start_attach_logs).isChecked)
                }
            }
            R.id.fragment_rating_start_not_now -> {
                
                if (isNotNowRunnableClick) {
                    return
                }
                
                isNotNowRunnableClick = true
                
                activity?.let{
                    
                    AppPreferences.getInstance(it).prefShowRating = !isNotShowAgain
                    
                    FileUtils.removeLogFiles(it)
                    it.finish()
                }
            }
        }
    }
    
    private fun setRating(rating: Int) {
        Timber.d("setRating")
        
        this.rating = rating
        if (this.rating >= 1) {
            requireView().findViewById<Button>(R.id.fragment_rating_start_send).setBackgroundResource(R.drawable.rating_button)
            requireView().findViewById<Button>(R.id.fragment_rating_start_send).isClickable = true
            requireView().findViewById<Button>(R.id.fragment_rating_start_send).setOnClickListener(this)
        } else {
            requireView().findViewById<Button>(R.id.fragment_rating_start_send).setBackgroundResource(R.drawable.rating_button_gray)
            requireView().findViewById<Button>(R.id.fragment_rating_start_send).isClickable = false
            // The listener is cleared as well as clickability, so the button does not react while
            // no stars are set.
            requireView().findViewById<Button>(R.id.fragment_rating_start_send).setOnClickListener(null)
        }
    }
    
    override fun onDestroyView() {
        super.onDestroyView()
        
    }
}
