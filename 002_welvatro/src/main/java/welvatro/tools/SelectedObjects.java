package welvatro.tools;

import gothic.jade.desktop.GothicApplication;
import gothic.jade.desktop.GothicDocument;
import gothic.jade.dialog.GothicOptionPane;
import gothic.jade.operations.ObjectSelection;
import gothic.jade.operations.SelectedObject;
import gothic.main.GothicException;
import gothic.main.GothicObject;

import java.util.Iterator;

/**
 * Static utility methods for working with selected objects. They
 * display a warning dialog when the selection does not fit the
 * request --- eg : when a single object is required but the user selected
 * more than one. Passing null as the className means objects of any
 * class are accepted.
 */
public class SelectedObjects {

  /*===========================================================================
   *= public methods                                                          =
   ===========================================================================*/

  /**
   *
   * Get the selected single object. This return value will be
   * non-null only if the desktop selection contains a single
   * object. A warning is displayed if the user selected no object,
   * or more than one object.
   *
   * @return The selected single object. null if no single object is
   * selected.
   */
  public static GothicObject getSelectedObject(){

    GothicObject[] objects = getSelection(null);
    // True only when exactly one object is selected.
    if (objects.length!=0 && objects.length<=1){
      return objects[0];
    }
    // Shown for an empty selection as well as for several selected objects.
    GothicOptionPane.showWarningDialog(null,"Please select a single object.");
    return null;

  }

  /**
   *
   * Get the selected single object of the specified class. This
   * return value will be non-null only if the desktop selection
   * contains a single object of the specified class.  A warning is
   * displayed if the user selected no object, more than one object,
   * or an object not of the specified class.
   *
   * @param className  Class of the selected object.
   * @return  The selected single object. null if no single object of
   *          appropriate class is selected.
   */
  public static GothicObject getSelectedObject(String className){

    GothicObject[] objects = getSelection(className);
    if (objects.length!=0 && objects.length<=1){
      return objects[0];
    }
    // A single selected object of another class also lands here, because filtering leaves none.
    GothicOptionPane.showWarningDialog(null,"Please select a single object of class " + className + ".");
    return null;

  }

  /**
   *
   * Get all objects that are currently selected. A warning is
   * displayed if no object is selected.
   *
   * @return array of selected gothic objects. null if no objects are
   * selected.
   */
  public static GothicObject[] getSelectedObjects(){
    GothicObject[] objects = getSelection(null);
    // An empty selection gives null, not an empty array, so callers must check for null.
    if (objects.length == 0){
      GothicOptionPane.showWarningDialog(null,"Please select at least one object.");
      return null;
    }
    return objects;
  }

  /**
   *
   * This is a more specific form of getSelectedObjects() that
   * filters the selection to pick out objects of the specified
   * class. A warning message is displayed if no objects of
   * the specified class can be found.
   *
   * @param className Return only those objects of the specified class name.
   * @return all objects of the specified class that were part of the user selection.
   */
  public static GothicObject[] getSelectedObjects(String className){

    GothicObject[] objects = getSelection(className);
    if (objects.length == 0){
      GothicOptionPane.showWarningDialog(null,"Please select at least one object of class: " + className + ".");
      return null;
    }
    return objects;

  }


  /*===========================================================================
   *= private methods                                                         =
   ===========================================================================*/

  /**
   *
   * Internal method to handle the general functionality of getting
   * the full selected object list.  If a class name is specified
   * an array will be returned that contains only those objects of the
   * specified class.
   *
   * @param className If non-null will filter the selection to only
   * those objects of the specified class.
   *
   * @return array of those objects that were selected.
   */
  private static GothicObject[] getSelection(String className){
    GothicDocument doc = GothicApplication.getApplication().getCurrentDocument();
    ObjectSelection sel = doc.getCurrentView().getStack().getSelectedObjects();

    int numSelected =  sel.getSize();
    // Sized for the whole selection. Matching objects are packed at the front by numFound, so
    // later slots stay null until the array is trimmed.
    GothicObject[] retObjects = new GothicObject[numSelected];
    GothicObject feature;
    int ii = 0, numFound = 0;
    for (Iterator iterator = sel.getIteratorOverSelectedObjects(); iterator.hasNext();){
      // get the next feature.
      SelectedObject obj = (SelectedObject)iterator.next();
      feature = obj.getGothicObject();
      // no class name specified so don't filter out, just return this object
      if (className == null){
        // Without a filter ii and numFound grow together, so either one indexes the next slot.
        retObjects[ii] = feature;
        numFound++;
      }else{
        // filter out anything that's not of the specified class.
        try{
          // An object whose class name cannot be read raises an exception and is left out with no
          // warning.
          if (feature.getGothicClassName().equals(className)){
            retObjects[numFound] = feature;
            numFound++;
          }
        }catch(GothicException e){
          // don't return this feature in the array
        }
      }
      ii++;
    }
    // Trimmed only when something was filtered out, e.g. 5 selected with 3 matching gives a
    // length-3 array.
    if (numFound<numSelected){
      GothicObject[] newRetObjects = new GothicObject[numFound];
      for (int jj=0; jj<numFound; jj++){
        newRetObjects[jj] = retObjects[jj];
      }
      retObjects = newRetObjects;
    }
    return retObjects;

  }


}
