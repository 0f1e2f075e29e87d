package gothic.descriptor;

import gothic.main.GothicException;
import gothic.main.GothicObject;
import gothic.support.TopologyStore;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;

/**
 * Stand-in for the host's schema: the classes of the database, read from a text file with one
 * class a line, its name first and then the names of its direct base classes, separated by
 * spaces ('#' starts a comment). Classes are numbered from 1 in the order of the file, and a base
 * class must come before the classes that derive from it.
 */
public class Schema {
    private final ArrayList<String> names = new ArrayList<String>();
    private final ArrayList<int[]> bases = new ArrayList<int[]>();

    public static Schema read(InputStream in) throws GothicException {
        Schema schema = new Schema();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] words = line.replaceAll("#.*", "").trim().split("\\s+");
                if (words[0].isEmpty()) {
                    continue;
                }
                int[] direct = new int[words.length - 1];
                for (int i = 1; i < words.length; i++) {
                    direct[i - 1] = schema.getClassId(words[i]);
                }
                schema.names.add(words[0]);
                schema.bases.add(direct);
            }
        } catch (IOException e) {
            throw new GothicException("Can't read the schema: " + e.getMessage());
        }
        return schema;
    }

    public int getClassId(String className) throws GothicException {
        int i = names.indexOf(className);
        if (i < 0) {
            throw new GothicException("No class " + className);
        }
        return i + 1;
    }

    public boolean checkClassExists(String className) throws GothicException {
        return names.contains(className);
    }

    public int[] getAllSubClasses(int classId) throws GothicException {
        getClassName(classId);
        ArrayList<Integer> subs = new ArrayList<Integer>();
        for (int id = 1; id <= names.size(); id++) {
            if (id != classId && contains(getAllBaseClasses(id), classId)) {
                subs.add(id);
            }
        }
        return toArray(subs);
    }

    public int[] getAllBaseClasses(int classId) throws GothicException {
        getClassName(classId);
        LinkedHashSet<Integer> all = new LinkedHashSet<Integer>();
        for (int base : bases.get(classId - 1)) {
            all.add(base);
            for (int more : getAllBaseClasses(base)) {
                all.add(more);
            }
        }
        return toArray(new ArrayList<Integer>(all));
    }

    public String getClassName(int classId) throws GothicException {
        if (classId < 1 || classId > names.size()) {
            throw new GothicException("No class with id " + classId);
        }
        return names.get(classId - 1);
    }

    public Object applyMethod(GothicObject object, String methodName, Object args) throws GothicException {
        if (methodName.equals("get_links")) {
            return TopologyStore.getLinks(object);
        }
        throw new GothicException("No method " + methodName);
    }

    private static boolean contains(int[] ids, int id) {
        for (int i : ids) {
            if (i == id) {
                return true;
            }
        }
        return false;
    }

    private static int[] toArray(ArrayList<Integer> ids) {
        int[] array = new int[ids.size()];
        for (int i = 0; i < array.length; i++) {
            array[i] = ids.get(i);
        }
        return array;
    }
}
