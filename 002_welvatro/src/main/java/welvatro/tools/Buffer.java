package welvatro.tools;

import gothic.descriptor.Geometry;
import gothic.main.GothicException;
import gothic.support.Lull;

public class Buffer{
	
	private static final String LULL_FUNCTION = "genutil_create_buffer_JAVA"; 
	private static final String LULL_FUNCTION_TEXT = "function GEOMETRY genutil_create_buffer_JAVA(   \n" +
			"    GEOMETRY geom_id, real buffer_width, real vector_length)   \n" +
			"begin   \n"+
			"\tinteger st, st1;   \n" +
			"\tGEOMETRY ret_geom_id;  \n"+
			"\tsch_protect_stack();   \n" +
			"\tst := genutil_create_buffer(geom_id, buffer_width, \n" + 
			"\t\tvector_length, ret_geom_id);   \n" +
			"\tsch_unprotect_stack();  \n" +
			"\tif (st != GOTH__NORMAL) then \n" +
			"   begin  \n" + 
			"       st1 := goth_printf(goth_stdout, \"error buffering %d \", st); \n" +
			"\t\tret_geom_id := NULL_DESC;  \n" +
			"   end; \n"+
			"\treturn ret_geom_id;  \n" +
			"end;";
			
			
	
	/**
	 * Compiles the Lull text on every call before running it. Returns null if compilation fails,
	 * if the call throws, or if the Lull status is not normal.
	 */
	public static Geometry compute(Geometry sourceGeom, double bufferSize, double vectorLength) throws GothicException {
		
		Geometry bufferGeom = null;
		
		//Compile the Lull
		if (!ClarityLull.compile(LULL_FUNCTION_TEXT)){

			//Failed to compile the Lull code so return
			return bufferGeom; 
		}else{
			
			//successfully compiled the Lull code so now
			//we call the Lull code
			try{				
				// Argument order must match the Lull signature: geometry, buffer width, vector
				// length. The doubles are boxed for the real parameters.
				bufferGeom = (Geometry) Lull.callLull(LULL_FUNCTION,
						new Object[] {sourceGeom, new Double(bufferSize), new Double(vectorLength)},
                        28);
				
			}catch (GothicException e){
				
				//the buffer operation failed, report it on standard output
				System.out.println("Buffering error with geometry:");
	            bufferGeom = null;
				
			}

			return bufferGeom;
		}
			
		
	}
}
