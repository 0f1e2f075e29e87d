package welvatro.tools;

import gothic.descriptor.Geometry;
import gothic.main.GothicException;
import gothic.support.Lull;

public class CleanGeometry{
	
	private static final String LULL_FUNCTION = "mapgen_clean_geometry_JAVA"; 
	private static final String LULL_FUNCTION_TEXT = "function GEOMETRY mapgen_clean_geometry_JAVA(   \n" +
		    "    GEOMETRY geom_id, real angle_tol)   \n" +
			"begin   \n"+
			"\tinteger st, st1;   \n" +
			"\tboolean is_null;   \n" +
			"\tGEOMETRY ret_geom_id;  \n"+
			"\tsch_protect_stack();   \n" +
			"\tst := mapgen_clean_geometry(geom_id, angle_tol, \n" + 
			"\t\tis_null, ret_geom_id);   \n" +
			"\tsch_unprotect_stack();  \n" +
			"\tif ((st != GOTH__NORMAL) OR (is_null)) then \n" +
			"   begin  \n" + 
			"       st1 := goth_printf(goth_stdout, \"error cleaning %d \", st); \n" +
			"\t\tret_geom_id := NULL_DESC;  \n" +
			"   end; \n"+
			"\treturn ret_geom_id;  \n" +
			"end;";
			
			
	
	public static Geometry compute(Geometry geom, double angleTol ) throws GothicException {
		
		Geometry cleanGeom = null;
	
		// Checked before compiling. Values at or above pi/4 (about 0.785) return null.
		if (angleTol >= (Math.PI/4)) {
			System.out.println("Angle tolerance must be less than pi/4 radians");
			return cleanGeom;
		}
		
		
		//Compile the Lull
		if (!ClarityLull.compile(LULL_FUNCTION_TEXT)){

			//Failed to compile the Lull code so return
			return cleanGeom; 
		}else{

			//successfully compiled the Lull code so now
			//we call the Lull code
			try
			{
				int type= geom.getType();
				// Lines are cleaned directly. Any type other than 1 or 2 returns null.
				if (type == 1) {

					cleanGeom = (Geometry) Lull.callLull(LULL_FUNCTION,
							new Object[] {geom, new Double(angleTol)},
							28);

				} else if (type == 2)  {

					// for areas, the exterior ring is cleaned
					// and put back as the outer ring

					Geometry workingGeom = geom.copy();
					Geometry ring = workingGeom.saGetRing(1,0,false);

					Geometry cleanRing = (Geometry) Lull.callLull(LULL_FUNCTION,
							new Object[] {ring, new Double(angleTol)},
							28);


					// a ring that cleans to nothing leaves cleanGeom null
					if (cleanRing != null) {
						workingGeom.saAddOuterRing(cleanRing,false,true,true);

						// The clean ring is destroyed only after saAddOuterRing has used it.
						cleanRing.destroy();
						cleanGeom = workingGeom;
					}

				} else {

					System.out.println("Only simple lines and areas can be cleaned");
				}


			} catch (GothicException e) {

				//the clean operation failed, write the geometry
				//out as Lull to standard output
				System.out.println("Cleaning error with geometry:");
				// The input geometry is written out as Lull so the failing case can be inspected.
				geom.writeLull(null);
				cleanGeom = null;
			}

			return cleanGeom;
		}
			
		
	}
}
