package gothic.descriptor;

import gothic.main.GothicException;
import gothic.main.GothicObject;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the host's query: it takes only the forms that its callers write,
 *   All | x:( condition )
 * where a condition is 'C' in x.classes (C is the class of x or one of its base classes),
 * x.class="C" (the class of x is C), x.'a' = 'v' (attribute a of x reads v), joined with and, or
 * and parentheses. Strings may be single or double quoted. Any other text is refused.
 */
public class Query {
    private static final Pattern TOKEN = Pattern.compile("\\s*('[^']*'|\"[^\"]*\"|[A-Za-z_]+|[|:().=])");

    /** A compiled condition. */
    private interface Condition {
        boolean holds(GothicObject x) throws GothicException;
    }

    private Version version;
    private String text;
    private Condition condition;
    private ArrayList<String> tokens;
    private int next;

    public Query() throws GothicException {
    }

    public void setVersion(Version version) throws GothicException {
        this.version = version;
    }

    public void setString(String queryText) throws GothicException {
        text = queryText;
        condition = null;
    }

    public void compile() throws GothicException {
        tokens = new ArrayList<String>();
        Matcher m = TOKEN.matcher(text);
        int end = 0;
        while (m.lookingAt()) {
            tokens.add(m.group(1));
            end = m.end();
            m.region(end, text.length());
        }
        if (!text.substring(end).trim().isEmpty()) {
            throw new GothicException("Can't read the query at: " + text.substring(end));
        }
        next = 0;
        expect("All");
        expect("|");
        expect("x");
        expect(":");
        condition = or();
        if (next < tokens.size()) {
            throw new GothicException("Unexpected " + tokens.get(next) + " in the query");
        }
    }

    public QueryIterator getIterator(Object a, Object b) throws GothicException {
        return new QueryIterator(run());
    }

    public static Collection doSimple(Version version, String queryText, Object params) throws GothicException {
        Query query = new Query();
        query.setVersion(version);
        query.setString(queryText);
        query.compile();
        Set result = new Set(7);
        for (GothicObject object : query.run()) {
            result.addElement(object);
        }
        return result;
    }

    private ArrayList<GothicObject> run() throws GothicException {
        if (condition == null) {
            throw new GothicException("The query is not compiled");
        }
        ArrayList<GothicObject> found = new ArrayList<GothicObject>();
        for (GothicObject x : version.allObjects()) {
            if (condition.holds(x)) {
                found.add(x);
            }
        }
        return found;
    }

    private Condition or() throws GothicException {
        Condition left = and();
        while (accept("or")) {
            Condition a = left;
            Condition b = and();
            left = x -> a.holds(x) || b.holds(x);
        }
        return left;
    }

    private Condition and() throws GothicException {
        Condition left = factor();
        while (accept("and")) {
            Condition a = left;
            Condition b = factor();
            left = x -> a.holds(x) && b.holds(x);
        }
        return left;
    }

    private Condition factor() throws GothicException {
        if (accept("(")) {
            Condition inner = or();
            expect(")");
            return inner;
        }
        if (accept("x")) {
            expect(".");
            if (accept("class")) {
                expect("=");
                String name = string();
                return x -> x.getGothicClassName().equals(name);
            }
            String attribute = string();
            expect("=");
            String value = string();
            return x -> value.equals(String.valueOf(x.getValue(attribute)));
        }
        String name = string();
        expect("in");
        expect("x");
        expect(".");
        expect("classes");
        return x -> isA(x, name);
    }

    private boolean isA(GothicObject x, String name) throws GothicException {
        Schema schema = version.getSchema();
        if (!schema.checkClassExists(name)) {
            return false;
        }
        int id = schema.getClassId(name);
        int classId = x.getGothicClassId();
        if (classId == id) {
            return true;
        }
        for (int base : schema.getAllBaseClasses(classId)) {
            if (base == id) {
                return true;
            }
        }
        return false;
    }

    private String string() throws GothicException {
        String token = next < tokens.size() ? tokens.get(next) : "";
        if (token.length() < 2 || (token.charAt(0) != '\'' && token.charAt(0) != '"')) {
            throw new GothicException("A string is expected in the query, not '" + token + "'");
        }
        next++;
        return token.substring(1, token.length() - 1);
    }

    private boolean accept(String token) {
        if (next < tokens.size() && tokens.get(next).equals(token)) {
            next++;
            return true;
        }
        return false;
    }

    private void expect(String token) throws GothicException {
        if (!accept(token)) {
            throw new GothicException("'" + token + "' is expected in the query");
        }
    }
}
