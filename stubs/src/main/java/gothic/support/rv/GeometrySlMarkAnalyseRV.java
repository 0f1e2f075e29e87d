package gothic.support.rv;

/** Stand-in for the record of Geometry.slMarkAnalyse: the mark on an end, and which (3, 4, else 0). */
public class GeometrySlMarkAnalyseRV {
    public boolean onEnd;
    public int whichEnd;
}
