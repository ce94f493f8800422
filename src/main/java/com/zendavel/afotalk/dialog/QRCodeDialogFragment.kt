/*
 * Shows a dialog with a QR code of a download link built from the device code and type, and closes
 * on any touch of the code area. createQrBitmap sizes the code to half the shorter screen side,
 * encodes the link with ZXing and copies the module matrix into a bitmap pixel by pixel. An
 * instance restored by the system is closed at once because the code and type are held only in
 * constructor fields.
 */
package com.zendavel.afotalk.dialog

import timber.log.Timber
import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.fragment.app.DialogFragment
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatWriter
import com.google.zxing.WriterException
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.zendavel.afotalk.R
import com.zendavel.afotalk.ViewIdResources
import java.util.EnumMap

class QRCodeDialogFragment(private val deviceCode: String, private val deviceType: String) :
    DialogFragment() {

    // The system uses this to recreate a shown dialog after a rotation or restart; onCreate closes it.
    constructor() : this("", "")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A restored instance has an empty code and type, so it would show a code for a link
        // without them.
        if (savedInstanceState != null) dismiss()
    }

    private var viewCache:HashMap<Int, View>? = null

    /**
     * Create qrcode bitmap of the download link for the device
     *
     * @param deviceCode the device code
     * @param deviceType the device type
     * @return bitmap
     */
    private fun createQrBitmap(deviceCode: String, deviceType: String): Bitmap {
        val displayMetrics = DisplayMetrics()
        val activity = requireActivity()
        val windowManager = activity.windowManager
        windowManager.defaultDisplay.getRealMetrics(displayMetrics)
        // The size is half the shorter real screen side, with system bars included: a 1080 x 2340
        // display gives 540 x 540.
        val width = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels) / 2
        val height = width
        // The code and type are joined into the query string as given, followed by a fixed action
        // parameter.
        val afotalkHead = "https://www.vendor.example/afotalk-download" + "?" +
                "afocode=" + deviceCode + "&" +
                "devicetype=" + deviceType + "&" +
                "action=" + "normal"
        val hints: MutableMap<EncodeHintType, Any> = EnumMap(EncodeHintType::class.java)
        hints[EncodeHintType.CHARACTER_SET] = "UTF-8"
        val writer = MultiFormatWriter()
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        try {
            // Level H is the highest QR error correction level, so the code still reads with about
            // 30 percent of it damaged.
            hints[EncodeHintType.ERROR_CORRECTION] = ErrorCorrectionLevel.H
            val bitMatrix = writer.encode(afotalkHead, BarcodeFormat.QR_CODE, width, height, hints)
            for (i in 0 until height) {
                for (j in 0 until width) {
                    // setPixel takes x then y, so j walks the columns and i the rows of the
                    // matrix.
                    bitmap.setPixel(j, i, if (bitMatrix.get(j, i)) Color.BLACK else Color.WHITE)
                }
            }
        } catch (e: WriterException) {
            // When encoding fails, the bitmap stays as created, fully transparent, and is still
            // shown.
            Timber.e(e)
        }
        return bitmap
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = Dialog(requireContext(), R.style.My_Theme_AppCompat_Dialog)
        dialog.setContentView(R.layout.qrcode)
        dialog.findViewById<ImageView>(ViewIdResources.qrcode_image)
            .setImageBitmap(createQrBitmap(deviceCode, deviceType))
        dialog.findViewById<RelativeLayout>(ViewIdResources.qrcode_view)
            .setOnTouchListener { v: View?, event: MotionEvent? ->
                dismiss()
                // Returning true consumes the event; the first touch action, a press down, already
                // dismisses the dialog.
                true
            }
        return dialog
    }

    /**
     * Clear find view cache
     */
    fun clearViewCache() {
        if (viewCache != null) viewCache!!.clear()
    }
}
