/*
 * Immutable name/value pair, used by ToolUtil.ToWebService for both POST form bodies and GET query
 * strings through the Apache encoders.
 */
package com.privirix.sdk.Toolkit;

import org.apache.http.NameValuePair;

/**
 * 表单参数
 */
public class KeyValuePair implements NameValuePair {
	private final String name;
	private final String value;

	public KeyValuePair(String name, String value) {
		this.name = name;
		this.value = value;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getValue() {
		return value;
	}
}
