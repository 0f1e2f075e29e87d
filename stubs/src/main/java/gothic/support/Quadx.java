package gothic.support;

import gothic.descriptor.Geometry;
import gothic.descriptor.Set;
import gothic.descriptor.Version;
import gothic.main.GothicException;
import gothic.main.GothicObject;

import com.vividsolutions.jts.geom.Dimension;
import com.vividsolutions.jts.geom.Location;

/**
 * Stand-in for the host's spatial index queries: a scan of the version's stored objects of the
 * given class ids (exact, as passed) by their "geometry", into a new Set(7). inArea finds the
 * objects with a part inside the area (interiors meet): one that only touches the area from
 * outside is not in it, which is what its callers' 0.1 buffer is for.
 */
public class Quadx {
    public static Set inArea(Version version, int classId, Geometry area) throws GothicException {
        return inArea(version, new int[] {classId}, area);
    }

    public static Set inArea(Version version, int[] classIds, Geometry area) throws GothicException {
        com.vividsolutions.jts.geom.Geometry a = area.toJts();
        Set found = new Set(7);
        for (GothicObject object : version.allObjects()) {
            com.vividsolutions.jts.geom.Geometry g = geometry(object, classIds);
            if (g != null && a.intersects(g) && a.relate(g).get(Location.INTERIOR, Location.INTERIOR) != Dimension.FALSE) {
                found.addElement(object);
            }
        }
        return found;
    }

    public static Set inRadius(Version version, int classId, double x, double y, double radius) throws GothicException {
        com.vividsolutions.jts.geom.Geometry centre = Geometry.spBuild(null, x, y).toJts();
        Set found = new Set(7);
        for (GothicObject object : version.allObjects()) {
            com.vividsolutions.jts.geom.Geometry g = geometry(object, new int[] {classId});
            if (g != null && g.distance(centre) <= radius) {
                found.addElement(object);
            }
        }
        return found;
    }

    /** The object's geometry if its class is one of the ids and it has one, else null. */
    private static com.vividsolutions.jts.geom.Geometry geometry(GothicObject object, int[] classIds) throws GothicException {
        for (int id : classIds) {
            if (object.getGothicClassId() == id) {
                Object g = object.getValue("geometry");
                return g instanceof Geometry ? ((Geometry) g).toJts() : null;
            }
        }
        return null;
    }
}
