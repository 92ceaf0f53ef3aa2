/*
 * Turns a BleException code into a result code: 100 shows the offline toast and yields
 * DISCONNECTED (500), while 102 and every other code yield 5.
 */
package com.dratara.dorbero.data

import android.content.Context

import com.clj.fastble.exception.BleException
import com.dratara.dorbero.R
import com.dratara.dorbero.tool.Tip
import com.dratara.dorbero.tool.logger.ILogger

object Failure {
    /**
     * These are result codes for callers; errorToast can return DISCONNECTED but never
     * SEND_FAILED.
     */
    const val SEND_FAILED = 402
    const val DISCONNECTED = 500
   fun errorToast(context: Context,exception: BleException): Int {
        ILogger.e("storm", "Failure: errorToast")
        return when (exception.code) {
            100 -> {
                Tip.showToast(context,R.string.device_offline)
                DISCONNECTED
            }
            102 -> {
                exception.description.equals("")
                5
            }
           else -> 5
        }
    }
}
