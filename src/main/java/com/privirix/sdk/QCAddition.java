/*
 * Default no-op lifecycle hooks, so an addition overrides only what it uses. onInit returns true
 * so it does not turn AdditionManager.init's combined result false.
 */
package com.privirix.sdk;

import android.content.Intent;
import android.os.Bundle;

import java.util.Map;

/**
 * 附加模块基类, 由AdditionManager按QCAdditions创建并转发生命周期
 */
public abstract class QCAddition {

	public void onCreate(Bundle savedInstanceState) {
	}

	public boolean onInit(Map<String, String> options) {
		return true;
	}

	public void onStart() {
	}

	public void onStop() {
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public void onDestroy() {
	}
}
