package gothic.descriptor;

/**
 * Stand-in for the host's coordinate space: one plane for a whole version, so it holds nothing;
 * geometries built with any space, or none, share it.
 */
public class Space {
}
