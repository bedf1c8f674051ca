/*
 * Holds one process-wide flag that records whether a lock screen was just passed.
 */
package com.jallenex.appslock;

import android.app.Application;

public class GV extends Application {
	private static Boolean pPswdSet = false;

	public static Boolean getPw() {
		return pPswdSet;
	}

	public static void setPw(Boolean stat) {
		pPswdSet = stat;
	}
}
