package tools;

public class Angle {

    /**
     * @param x1 : x of the start point
     * @param y1 : y of the start point
     * @param x2 : x of the end point
     * @param y2 : y of the end point
     * @return Angle with [0 2*PI[ after East / counter clockwise
     */
    public static double GetAngle(double x1, double y1, double x2, double y2) {
        return GetAngle(x2-x1, y2-y1);
    }

    /**
     * @param x1 : x of the start point
     * @param y1 : y of the start point
     * @param x2 : x of the end point
     * @param y2 : y of the end point
     * @return Angle with [-PI,PI] after East / counter clockwise
     */
    public static double GetAngle2(double x1, double y1, double x2, double y2) {
        return GetAngle2(x2-x1, y2-y1);
    }

    /**
     * @param dx : x length between start and end points
     * @param dy : y length between start and end points
     * @return Angle with [0 2*PI[ after East / counter clockwise
     */
    public static double GetAngle(double dx,double dy) {
        double result;

        result = Math.atan2(dy,dx);

        // atan2 returns values in [-PI, PI], so only negatives need wrapping into [0, 2*PI[. For
        // example, dx=0, dy=-1 gives -PI/2, which becomes 3*PI/2.
        if (result<0) {
            result += 2*Math.PI;
        }

        return result;
    }

    /**
     * @param dx : x length between start and end points
     * @param dy : y length between start and end points
     * @return Angle with [-PI,PI] after East / counter clockwise
     */
    public static double GetAngle2(double dx, double dy) {
        double result;

        result = Math.atan2(dy,dx);

        return result;
    }

    /**
     * @return [0,2*PI[ range difference in angle between angle1 and angle2
     */
    public static double AngleVariation(double angle1, double angle2) {
        double angleVar = angle2-angle1;

        // The wrap assumes both angles already lie in [0, 2*PI[. For example, angle1=3*PI/2 and
        // angle2=PI/2 give -PI, which becomes PI.
        if (angleVar < 0) {
            angleVar += 2*Math.PI;
        }

        return angleVar;
    }

    /**
     * Unsigned smallest turn between two directions, in [0, PI], whichever way round.
     */
    public static double MinAngleVariation(double angle1, double angle2) {
        double angleVar = angle2-angle1;

        if (angleVar < 0) {
            angleVar += 2*Math.PI;
        }
        // Takes the shorter way round. For example, 3*PI/2 becomes PI/2.
        if (angleVar > Math.PI) {
            angleVar = 2*Math.PI - angleVar;
        }

        return angleVar;
    }
}
