package welvatro.tools;

import gothic.descriptor.Collection;
import gothic.descriptor.Mark;
import gothic.descriptor.Schema;
import gothic.main.GothicException;

//***********************************************************************
//*** Class: ArrayUtilities
//*** Description: Provides useful tools for working with arrays in Java.
//***********************************************************************

public class ArrayUtilities
{

	//********************************************************************
	//*** Method testContains
	//********************************************************************
	
	public static boolean testContains(int[] arrayIn, int testValue)
	{

		//*** Returns boolean if testValue is contained within array ***

		boolean res=false;

		int i=0;
		// Stops at the first match. An empty array gives false.
		while ((!res) && (i<arrayIn.length))
		{
			if (arrayIn[i]==testValue) res=true;
			i++;
		}

		return res;

	}
	
	public static int[] GetArrayClassIdsFromNames(Schema sch, String[] classNames) 
			throws GothicException {
		
		// The ids come back in the same order as the names.
		int[] classIds=new int[classNames.length];
		
		for (int i=0;i<classNames.length;i++) {
			classIds[i]=sch.getClassId(classNames[i]);
		} 
		
		return classIds;
		
	}
	
	public static double[] GetArrayFromCollectionOfDoubles(Collection doubles) throws GothicException {

		// returns a double array from a collection containing Double values

		double[] res=new double[doubles.numberOfElements()];

		// The array is sized from the element count before walking the mark, so every marked
		// element must fit in that count.
		Mark markId=doubles.mark(2,null,0);

		int i=0;
		while (markId.isValid()) {

			// Every element must be a Double, or the cast throws.
			Double tmpDouble=(Double) markId.getNextMarkedElement();

			res[i]=tmpDouble.doubleValue();
			i++;

		}

		return res;

	}
	
	public static double[] GetDoubleArrayFromCollectionOfStrings(Collection strings) throws GothicException {

		// returns a double array from a collection containing numeric strings (e.g. "2.44", "3.555"

		double[] res=new double[strings.numberOfElements()];

		Mark markId=strings.mark(2,null,0);

		int i=0;
		while (markId.isValid()) {

			String tmpString=(String) markId.getNextMarkedElement(); // e.g. "45.7"

			// Non-numeric text throws NumberFormatException. Example: "45.7" becomes 45.7.
			res[i]=Double.parseDouble(tmpString);
			i++;

		}

		return res;

	}
}
