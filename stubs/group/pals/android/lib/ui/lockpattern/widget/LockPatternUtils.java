/*
 * Stand-in for the lock pattern library's LockPatternUtils, which no registry serves here.
 */
package group.pals.android.lib.ui.lockpattern.widget;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

public class LockPatternUtils {

	/** The SHA-1, in hex, of the cells' indexes (row * 3 + column) in the order drawn. */
	public static String patternToSha1(List<LockPatternView.Cell> pattern) {
		byte[] indexes = new byte[pattern.size()];
		for (int i = 0; i < indexes.length; i++)
			indexes[i] = (byte) (pattern.get(i).row * 3 + pattern.get(i).column);
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-1").digest(indexes))
				hex.append(String.format("%02x", b));
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
