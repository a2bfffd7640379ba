/*
 * Callback pair a caller implements to learn an ad request's outcome.
 */
package com.ixritia.android.ads;

public interface AdVisionListener
{
	/**
	 * 广告请求成功回调接口
	 */
	public void onReceiveAd();
	/**
	 * 广告请求失败回调接口
	 */
	public void onNoReceiveAd(String error);

}
