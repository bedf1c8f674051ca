/*
 * Each call builds a new, unloaded library on the same file, so a reader must call load() to see
 * what another instance saved.
 */
package com.jallenex.appslock;

import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.os.Environment;

import java.io.File;

public class U {
	/**
	 * The gesture store that create_g saves into and GesLck loads, a file on external storage.
	 */
	static GestureLibrary getGestureLibraries() {
		return GestureLibraries.fromFile(new File(Environment.getExternalStorageDirectory(), "appslock_gestures"));
	}
}
