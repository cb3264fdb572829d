/*
 * Retrofit converter that reads response bodies into Strings; both fromBody variants go through
 * fromStream and return null if reading throws an IOException.
 */
package com.beldario.appid0.network;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;

import retrofit.converter.Converter;
import retrofit.mime.TypedInput;
import retrofit.mime.TypedOutput;

public class StringConverter implements Converter {

	final static String LOG_TAG = "StringConverter";

	public static String fromStream(InputStream in) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		StringBuilder out = new StringBuilder();
		// Lines are rejoined with the platform separator, which is also added after the last line,
		// so "a\r\nb" becomes "a\nb\n" where the separator is \n.
		String newLine = System.getProperty("line.separator");
		String line;
		try {
			while ((line = reader.readLine()) != null) {
				out.append(line);
				out.append(newLine);
			}
		} finally {
			// Both are closed even when a read fails, and the exception still propagates to the
			// caller.
			in.close();
			reader.close();
		}

		return out.toString();
	}

	@Override
	public Object fromBody(TypedInput typedInput, Type type) {
		String text = null;
		try {
			text = fromStream(typedInput.in());
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return text;
	}

	public String fromBody(TypedInput typedInput) {

		String text = null;

		try {
			Log.d(LOG_TAG, "Point 10");
			text = fromStream(typedInput.in());
		} catch (IOException ex) {/*NOP*/}
		return text;
	}

	@Override
	public TypedOutput toBody(Object object) {
		return null;
	}
}
