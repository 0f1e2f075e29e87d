/*
 * Extends a TIN edge with a weight and a weighted distance, the weight times the JTS distance
 * between two source geometries, and orders edges by that weighted distance so a list of them can
 * be sorted.
 */
package triangulation;

import com.vividsolutions.jts.geom.Geometry;

    /*****************************   Class TWeightedEdge   *********************************/
    public class TWeightedEdge extends TEdge
    {
        private double weight; 
        private double weightedDistance;
            
    public TWeightedEdge(TNode inNode1, TNode inNode2)
    {
        super(inNode1, inNode2);
        // The weight defaults to the edge length set by TEdge; with this constructor and the next,
        // weightedDistance keeps its default 0.0.
        this.weight = this.length;
    }

    public TWeightedEdge(TNode inNode1, TNode inNode2, boolean inConstrained)
    {
        super(inNode1, inNode2, inConstrained);
        this.weight = this.length;
    }

    public TWeightedEdge(TNode inNode1, TNode inNode2, double weight, Geometry inG1, Geometry inG2)
    {
        super(inNode1, inNode2);
        this.weight = weight; 
        
        try {
            // For example, weight 2 and geometries 3 apart give weightedDistance 6; any exception
            // here leaves it at 0.0.
            double distance = inG1.distance(inG2);
            
            weightedDistance = weight * distance;
        } catch (Exception e) {
            //not a good sign.
            weightedDistance = 0.0;
        }
    }

    /**
     * weightedDistance is not recomputed here, so compareTo keeps using the value set at
     * construction.
     */
    public void setWeight(double weight) {
        this.weight = weight;
    }

    public double getWeight() {
        return weight;
    }

    public double getWeightedDistance() {
        return weightedDistance;
    }

    public int compareTo(Object o) 
    {
        // Any object that is not a TWeightedEdge compares as equal.
        if (!(o instanceof TWeightedEdge)) return 0; //or a ClassCastException
        TWeightedEdge edge2 = (TWeightedEdge)o; //cast the object to be arranged
        return Double.compare(this.weightedDistance,edge2.weightedDistance);
    }
}
