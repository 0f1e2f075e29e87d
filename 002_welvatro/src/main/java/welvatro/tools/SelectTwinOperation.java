/*
 * Waits for a mouse pick and finds a Road_Link_polyline near it. If that feature is controlled by
 * an agent_road_twins meso, the tool builds a new agent_road_centrelines object, links the twin
 * and its pair to it, and runs the new object through the agent scheduler. The constructor
 * captures the current version and view, plus the class id to search. mousePressed converts image
 * coordinates to world coordinates and hands them to worldCoordsReceived. That method does the
 * work in two separate cache transactions and then finishes the operation.
 */
package welvatro.tools;

import gothic.descriptor.AgentScheduler;
import gothic.descriptor.Collection;
import gothic.descriptor.Dict;
import gothic.descriptor.Set;
import gothic.descriptor.Version;
import gothic.jade.desktop.GothicApplication;
import gothic.jade.desktop.GothicFunction;
import gothic.jade.desktop.GothicView;
import gothic.jade.desktop.Operation;
import gothic.main.GothicException;
import gothic.main.GothicObject;
import gothic.support.Agent;
import gothic.support.Quadx;
import gothic.support.rv.VersionConstructObjectRV;

import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;

import javax.swing.JOptionPane;

/**
 * SelectTwinOperation is a UI tool that stitches the paired agent road
 * twin picked with the mouse under a new agent road centreline meso.
 */
public class SelectTwinOperation extends  Operation
{
  /**
   * The class id is looked up once in the constructor and reused as the search class for every
   * pick.
   */
  int selectedClass;
  Version version;
  GothicApplication currentApp = GothicApplication.getApplication();
  GothicView currentView;

  public SelectTwinOperation(GothicFunction function) throws GothicException
  {
    version=currentApp.getCurrentDocument().getVersion();	
    currentView= currentApp.getCurrentDocument().getCurrentView();	
    selectedClass = version.getSchema().getClassId("Road_Link_polyline");
    myFunction=function;
  }
	
  public boolean isAcceptHandled() {return false;}
  /**
   * Abandoning ends the operation without touching any data.
   */
  public void abandonPressed(){finished=true;}	
  public boolean isWorldCoordsHandled() { return true; }

  public void mousePressed(MouseEvent e) throws GothicException
  { worldCoordsReceived(myView.getWorldCoordsFromImageCoords(e.getX(),e.getY()));
  }
	
	 
  public void worldCoordsReceived(Point2D.Double worldCoords) throws GothicException
  { Set features = null;
    boolean inTransaction = false;
    try
    { features = Quadx.inRadius(version, selectedClass, worldCoords.x, worldCoords.y, 2.0);
      if (features.numberOfElements()>=1)
      { GothicObject featureIn = (GothicObject)features.getElement(2,null);
        featureIn.setVersion(version);
        GothicObject mesoId = (GothicObject)featureIn.getValue("__controlling_meso");
        if (mesoId != null && mesoId.getGothicClassName().equals("agent_road_twins"))
        { mesoId = TwinMesoTools.firstOfMesoPair(mesoId);
          // A null result means no pair was found, and this is only reported on the console.
          if (mesoId!=null)
          { mesoId.setVersion(version);
            // The first transaction cleans the twin and constructs the meso. The object id it
            // yields is only translated into the committed object by the dictionary that the
            // commit returns.
            version.startCacheTransaction();
            inTransaction = true;
            TwinMesoTools.cleanTwin(mesoId, version, false);

            // Create meso object and set links to it.
            VersionConstructObjectRV constructObjId 
                 = version.constructObject("agent_road_centrelines", null);
            GothicObject builtObject = constructObjId.retobjId;

            // Commit the transaction and look up the committed object
            // that corresponds to the constructed one.
            Collection transacDict = version.commitCacheTransactionDict();
            // The flag is cleared right after the commit so that a later failure does not try to
            // roll back a transaction that is already committed.
            inTransaction = false;
            GothicObject newObject = (GothicObject)((Dict)transacDict).getValue(builtObject);
            transacDict.destroy();

            // Associate the twin and its pair with the new meso
            newObject.setVersion(version);

            // A second transaction links both twins to the committed meso, so both values are
            // committed together or rolled back together by the catch.
            version.startCacheTransaction(); 
            inTransaction = true;
            mesoId.setValue("__controlling_meso", newObject);
            GothicObject pairId = (GothicObject)mesoId.getValue("Pair1");
            pairId = pairId.copyUnsetFlag();
            pairId.setValue("__controlling_meso", newObject);
            version.commitCacheTransaction(); 
            inTransaction = false;

            // Check to see if there is an agent scheduler.
            boolean present = AgentScheduler.checkSchedulerExists(version,
              "AGENT_SCHEDULER_OBJECT"); 
            // This uses the same scheduler name as ProcessAgentClass, so both tools work on one
            // shared scheduler object.
            AgentScheduler agentSched;
            if(present)
            { System.out.println("present");
              agentSched = AgentScheduler.findScheduler(version,
                 "AGENT_SCHEDULER_OBJECT");
            }
            else 
            { System.out.println("not present");
              agentSched = new AgentScheduler(version, "AGENT_SCHEDULER_OBJECT");
            }
		 
            //Initialize and activate the agents in the scheduler
            Agent.initialise(    
                 version,      
                 mesoId          
                           );  
            Agent.initialise(    
                 version,        
                 pairId         
                           );  
            Agent.initialise(    
                 version,        
                 newObject         
                           );  
            // Only the new meso is added to the scheduler; the twin and its pair are initialised
            // but never added as entries.
            agentSched.addEntry(newObject);
            agentSched.activate(null);
          }
          else
          { System.out.println("Selected agent road twin has no pair");
          }
        }
        else
          JOptionPane.showMessageDialog(currentApp.getFrame(), "The cursor does not point to an agent road twin");
      }
      else
        JOptionPane.showMessageDialog(currentApp.getFrame(), "The cursor does not point to a feature of a selected class");
    }
    catch(GothicException ge)
    { ge.printStackTrace();
      // a failure inside a cache transaction undoes it
      if (inTransaction)
        version.rollbackCacheTransaction();
      // This message is printed for every GothicException caught here, including ones raised after
      // the search succeeded.
      System.out.println("Failed to find a feature next to mouse position");
    }
    // Don't forget to destroy the result set!
    finally
    { if (features != null)
        features.destroy();
    }
    // Reached after success, after either warning dialog and after a caught GothicException, so
    // one pick ends the operation.
    finished=true;
  }
}
