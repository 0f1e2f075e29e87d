package triangulation.example;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;

import tools.WelvatroCoordPair;
import triangulation.TTriangle;
import triangulation.TriangulationStringIDs;

/**
 * Example: reads points and feature lines from a text file, triangulates them, forces the
 * features and prints the triangles. Lines of the file: "P x y" for a point, "L id x1 y1 x2 y2
 * ..." for a feature line, "#" for a comment.
 */
public class TriangulateFile
{
	public static void main(String[] args) throws Exception
	{
		TriangulationStringIDs tri = new TriangulationStringIDs();
		ArrayList points = new ArrayList(), features = new ArrayList();
		BufferedReader in = new BufferedReader(new FileReader(args[0]));
		for (String line = in.readLine(); line != null; line = in.readLine())
		{
			String[] f = line.trim().split("\\s+");
			if (f[0].equals("P"))
				points.add(new WelvatroCoordPair(Double.parseDouble(f[1]), Double.parseDouble(f[2])));
			else if (f[0].equals("L"))
			{
				ArrayList coords = new ArrayList();
				for (int i = 2; i + 1 < f.length; i += 2)
					coords.add(new WelvatroCoordPair(Double.parseDouble(f[i]), Double.parseDouble(f[i + 1])));
				tri.nodeList.addAll(tri.BuildNodesForGeom(f[1], coords));
				features.add(f[1]);
			}
		}
		in.close();
		tri.nodeList.addAll(tri.BuildNodesForGeom("points", points));
		tri.BuildFromNodes();
		for (int i = 0; i < features.size(); i++)
		{
			ArrayList out = new ArrayList(), added = new ArrayList();
			tri.ForceFeature((String)features.get(i), out, added);
			System.out.println("feature " + features.get(i) + ": " + out.size() + " edges removed, " + added.size() + " added");
		}
		int n = 0;
		for (int i = 0; i < tri.triangleList.size(); i++)
		{
			TTriangle t = (TTriangle)tri.triangleList.get(i);
			if (t.node1 != null)
				System.out.println("triangle " + (++n) + ": (" + t.node1.xy.x + " " + t.node1.xy.y + ") (" + t.node2.xy.x + " " + t.node2.xy.y + ") ("
				                   + t.node3.xy.x + " " + t.node3.xy.y + ")");
		}
		System.out.println(tri.nodeList.size() + " nodes, " + tri.edgeList.size() + " edges, " + n + " triangles");
	}
}
