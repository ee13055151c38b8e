package com.zalririx.all.messaging.api.impl;

import com.zalririx.all.messaging.api.ESBClientException;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Properties;

/**
 * ESBImplUtil is a utility class used by the implementation classes.
 */
public final class ESBImplUtil {

	/**
	 * Returns the stack trace of the exception.
	 *
	 * @param ex - The exception containing the stack trace
	 * @return String
	 */
	public static String stackTraceToString(Throwable ex) {
		StringWriter strWriter = new StringWriter();
		PrintWriter prWriter = new PrintWriter(strWriter);
		// Writing into a StringWriter captures the whole trace, including causes, as text instead
		// of printing it to stderr.
		ex.printStackTrace(prWriter);
		// Close all writers
		try {
			// Closing flushes the PrintWriter so that toString sees the full trace. Closing a
			// StringWriter has no effect, which is why errors are ignored.
			prWriter.close();
			strWriter.close();
		} catch (Exception e) {
		}
		return strWriter.toString();
	}

	/**
	 * Loads a property file from the classpath using the context class loader.
	 *
	 * @param resourceName full name of the property file in the classpath
	 * @return the loaded properties, or null if the resource cannot be found
	 */
	public static Properties getProperties(String resourceName)
			throws ESBClientException {
		// The context class loader is used so that resources on the calling application's
		// classpath are found. If it is null, the method returns null without trying another
		// loader.
		ClassLoader cldr = Thread.currentThread().getContextClassLoader();
		if (cldr != null) {
			InputStream inpstr = cldr.getResourceAsStream(resourceName);
			if (inpstr != null) {
				Properties p = new Properties();
				try {
					// The stream is never closed on either path.
					p.load(inpstr);
					return p;
				} catch (IOException e) {
					throw new ESBClientException("Failed to load [" + resourceName + "] \n"
							+ stackTraceToString(e));
				}
			}
		}
		return null;
	}

	/**
	 * Opens a stream to a resource in the classpath using the context class loader.
	 *
	 * @param resourceName full name of the resource in the classpath
	 * @return the resource stream, or null if it cannot be found
	 */
	public static InputStream getResource(String resourceName) {
		ClassLoader cldr = Thread.currentThread().getContextClassLoader();
		if (cldr != null) {
			return cldr.getResourceAsStream(resourceName);
		}
		return null;
	}

}
