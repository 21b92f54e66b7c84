/*
 * A named spatial reference whose name is compared case-insensitively, with helpers that read an
 * EPSG code from that name. Loading the class builds the ENCODED strings and the three shared
 * constants. It also reads a properties resource into the EPSG ranges used by swapAxis and the
 * alias table used by toEPSG. Any failure there is only logged, keeping whatever had been read so
 * far. swapAxis answers true only when SWAP_AXIS_ENABLED is set, its argument equals ENCODED[3]
 * and this object's code falls in a range.
 */
package com.esri.wms.client;

import java.io.InputStream;
import java.io.Serializable;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Logger;

public class SpatialReference implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Declared before the constants because static fields are initialised in textual order, and
	 * each entry passes through both unscramble overloads.
	 */
	private static final String ENCODED[] = { unscramble(unscramble("")), unscramble(unscramble("")),
			unscramble(unscramble("")), unscramble(unscramble("")), unscramble(unscramble("")),
			unscramble(unscramble("")), unscramble(unscramble("")) };
	/**
	 * Shared instances, so getCopy gives a separate object to change.
	 */
	public static final SpatialReference EPSG4326 = new SpatialReference(ENCODED[6]),
			EPSG4267 = new SpatialReference(ENCODED[5]), CRS84 = new SpatialReference(ENCODED[4]);
	/**
	 * Maps short names to EPSG code strings for toEPSG.
	 */
	private static Hashtable<String, String> aliases = new Hashtable<String, String>();
	private String name = null;
	/**
	 * Logs under ServerConnection's logger name, so the level set through
	 * ServerConnection.setLoggerLevel applies unless this logger has its own level.
	 */
	private static final Logger LOGGER = Logger.getLogger(ServerConnection.class.getName());
	protected static Properties serviceProperties = new Properties();
	/**
	 * Parallel to EPSGUpperRange, and pair i is the inclusive range EPSGLowerRange[i] to
	 * EPSGUpperRange[i].
	 */
	protected static int[] EPSGLowerRange = null;
	/**
	 * Setting this to false makes swapAxis return false for every input.
	 */
	public static boolean SWAP_AXIS_ENABLED = true;
	protected static int[] EPSGUpperRange = null;
	public static boolean axisFlag = false;

	static {
		try {
			// try-with-resources closes the stream, and a missing resource makes load fail into
			// the catch below.
			try (InputStream in = SpatialReference.class.getClassLoader().getResourceAsStream(
					unscramble(unscramble("")))) {
				serviceProperties.load(in);
			}
			String rangeStr = (String) serviceProperties.get(unscramble(unscramble("")));
			// Tokens alternate lower and upper bound: for tokens 10 20 30 40, the loop sets
			// lower[0]=10, upper[0]=20, lower[1]=30, upper[1]=40.
			StringTokenizer t = new StringTokenizer(rangeStr, "");
			EPSGLowerRange = new int[t.countTokens() / 2];
			EPSGUpperRange = new int[EPSGLowerRange.length];
			int i = 0;
			while (t.hasMoreElements()) {
				String s = (String) t.nextElement();
				// A zero slot means pair i has no lower bound yet.
				if (EPSGLowerRange[i] == 0) {
					EPSGLowerRange[i] = Integer.parseInt(s.trim());
				} else {
					EPSGUpperRange[i++] = Integer.parseInt(s.trim());
				}
			}
			String aliasStr = (String) serviceProperties.get(unscramble(unscramble("")));
			// Tokens are read in key/value pairs and trimmed before storing.
			t = new StringTokenizer(aliasStr, "");
			while (t.hasMoreElements()) {
				String key = (String) t.nextElement();
				String value = (String) t.nextElement();
				aliases.put(key.trim(), value.trim());
			}
		} catch (Throwable ex) {
			// Catching Throwable lets the class still load when the resource or its values are
			// bad.
			LOGGER.severe(ex.toString());
		}
	}

	public SpatialReference() {
	}

	public SpatialReference(String spatialReference) {
		setName(spatialReference);
	}

	public SpatialReference getCopy() {
		SpatialReference copy = new SpatialReference();
		// the spatial reference name
		copy.name = this.name;
		return (copy);
	}

	/**
	 * Determines if the axis should be swapped: true when this reference's EPSG
	 * code lies in one of the configured EPSG ranges.
	 */
	public boolean swapAxis(String spatialReferenceName) {
		// The argument is only compared against ENCODED[3], and the code tested comes from this
		// object's own name.
		boolean swap = false;
		if (SWAP_AXIS_ENABLED) {
			if (ENCODED[3].equals(spatialReferenceName)) {
				int code = parseEpsg();
				// parseEpsg returns -1 for names without a code, so those never swap.
				if (code > 0) {
					int i = 0;
					// Scans the ranges inclusively; a code of 150 with a pair of 100 and 200 sets
					// swap to true and returns.
					do {
						if (i < EPSGLowerRange.length) {

							if (code >= EPSGLowerRange[i] && code <= EPSGUpperRange[i]) {
								swap = true;
								if (!ServerConnection.stopEarly)
									return swap;
							}
							i++;
						} else
							return swap;
						if (ServerConnection.stopEarly)
							break;
					} while (true);
				}

			}
		}
		return (swap);
	}

	/**
	 * Returns the number after a five-character ENCODED[1] prefix, or the whole name parsed as a
	 * number when it lacks the ENCODED[0] prefix, and -1 otherwise.
	 */
	private int parseEpsg() {
		int epsg = -1;
		if (name != null) {
			String n = name.toUpperCase();
			if (n.startsWith(ENCODED[1])) {
				try {
					// The prefix test uses the upper-cased copy, but the digits are cut from the
					// original name.
					return Integer.parseInt(name.substring(5));
				} catch (NumberFormatException ex) {
					ex.printStackTrace();
					if (!ServerConnection.stopEarly)
						return epsg;
				}
			}
			if (!n.startsWith(ENCODED[0])) {
				try {
					epsg = Integer.parseInt(name);
				} catch (NumberFormatException ex) {
					LOGGER.fine(ENCODED[2]);
					return epsg;
				}
			}
		}
		return epsg;
	}

	/**
	 * Reads the ENCODED[1] prefix the same way as parseEpsg, but for an ENCODED[0] prefix it looks
	 * the text after the fourth character up in aliases. A plain numeric name gives -1 here.
	 */
	public int toEPSG() {
		int epsg = -1;
		if (name != null) {
			String n = name.toUpperCase();
			if (n.startsWith(ENCODED[1])) {
				try {
					return Integer.parseInt(name.substring(5));
				} catch (NumberFormatException ex) {
					ex.printStackTrace();
					LOGGER.fine(ex.toString());
					if (!ServerConnection.stopEarly)
						return epsg;
				}
			}
			if (n.startsWith(ENCODED[0])) {
				try {
					String code = name.substring(4);
					code = aliases.get(code.trim());
					// An alias that is not in the table leaves the result at -1.
					if (code != null) {
						epsg = Integer.parseInt(code);
					}
				} catch (NumberFormatException ex) {
					LOGGER.fine(ex.toString());
				}

			}
		}
		return epsg;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		// Trimmed so that surrounding spaces do not affect equals or the parsers, and null stays
		// null.
		this.name = name == null ? name : name.trim();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Upper-cases with Locale.ROOT so names that differ only in letter case hash alike, in
		// line with equalsIgnoreCase in equals.
		result = prime * result + ((name == null) ? 0 : name.toUpperCase(Locale.ROOT).hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Requires the exact same class, so a subclass instance is never equal.
		if (getClass() != obj.getClass())
			return false;
		final SpatialReference other = (SpatialReference) obj;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equalsIgnoreCase(other.name))
			return false;
		return true;
	}

	// Utility function for decoding
	private static char[] unscramble(String xistr) {
		// Only a one-character input is changed, XORed with 0x60, and longer strings pass through
		// unchanged.
		char x[] = xistr.toCharArray();
		if (x.length == 1)
			x[0] ^= 0x60;
		return x;

	}

	/**
	 * Builds a string by XOR-ing each char with a key chosen by position modulo 5, so position 6
	 * uses 126, and returns the interned result.
	 */
	private static String unscramble(char[] xarr) {

		StringBuilder x = new StringBuilder(xarr.length);
		for (int i = 0; i < xarr.length; i++) {
			char c = 0x0;
			switch (i % 5) {
			case 0:
				c = (char) (xarr[i] ^ 0x7a);
				break;
			case 1:
				c = (char) (xarr[i] ^ 126);
				break;
			case 2:
				c = (char) (xarr[i] ^ 68);
				break;
			case 3:
				c = (char) (xarr[i] ^ 35);
				break;
			default:
				c = (char) (xarr[i] ^ 96);
				break;
			}

			x.append(c);
		}
		return x.toString().intern();
	}

}
