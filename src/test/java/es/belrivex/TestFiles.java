package es.belrivex;

import it.unimi.dsi.webgraph.ArrayListMutableGraph;
import it.unimi.dsi.webgraph.BVGraph;
import it.unimi.dsi.webgraph.ImmutableGraph;
import it.unimi.dsi.webgraph.Transform;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/** Small inputs for the tests, made in a temporary folder, and a way to run a main. */
public class TestFiles {

	public interface Main {
		void run() throws Exception;
	}

	/** Stores a BV graph with the given arcs, and its transpose under basename + "-t". */
	public static String graph(File dir, String name, int numNodes, int[][] arcs) throws IOException {
		String basename = new File(dir, name).getPath();
		ImmutableGraph graph = new ArrayListMutableGraph(numNodes, arcs).immutableView();
		BVGraph.store(graph, basename);
		BVGraph.store(Transform.transpose(graph), basename + "-t");
		return basename;
	}

	/** The directed path 0 -> 1 -> ... -> numNodes - 1. */
	public static String path(File dir, int numNodes) throws IOException {
		int[][] arcs = new int[numNodes - 1][];
		for (int i = 0; i < numNodes - 1; i++) arcs[i] = new int[] { i, i + 1 };
		return graph(dir, "path", numNodes, arcs);
	}

	public static File write(File dir, String name, String text) throws IOException {
		File file = new File(dir, name);
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	public static List<String> lines(String file) throws IOException {
		return Files.readAllLines(new File(file).toPath(), StandardCharsets.UTF_8);
	}

	/** Runs a main and returns what it printed; the main may close the stream it was given. */
	public static String output(Main main) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true));
		try {
			main.run();
		} finally {
			System.out.flush();
			System.setOut(out);
		}
		return bytes.toString("UTF-8");
	}
}
