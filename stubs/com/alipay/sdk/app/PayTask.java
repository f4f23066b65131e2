/*
 * Stand-in for PayTask of the Alipay client SDK (com.alipay.sdk), which no registry here serves.
 * It shows no payment page and takes no money: every order answers unpaid, as a user who
 * cancelled (resultStatus 6001).
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
  public PayTask(Activity activity) {
  }

  public Map<String, String> payV2(String orderInfo, boolean isShowPayLoading) {
    Map<String, String> result = new HashMap<>();
    result.put("resultStatus", "6001");
    result.put("memo", "用户取消支付");
    result.put("result", "");
    return result;
  }
}
