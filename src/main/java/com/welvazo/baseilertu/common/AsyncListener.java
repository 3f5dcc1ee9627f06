/*
 * Receives a finished request's reply text, or null when none came.
 */
package com.welvazo.baseilertu.common;

public interface AsyncListener {
	public void onRequestCompleted(String results);
}
