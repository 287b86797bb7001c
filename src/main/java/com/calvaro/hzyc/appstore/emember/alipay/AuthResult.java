package com.calvaro.hzyc.appstore.emember.alipay;

import java.util.Map;

/**
 * The Alipay SDK's answer to an auth request: resultStatus and memo, and from its "result" text
 * (key=value pairs joined by &) the result_code and auth_code.
 */
public class AuthResult {

	private final String resultStatus;
	private final String memo;
	private String resultCode;
	private String authCode;

	/** @param removeBrackets whether the values come quoted or in braces, which are dropped */
	public AuthResult(Map<String, String> rawResult, boolean removeBrackets) {
		resultStatus = rawResult == null ? null : rawResult.get("resultStatus");
		memo = rawResult == null ? null : rawResult.get("memo");
		String result = rawResult == null ? null : rawResult.get("result");
		if (result == null) {
			return;
		}
		for (String pair : result.split("&")) {
			int equals = pair.indexOf('=');
			if (equals < 0) {
				continue;
			}
			String value = pair.substring(equals + 1);
			if (removeBrackets) {
				value = value.replaceAll("^[\"{]+|[\"}]+$", "");
			}
			if (pair.startsWith("result_code=")) {
				resultCode = value;
			} else if (pair.startsWith("auth_code=")) {
				authCode = value;
			}
		}
	}

	public String getResultStatus() {
		return resultStatus;
	}

	public String getMemo() {
		return memo;
	}

	public String getResultCode() {
		return resultCode;
	}

	public String getAuthCode() {
		return authCode;
	}
}
