/*
 * Shows a one-button error dialog whose message is chosen from an integer error code passed in the
 * launching intent's extras. The code stored under "msg_error_code" is compared against the
 * ErrorCode codes in turn. Three of the cases also put the "CALLEE_NAME" extra into the message.
 * Any code that matches no case falls back to a generic busy message, and that includes the
 * default 0 used when the key is missing. Every branch labels the primary button as close and
 * makes it finish the activity, and the secondary button is hidden.
 */
package com.zendavel.afotalk

import timber.log.Timber
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.zendavel.videocall.ui.error.ErrorDialogManager.ErrorCode

class ErrorMessageActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The window feature must be requested before setContentView, which is why this call comes
        // first.
        supportRequestWindowFeature(1)
        setContentView(R.layout.dialog_error_message)

        val textView: TextView = findViewById(R.id.dialog_error_message_text)
        val cancelButton: TextView = findViewById(R.id.dialog_error_message_normal_button)
        val submitButton: TextView = findViewById(R.id.dialog_error_message_primary_button)

        // The !! means that launching without any extras throws a NullPointerException here.
        val bundle = intent.extras!!
        val errorCode = bundle.getInt("msg_error_code", 0)
        Timber.d("errorCode: $errorCode, message: $textView")
        val submitClickListener: View.OnClickListener
        if (errorCode == ErrorCode.CALLEE_NOT_EXIST.code) {
            textView.text = getString(R.string.dialog_msg_callee_not_exist)
            submitButton.setText(R.string.talksettings_close)
            submitClickListener = View.OnClickListener {
                finish()
            }
        } else if (errorCode == ErrorCode.REMOTE_NEED_UPGRADE.code) {
            // If the extra is absent, name is null and the formatted message shows "null" where
            // the name would be.
            val name = bundle.getString("CALLEE_NAME")
            textView.text = getString(R.string.dialog_msg_target_rtc_old, name)
            submitButton.setText(R.string.talksettings_close)
            submitClickListener = View.OnClickListener {
                finish()
            }
        } else if (errorCode == ErrorCode.LOCAL_NEED_UPGRADE.code) {
            textView.setText(R.string.dialog_msg_your_rtc_old)
            submitButton.setText(R.string.talksettings_close)
            submitClickListener = View.OnClickListener {
                finish()
            }
        } else if (errorCode == ErrorCode.TUNNEL_AGENT_NOT_FOUND.code) {
            val name = bundle.getString("CALLEE_NAME")
            textView.text = getString(R.string.dialog_msg_calling_offline, name)
            submitButton.setText(R.string.talksettings_close)
            submitClickListener = View.OnClickListener {
                finish()
            }
        } else if (errorCode == ErrorCode.REJECT_CALL.code) {
            val name = bundle.getString("CALLEE_NAME")
            textView.text = getString(R.string.dialog_msg_calling_busy, name)
            submitButton.setText(R.string.talksettings_close)
            submitClickListener = View.OnClickListener {
                finish()
            }
        } else {
            textView.text = getString(R.string.dialog_msg_system_busy)
            submitButton.setText(R.string.talksettings_close)
            submitClickListener = View.OnClickListener {
                finish()
            }
        }
        submitButton.setOnClickListener(submitClickListener)
        // Only the primary button is shown, so closing is the dialog's only action.
        cancelButton.visibility = View.GONE
    }

    override fun onDestroy() {
        Timber.d("onDestroy")
        super.onDestroy()
    }
}
