package com.vividsolutions.jump.feature;

import com.vividsolutions.jts.geom.Geometry;

/**
 * Stand-in for the JUMP feature interface, which no served package holds with a JTS 1.13
 * geometry: only the member that tools.Distance calls.
 */
public interface Feature {
    Geometry getGeometry();
}
