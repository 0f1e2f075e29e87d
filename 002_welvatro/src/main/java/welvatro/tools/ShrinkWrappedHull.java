package welvatro.tools;

import gothic.descriptor.Geometry;
import gothic.descriptor.Set;
import gothic.main.GothicException;
import gothic.support.Lull;

/**
 * Computes the shrink wrapped hull of a Geometry through the mapgen library.
 * compute() returns null if the input geometry can't be shrink wrapped.
 */
public class ShrinkWrappedHull {


    /**
     * Must match the function name declared in LULL_FUNCTION_TEXT and the one called in compute.
     */
    private static final String LULL_FUNCTION = "mapgen_get_aggregated_geom_JAVA";

    /**
     * Defines parameters and calls the required lull function
     * to obtain the shrink wrapped hull.
     */
    private static final String LULL_FUNCTION_TEXT = 
        "function GEOMETRY " + LULL_FUNCTION + "(   \n" +
        "    COLLECTION geom_set)   \n" +
        "begin   \n" +
        "\tinteger st, st1;   \n" +
        "\tGEOMETRY ret_geom_id;  \n" +
        "\tboolean is_null;   \n" +
        "\tsch_protect_stack();   \n" +
        "   # Set shrink wrap tolerance to be 7.0, any smaller causes errors #\n" +
        "\tst := mapgen_get_aggregated_geom_from_list(geom_set, \n" +
        "\t\tfalse, false, false, 0.0, 0.0, 7.0, 200.0, is_null, ret_geom_id); \n" +
        "\tsch_unprotect_stack();  \n" +
        "\tif ((st != GOTH__NORMAL) OR is_null) then \n" +
        "   begin  \n" + 
        "       st1 := goth_printf(goth_stdout, \"error shrink wrapping %d \", st); \n" +
        "\t\tret_geom_id := NULL_DESC;  \n" +
        "   end; \n" +
        "\treturn ret_geom_id;  \n" +
        "end;";

    /**
     * Computes the shrink wrapped hull of a geometry.
     * @param sourceGeom the geometry for which we want the shrink wrapped hull.
     * @return the hull boundary, or NULL if problems
     */
    public static Geometry compute (Geometry sourceGeom) throws GothicException {

        Geometry shrinkHull = null;

        // compile the above lull procedure
        if (!ClarityLull.compile(LULL_FUNCTION_TEXT)) {
            // If compiling fails, null is returned before any geometry is touched.
            return shrinkHull;
        }

        // create a Set of all areal simple geoms in sourceGeom
        Geometry simpArea;
        Set geomSet = new Set (28);
        int numSimp = sourceGeom.compCountSimple(2);
        // Adds simple components from the last index down to 1, e.g. with 3 components it adds 3,
        // 2, 1.
        while (numSimp > 0) {
            simpArea = sourceGeom.compGetSimple(8, numSimp, true);
            geomSet.addElement(simpArea);
            simpArea.destroy();
            numSimp--;
        }

        // call mapgen_get_aggregated_geom in LULL, 
        // passing set of simple areas and other parameters.
        try {
            Geometry retGeom = (Geometry) Lull.callLull(
                LULL_FUNCTION, new Object[] { geomSet }, 28);
            // Only the first simple component of the result is kept, and the result itself is
            // destroyed.
            try {
                shrinkHull = retGeom.compGetSimple(8, 1, false);
            } finally {
                retGeom.destroy();
            }
            // A failure here goes to the catch block, which returns null.
            shrinkHull.areaValidate();
        } catch (GothicException e) {
          System.out.println("Shrink wrap error error with geometry:");
          // Writes out the source geometry so the failing input can be examined.
          sourceGeom.writeLull(null);
          if (shrinkHull != null) shrinkHull.destroy();
          shrinkHull = null;
        }
        // Reached after both success and failure, so the set is destroyed on both paths.
        geomSet.destroy();
        return shrinkHull;
    }

}  // end class ShrinkWrappedHull
