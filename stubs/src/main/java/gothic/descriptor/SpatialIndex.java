package gothic.descriptor;

import gothic.main.GothicException;
import gothic.main.GothicObject;
import gothic.support.util.Envelope;

/** Stand-in for the spatial index of a version: the range of the geometries stored in it. */
public class SpatialIndex {
    private final Version version;

    SpatialIndex(Version version) {
        this.version = version;
    }

    public Envelope getDataRange() throws GothicException {
        com.vividsolutions.jts.geom.Envelope range = new com.vividsolutions.jts.geom.Envelope();
        for (GothicObject object : version.allObjects()) {
            Object geometry = object.getValue("geometry");
            if (geometry instanceof Geometry) {
                range.expandToInclude(((Geometry) geometry).toJts().getEnvelopeInternal());
            }
        }
        if (range.isNull()) {
            throw new GothicException("The version holds no geometry");
        }
        return new Envelope(range.getMinX(), range.getMinY(), range.getMaxX(), range.getMaxY());
    }
}
