/*
 * Closes an input stream or a reader while swallowing any Throwable, so a null argument or a
 * failing close never reaches the caller.
 */
package com.welreren.oms.aki.util;

import java.io.InputStream;
import java.io.Reader;

public class AKIUtil {
	public static void closeInputStreamSilently(InputStream aInput) {
		try {
			if (aInput != null)
				aInput.close();
		} catch (Throwable ignore) {
		}
	}

	public static void closeReaderSilently(Reader aReader) {
		try {
			if (aReader != null)
				aReader.close();
		} catch (Throwable ignore) {
		}
	}
}
