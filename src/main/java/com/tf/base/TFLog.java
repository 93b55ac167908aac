/*
 * Categorised log lines, printed through Debug while debug output is on.
 */
package com.tf.base;

public class TFLog {

	public enum Category {
		COMMON
	}

	public static void debug(Category category, String message) {
		if (Debug.isDebug()) {
			Debug.println(category.name(), message);
		}
	}
}
