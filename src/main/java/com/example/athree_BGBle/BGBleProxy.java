/*
 * Application hook for the host framework; its onCreate does nothing.
 */
package com.example.athree_BGBle;

import android.app.Application;

import io.dcloud.weex.AppHookProxy;

public class BGBleProxy implements AppHookProxy {
	private static final String TAG = "####IM###";

	@Override
	public void onCreate(Application application) {
	}
}
