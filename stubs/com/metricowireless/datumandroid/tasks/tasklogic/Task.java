/*
 * Stand-in for the host app's task library, which no registry serves:
 * only the one call that MainActivity makes, turning an exception into an aborted reason code.
 */
package com.metricowireless.datumandroid.tasks.tasklogic;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.concurrent.TimeoutException;

public class Task {

	public static String convertExceptionToAbortedReasonCode(Exception e) {
		if (e instanceof SocketTimeoutException || e instanceof TimeoutException) {
			return "01"; // timed out, as MainActivity's own timeout
		}
		if (e instanceof IOException) {
			return "03";
		}
		return "04";
	}
}
