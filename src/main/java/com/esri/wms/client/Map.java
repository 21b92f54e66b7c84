package com.esri.wms.client;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The map of a WMS server: the layers to draw, the spatial reference, the
 * extent and the image size of a GetMap request.
 */
public class Map implements Serializable {

	private static final long serialVersionUID = 1L;
	ArrayList<String> layers = new ArrayList<String>();
	SpatialReference spatialReference = null;
	double minX, minY, maxX, maxY;
	int width, height;

	/**
	 * The names of the layers to draw. The list is the map's own: remove the
	 * layers that are not to be drawn.
	 */
	public List<String> getLayers() {
		return this.layers;
	}

	public void setSpatialReference(SpatialReference spatialReference) {
		this.spatialReference = spatialReference;
	}

	public void setExtent(double minX, double minY, double maxX, double maxY) {
		this.minX = minX;
		this.minY = minY;
		this.maxX = maxX;
		this.maxY = maxY;
	}

	public void setSize(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
