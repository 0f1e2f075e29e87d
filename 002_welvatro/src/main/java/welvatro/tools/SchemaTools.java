package welvatro.tools;

/**
 * Static helpers that map class names to class ids and expand class lists with their subclasses.
 */
public class SchemaTools {


  /** 
   * Given a list of class names returns an int[] integer array containing the class Ids
   * 
   * @param sch the schema for which the class names should be converted to ids
   * @param classNames a list of the class names. Should be a STRING collection
   * @return an int[] integer array of the int class ids
   */
  public static int[] getIdArrayFromClassNameSet(gothic.descriptor.Schema sch, 
						 gothic.descriptor.Collection classNames) {
    // On a GothicException the error is printed and the array is returned as far as it was filled,
    // with later slots left at 0; it stays null only if the size could not be read.
    int[] res = null;
    try {
      res = new int[classNames.numberOfElements()];
      String name;
      // Collection elements are numbered from 1, so element i goes to res[i-1], e.g. element 1 to
      // res[0].
      for (int i = 1; i <= classNames.numberOfElements(); i++) {
	name = (String)classNames.getElement(0, new Integer(i));
	res[i-1] = sch.getClassId(name);
      }
    }
    catch (gothic.main.GothicException ge) {
      ge.printStackTrace();
      System.out.println("getIdArrayFromClassNameSet failed");
    }
    return res;
  }

  /**
   * Same conversion as getIdArrayFromClassNameSet, but the ids are returned as Integer elements of
   * a new Set.
   */
  public static gothic.descriptor.Collection getIdSetFromClassNameSet(gothic.descriptor.Schema sch,
				 gothic.descriptor.Collection classNames) {
    gothic.descriptor.Collection res = null;
    try {
      res = new gothic.descriptor.Set(2);
      String name;
      for (int i = 1; i <= classNames.numberOfElements(); i++) {
	name = (String)classNames.getElement(0, new Integer(i));
	res.addElement(new Integer(sch.getClassId(name)));
      }
    }
    catch (gothic.main.GothicException ge) {
      ge.printStackTrace();
      System.out.println("getIdArrayFromClassNameSet failed");
    }
    return res;
  }

  /**
   * Given a list of class Ids, return a list of class Ids that includes the original
   * ones given and all their subclasses.
   * 
   * @param sch the schema the class ids belong to.
   * @param classesIn the list of classes to expand
   * @return the new array of classes that includes given classes and all of their
   *         subclasses.
   */
  public static int[] expandWithSubClasses(gothic.descriptor.Schema sch, int[] classesIn)
    throws gothic.main.GothicException {
    // Each pass puts the subclasses of one input class in front of the ids gathered so far. For
    // inputs {A, B}, where A has {a1} and B has {b1, b2}, the result is {b1, b2, a1, A, B}.
    // Duplicates are kept, so a class that is also a subclass of another input appears twice.
    int[] classesOut = classesIn.clone();

    for (int i=0; i<classesIn.length; i++) {
      int[] subClasses = sch.getAllSubClasses(classesIn[i]);
      
      int[] tmpClasses = new int[subClasses.length+classesOut.length];
      // add all subclasses from this next class 
      for (int j=0; j<subClasses.length; j++) {
	tmpClasses[j] = subClasses[j];
      }
      // then add the existing ones
      for (int j=0; j<classesOut.length; j++) {
	tmpClasses[subClasses.length+j] = classesOut[j];
      }
      classesOut = tmpClasses;
    }
    return classesOut;
  }
      

  /**
   * Given a set of class names, return a list of class names that includes the original
   * ones given and all their subclasses.
   * 
   * @param sch the schema the class names belong to.
   * @param classNames the set of class names to expand
   * @return the new set of classes that includes given classes and all of their
   *         subclasses.
   */
  public static gothic.descriptor.Collection expandClassNamesWithSubClasses(gothic.descriptor.Schema sch, 
									    gothic.descriptor.Collection classNames) 
    throws gothic.main.GothicException {
   
    // Subclass names go into expandedClassNames, and nbElts is read from classNames, so the loop
    // covers only the names passed in.
    gothic.descriptor.Collection expandedClassNames = classNames.copy();
    String name;
    int nbElts = classNames.numberOfElements();

    for (int i=1; i<=nbElts; i++) {
      name = (String)classNames.getElement(0, new Integer(i));
      int[] subClasses = sch.getAllSubClasses(sch.getClassId(name));
      for (int j=0; j<subClasses.length; j++) {
	// Skips names already present, whether given as input or reached through an earlier class.
	if (!expandedClassNames.testInCollection(sch.getClassName(subClasses[j]))) {
	  // if class name isn't already in the set then add it.
	  expandedClassNames.addElement(sch.getClassName(subClasses[j]));
	}
      }
    }
    return expandedClassNames;
  }
}
