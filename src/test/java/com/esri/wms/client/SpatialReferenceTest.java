/*
 * Checks how SpatialReference reads EPSG codes and that its equality ignores case.
 */
package com.esri.wms.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class SpatialReferenceTest {

	@Test
	public void toEPSG() {
		assertEquals(4326, new SpatialReference("EPSG:4326").toEPSG());
		// A code that is not a number gives -1.
		assertEquals(-1, new SpatialReference("EPSG:WGS84").toEPSG());
	}

	@Test
	public void equalsIgnoresCase() {
		assertEquals(new SpatialReference("EPSG:4326"), new SpatialReference("epsg:4326"));
		// Equal objects must share a hash code, so case is ignored there too.
		assertEquals(new SpatialReference("EPSG:4326").hashCode(), new SpatialReference("epsg:4326").hashCode());
		assertNotEquals(new SpatialReference("EPSG:4326"), new SpatialReference("EPSG:4267"));
	}
}
