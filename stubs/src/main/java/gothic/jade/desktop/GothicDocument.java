package gothic.jade.desktop;

import gothic.descriptor.Version;

/** Stand-in for a desktop document: a version of the database, shown in one view. */
public class GothicDocument {
    private final Version version;
    private final GothicView view;

    GothicDocument(Version version) {
        this.version = version;
        view = new GothicView(version);
    }

    public Version getVersion() {
        return version;
    }

    public GothicView getCurrentView() {
        return view;
    }
}
