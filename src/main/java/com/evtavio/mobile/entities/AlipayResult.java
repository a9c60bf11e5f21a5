/*
 * Parses the result string from the Alipay client into flags and a display message. Call
 * parseResult after construction; until then the fields keep their defaults. Values are found by
 * text search for key={...}, not by a full parser.
 */
package com.evtavio.mobile.entities;

import android.content.Context;

/**
 * 支付宝支付结果：resultStatus={9000};memo={...};result={...}
 */
public class AlipayResult {

	private String rawResult;

	/** 签名是否通过验证：项目中没有支付宝公钥，无法验证即为false */
	public boolean isSignOk;

	public boolean isResultOk;

	/** 结果状态说明 */
	public String resultStatus;

	public AlipayResult(String rawResult, Context context) {
		this.rawResult = rawResult;
	}

	public void parseResult() {
		String status = getValue("resultStatus");
		String memo = getValue("memo");
		// Only 9000 counts as success; 8000 (still processing) leaves isResultOk false.
		isResultOk = "9000".equals(status);
		isSignOk = false;
		if ("9000".equals(status))
			resultStatus = "支付成功";
		else if ("8000".equals(status))
			resultStatus = "正在处理中";
		else if ("4000".equals(status))
			resultStatus = "订单支付失败";
		else if ("6001".equals(status))
			resultStatus = "支付已取消";
		else if ("6002".equals(status))
			resultStatus = "网络连接出错";
		else
			resultStatus = memo.isEmpty() ? "支付失败（" + status + "）" : memo;
	}

	private String getValue(String key) {
		String prefix = key + "={";
		int start = rawResult.indexOf(prefix);
		// A missing key yields an empty string, so a missing memo falls through to the status
		// text.
		if (start < 0)
			return "";
		start += prefix.length();
		int end = rawResult.indexOf("};", start);
		if (end < 0)
			end = rawResult.endsWith("}") ? rawResult.length() - 1 : rawResult.length();
		return rawResult.substring(start, end);
	}
}
