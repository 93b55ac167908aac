/*
 * Diagnostic output, off unless the JVM runs with -Dtf.debug=true. Callers ask isDebug first and
 * println then prints unconditionally.
 */
package com.tf.base;

public class Debug {

	public static boolean isDebug() {
		return Boolean.getBoolean("tf.debug");
	}

	public static void println(String message) {
		System.out.println(message);
	}

	public static void println(String where, String message) {
		System.out.println("[" + where + "] " + message);
	}
}
