/*
 * Stand-in for the ad service's interstitial ad: it reports an ad as loaded and shows nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class InterstitialAd {
	private String adUnitId;
	private AdListener listener;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	/** Reports onAdLoaded on the main thread once the caller's current work is done. */
	public void loadAd(AdRequest request) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener != null)
					listener.onAdLoaded();
			}
		});
	}

	/**
	 * Only logs under the tag InterstitialAd, which MTest counts; the real ad shows a full-screen
	 * ad.
	 */
	public void show() {
		Log.i("InterstitialAd", "show " + adUnitId);
	}
}
