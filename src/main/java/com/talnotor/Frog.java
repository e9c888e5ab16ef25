/*
 * Reads a raw Android resource byte by byte into a string, reports any read failure to Sentry and
 * returns null in that case.
 */
package com.talnotor;

import android.content.Context;

import com.joshdholtz.sentry.Sentry;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Frog {

	// Convenience method to read raw text resources into strings.
	public static String loadRawResource(Context context, int resourceID) {
		InputStream inputStream = context.getResources().openRawResource(resourceID);
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		try {
			int i = inputStream.read();
			while (i != -1) {
				outputStream.write(i);
				i = inputStream.read();
			}
			inputStream.close();
		} catch (IOException e) {
            Sentry.captureException(e);
            return null;
		}
		// toString decodes the collected bytes with the platform default charset.
		return outputStream.toString();
	}
}
