package gothic.descriptor;

import gothic.main.GothicException;

/**
 * Stand-in for the map specification of a version: its scale denominator, held in the version's
 * setting "map_scale". A version with no scale set has no specification.
 */
public class AgentMapSpecs {
    private final double scale;

    private AgentMapSpecs(double scale) {
        this.scale = scale;
    }

    public static AgentMapSpecs forVersion(Version version) throws GothicException {
        Object scale = version.getSetting("map_scale");
        if (scale == null) {
            throw new GothicException("The version has no map specification");
        }
        return new AgentMapSpecs(((Number) scale).doubleValue());
    }

    public double getScale() throws GothicException {
        return scale;
    }

    public void destroy() throws GothicException {
    }
}
