package com.zendavel.videocall.util

import android.graphics.Bitmap
import c.g.a.b.c_2
import com.zendavel.videocall.R

object DisplayOptions {
    val options: c_2

    /**
     * Built once on first access; every caller shares the same options object.
     */
    init {
        options = c_2.b_2()
                .A(R.drawable.ic_user_defaultpic_round_96)
                .B(R.drawable.ic_user_defaultpic_round_96)
                .v(true)
                .w(true)
                .y(true)
                .t(Bitmap.Config.RGB_565)
                .u()
    }
}
