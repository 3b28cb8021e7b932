/*
 * Single-method hook that gives the game the SDK's untyped initialization result.
 */
package com.renvevia.sdk;

/**
 * 初始化完成时的回调，由游戏实现
 */
public interface SdkInitCallback {
	
	void callback(Object result);
	
}
