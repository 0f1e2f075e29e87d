package gothic.support.rv;

import gothic.descriptor.Collection;

/** Stand-in for the record of Geometry.slGetApproachPoints: two collections of distances. */
public class GeometrySlGetApproachPointsRV {
    public Collection list1;
    public Collection list2;
}
