package gothic.support;

import gothic.descriptor.Version;
import gothic.main.GothicException;
import gothic.main.GothicObject;

import java.util.ArrayList;

/**
 * Stand-in for the host's markup: a note of a markup class with a text, attached to a real world
 * object. The markups are kept in the version's setting "markups".
 */
public class MarkupObject {
    private final Version version;
    private final String markupClass;
    private final GothicObject rwo;
    private final String text;

    public MarkupObject(Version version, String markupClass, GothicObject rwo, String text) throws GothicException {
        this.version = version;
        this.markupClass = markupClass;
        this.rwo = rwo.copyUnsetFlag();
        this.text = text;
        markups(version).add(this);
    }

    public static MarkupObject[] getMarkupsFromRWO(GothicObject rwo) throws GothicException {
        ArrayList<MarkupObject> found = new ArrayList<MarkupObject>();
        for (MarkupObject markup : markups(rwo.getVersion())) {
            if (markup.rwo.sameAs(rwo)) {
                found.add(markup);
            }
        }
        return found.isEmpty() ? null : found.toArray(new MarkupObject[0]);
    }

    public String getMarkupClassName() throws GothicException {
        return markupClass;
    }

    public void delete() throws GothicException {
        markups(version).remove(this);
    }

    @SuppressWarnings("unchecked")
    private static ArrayList<MarkupObject> markups(Version version) throws GothicException {
        if (version == null) {
            throw new GothicException("The object is not bound to a version");
        }
        ArrayList<MarkupObject> markups = (ArrayList<MarkupObject>) version.getSetting("markups");
        if (markups == null) {
            markups = new ArrayList<MarkupObject>();
            version.setSetting("markups", markups);
        }
        return markups;
    }
}
