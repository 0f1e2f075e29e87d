package gothic.descriptor;

import gothic.main.GothicException;
import gothic.main.GothicObject;

import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKTReader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in loader of the host's database: reads a version from a text file.
 *
 * One entry a line, its fields separated by tabs; blank lines and lines starting with '#' are
 * skipped.
 *   version  name=value ...          a setting of the version (map_scale=50000)
 *   id  class  name=value ...        an object: its number, its class, its attributes
 * A value is one of
 *   'text' or "text"                  a String
 *   12 / 1.5 / true                   an Integer, a Double, a Boolean
 *   @12 / @12:3                       a reference to object 12, unflagged / with the flag 3
 *   POINT (..), LINESTRING (..), POLYGON (..), MULTIPOINT, MULTILINESTRING, MULTIPOLYGON
 *                                     a geometry, as WKT
 *   list(v v ..) set(..) bag(..)      a collection of the values above, separated by spaces
 *   dict(k=v k=v ..)                  a dictionary
 * An attribute that is not given reads null.
 */
public class Dataset {
    private static final Pattern WORD = Pattern.compile("\\s*('[^']*'|\"[^\"]*\"|[^\\s=]+)(=)?");

    public static Version read(Schema schema, Reader in) throws GothicException {
        Version version = new Version(schema);
        try (BufferedReader reader = new BufferedReader(in)) {
            String line;
            int n = 0;
            while ((line = reader.readLine()) != null) {
                n++;
                if (line.trim().isEmpty() || line.startsWith("#")) {
                    continue;
                }
                try {
                    readLine(version, line.split("\t"));
                } catch (GothicException | RuntimeException e) {
                    throw new GothicException("Line " + n + ": " + e.getMessage());
                }
            }
        } catch (IOException e) {
            throw new GothicException("Can't read the dataset: " + e.getMessage());
        }
        return version;
    }

    private static void readLine(Version version, String[] fields) throws GothicException {
        boolean setting = fields[0].equals("version");
        GothicObject object = setting ? null : version.addObject(Integer.parseInt(fields[0].trim()), fields[1].trim());
        for (int i = setting ? 1 : 2; i < fields.length; i++) {
            int eq = fields[i].indexOf('=');
            String name = fields[i].substring(0, eq).trim();
            Object value = value(fields[i].substring(eq + 1).trim());
            if (setting) {
                version.setSetting(name, value);
            } else {
                object.setValue(name, value);
            }
        }
    }

    private static Object value(String text) throws GothicException {
        if (text.matches("(MULTI)?(POINT|LINESTRING|POLYGON) *\\(.*")) {
            try {
                return Geometry.fromJts(new WKTReader().read(text));
            } catch (ParseException e) {
                throw new GothicException("Can't read the geometry " + text + ": " + e.getMessage());
            }
        }
        Matcher m = Pattern.compile("(list|set|bag|dict)\\((.*)\\)").matcher(text);
        if (!m.matches()) {
            return simple(text);
        }
        ArrayList<Object> words = new ArrayList<Object>();
        ArrayList<Object> values = new ArrayList<Object>();
        Matcher w = WORD.matcher(m.group(2));
        while (w.lookingAt()) {
            words.add(simple(w.group(1)));
            if (w.group(2) != null) {
                w.region(w.end(), w.regionEnd());
                w.lookingAt();
                values.add(simple(w.group(1)));
            }
            w.region(w.end(), w.regionEnd());
        }
        int elementType = words.isEmpty() || words.get(0) instanceof GothicObject ? 7
                : words.get(0) instanceof String ? 8 : words.get(0) instanceof Integer ? 2 : 7;
        Collection collection;
        if (m.group(1).equals("dict")) {
            Dict dict = new Dict();
            for (int i = 0; i < words.size(); i++) {
                dict.put(words.get(i), values.get(i));
            }
            return dict;
        } else if (m.group(1).equals("set")) {
            collection = new Set(elementType);
        } else if (m.group(1).equals("bag")) {
            collection = new Bag(elementType);
        } else {
            collection = new List(elementType, false);
        }
        for (Object word : words) {
            collection.addElement(word);
        }
        return collection;
    }

    private static Object simple(String text) throws GothicException {
        if (text.length() >= 2 && (text.charAt(0) == '\'' || text.charAt(0) == '"')) {
            return text.substring(1, text.length() - 1);
        }
        if (text.startsWith("@")) {
            String[] parts = text.substring(1).split(":");
            GothicObject reference = new GothicObject(null, Integer.parseInt(parts[0]));
            return parts.length > 1 ? reference.copySetFlag(Integer.parseInt(parts[1])) : reference;
        }
        if (text.equals("true") || text.equals("false")) {
            return Boolean.valueOf(text);
        }
        if (text.matches("-?\\d+")) {
            return Integer.valueOf(text);
        }
        if (text.matches("-?[\\d.]+([eE]-?\\d+)?")) {
            return Double.valueOf(text);
        }
        throw new GothicException("Can't read the value " + text);
    }
}
