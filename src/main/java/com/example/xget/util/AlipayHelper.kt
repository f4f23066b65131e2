package com.example.xget.util

import android.app.Activity
import com.alipay.sdk.app.PayTask
import com.example.xget.MainActivity

/**
 * Pays an order string with the Alipay client SDK, off the main thread; the result comes back on
 * it. A paid result also tells MainActivity.paymentSuccessEvent.
 */
object AlipayHelper {
    fun pay(activity: Activity, orderString: String, onResult: (AlipayResult) -> Unit) {
        Thread {
            val result = AlipayResult.from(PayTask(activity).payV2(orderString, true))
            activity.runOnUiThread {
                if (result.isPaid) MainActivity.emitPaymentSuccess()
                onResult(result)
            }
        }.start()
    }
}

/**
 * The SDK's answer: resultStatus 9000 is paid; 8000 is still being confirmed; the others are not
 * paid (4000 failed, 6001 cancelled, 6002 network error).
 */
data class AlipayResult(val resultStatus: String, val memo: String) {
    val isPaid: Boolean get() = resultStatus == "9000"

    val message: String
        get() = when (resultStatus) {
            "9000" -> "支付成功"
            "8000" -> "支付结果确认中"
            "6001" -> "支付已取消"
            "6002" -> "网络连接出错"
            else -> "支付失败" + if (memo.isNotEmpty()) ": $memo" else ""
        }

    override fun toString(): String = message

    companion object {
        fun from(raw: Map<String, String>?): AlipayResult =
            AlipayResult(raw?.get("resultStatus").orEmpty(), raw?.get("memo").orEmpty())
    }
}
