/*
 * Lets the user unpair a twin road meso agent with one mouse click and then requeues the agents it
 * was connected to. The click is turned into world coordinates and Road_Link_polyline features
 * near it are searched. The controlling agent_road_twins meso is disconnected, cleaned and has its
 * Pair1 link cleared. Each former neighbour is reinitialised and queued on AGENT_SCHEDULER_OBJECT,
 * and the scheduler is activated.
 */
package welvatro.tools;

import gothic.descriptor.AgentScheduler;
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

import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;

import javax.swing.JOptionPane;

public class UnpairTwinOperation extends Operation
{

	int selectedClass;
	Version version;
	GothicApplication currentApp = GothicApplication.getApplication();
	GothicView currentView;

	/**
	 * The version, view and class id are fixed here, so the later click is resolved against the
	 * document that was current when the operation was built.
	 */
	public UnpairTwinOperation(GothicFunction f) throws GothicException
	{
		version = currentApp.getCurrentDocument().getVersion();
		currentView = currentApp.getCurrentDocument().getCurrentView();
		selectedClass = version.getSchema().getClassId(
				"Road_Link_polyline");
		this.myFunction = f;

	}

	public boolean isAcceptHandled()
	{
		return false;
	}

	/**
	 * Abandoning ends the operation without touching any agent.
	 */
	public void abandonPressed()
	{
		finished = true;
	}

	public boolean isWorldCoordsHandled()
	{
		return true;
	}

	/**
	 * Screen pixels are mapped to world coordinates through the operation's view and then handled
	 * the same way as world coordinates passed in directly.
	 */
	public void mousePressed( MouseEvent e )
	{
		worldCoordsReceived( myView.getWorldCoordsFromImageCoords(e.getX(),
				e.getY()));
	}

	public void worldCoordsReceived( Point2D.Double worldCoords)
	{
		
		// Both sets are declared outside the try so the finally block can destroy whichever ones
		// were obtained, even after an exception.
		Set connectors = null;
		Set features = null;

		try
		{
			AgentScheduler agentSched;
			boolean present = AgentScheduler.checkSchedulerExists(
					version, "AGENT_SCHEDULER_OBJECT");
			if (present)
			{
				System.out.println("present");
				agentSched = AgentScheduler.findScheduler(
						version, "AGENT_SCHEDULER_OBJECT");
			}
			else
			{
				System.out.println("not present");
				agentSched = new AgentScheduler(version,
						"AGENT_SCHEDULER_OBJECT");
			}

			// The search radius is 2.0 world units around the click point.
			features = Quadx.inRadius( version, selectedClass,
					worldCoords.x, worldCoords.y, 2.0);

			int count = 0 ;
			if (features.numberOfElements() >= 1)
			{
				GothicObject featureIn = (GothicObject) features
						.getElement(2, null);
				featureIn.setVersion(version);
				
				GothicObject mesoId = (GothicObject) featureIn.getValue("__controlling_meso");
				
				// The null check covers road links that have no controlling meso. Only
				// agent_road_twins agents are unpaired.
				if( mesoId != null && mesoId.getGothicClassName().equals("agent_road_twins") )
				{	
					
					// The agent is normalised to the first member of its pair, so unconnecting,
					// cleaning and the Pair1 reset all act on the same agent. A null result means
					// the twin has no partner.
					mesoId = TwinMesoTools.firstOfMesoPair( mesoId ) ;
					
					if( mesoId != null )
					{
						mesoId.setVersion( version ) ;
						// unconnect the two meso agents, if they are still connected
						
						connectors = TwinMesoTools.unconnectMeso( mesoId, version);
	
						// Only cleanTwin runs inside the cache transaction. Unconnecting happens
						// before it, and the Pair1 reset happens after the commit.
						version.startCacheTransaction() ;
						// unpair the pair of twin meso agents selected
						
						TwinMesoTools.cleanTwin( mesoId, version, true);
	
						version.commitCacheTransaction() ;
						
						mesoId.setValue( "Pair1", null) ;
						
						currentView.redrawImage() ;
						
						
						// Neighbours are requeued only when unconnecting returned a set. With
						// null, no message is shown and the scheduler is not activated.
						if( connectors != null)
						{
	
							// Set indexes run from 1 to numberOfElements inclusive.
							for( int i = 1; i <= connectors.numberOfElements(); i++)
							{
								GothicObject tempId = (GothicObject) connectors.getElement( 0, new Integer( i )) ;
	
								tempId.setVersion( version ) ;
							
								// Neighbours with no pair are skipped and not counted. With three
								// connectors of which one is unpaired, the message reports 2.
								tempId = TwinMesoTools.firstOfMesoPair( tempId ) ;
								// Each connected agent in a pair is reinitialised and queued; the
								// scheduler is activated once, after all are queued.
								if( tempId != null )
								{
									Agent.initialise( version, tempId) ;
									agentSched.addEntry( tempId ) ;

									count++;
								}
							}
					    	
							JOptionPane.showMessageDialog( currentApp.getFrame(),
						    		count + " agent_road_twins have been placed on the stack for re-centrelining") ;
						
							System.out.println("===============================================");
							System.out.println("===============================================");
		
							agentSched.activate(null) ;
						}
				
					}
					else
					{
						System.out.println("Selected agent road twin has no pair");
					}
		  		
				}
				else
				{
					JOptionPane.showMessageDialog( currentApp.getFrame(),
				    		"The cursor does not point to an agent road twin") ;
				}
			}
			else
			{
				JOptionPane
						.showMessageDialog(currentApp.getFrame(),
								"The cursor does not point to a feature of a selected class");
			}
		}

		catch (GothicException ge)
		{
			// A failure is only printed. The finally block still releases the sets, and the
			// operation still ends.
			ge.printStackTrace();
			System.out.println("Failed to find a feature next to mouse position");

		}

		finally
		{
			if (features != null)
			{
				features.destroy();
			}
			
			if ( connectors != null)
			{
				connectors.destroy() ;
			}
		}
		
		// This line is reached after success, after a miss and after a caught GothicException, so
		// a single click ends the tool.
		finished = true;
	}

}
