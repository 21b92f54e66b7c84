/*
 * Redirects standard output to a buffer while Version.main runs with no arguments, then requires
 * exactly two printed lines, 930 and 1770.
 */
package com.esri.wms;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class VersionTest {

	@Test
	public void mainPrintsTheReleaseAndTheBuild() {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			Version.main(new String[0]);
		} finally {
			// Restored in finally so a failing main cannot leave later tests printing into the
			// buffer.
			System.setOut(out);
		}
		assertEquals("930" + System.lineSeparator() + "1770" + System.lineSeparator(), printed.toString());
	}
}
