/*
 * Loads a graph offline and prints it to standard output as text. The first line is the node
 * count, then one line per node in iteration order lists its successors separated by single
 * spaces, with self-loops left out.
 */
package es.belrivex.graph;

import it.unimi.dsi.Util;
import it.unimi.dsi.logging.ProgressLogger;
import it.unimi.dsi.webgraph.ImmutableGraph;
import it.unimi.dsi.webgraph.NodeIterator;

import java.io.BufferedOutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;

import org.apache.log4j.Logger;

/** A utility class that converts a graph in BV format into ascii. */

public class BV2Ascii {

	/** A logger for this class. */
	public static final Logger LOGGER = Util.getLogger(BV2Ascii.class);

	/**
	 * Only a static entry point, no instances.
	 */
	private BV2Ascii() {
	}

	public static void main(final String arg[])
			throws ClassNotFoundException, IllegalArgumentException,
			SecurityException, IllegalAccessException, InvocationTargetException,
			NoSuchMethodException {
		
		// Expects exactly one argument, the graph base name.
		if (arg.length!=1) {
			System.err.println("Usage: BV2Ascii BASENAME");
			return;
		}
		
		final ProgressLogger pm = new ProgressLogger(LOGGER, 10000);
		
		// Load the graph
		final Class<?> graphClass = Class.forName("it.unimi.dsi.webgraph.ImmutableGraph", true, ClassLoader.getSystemClassLoader());
		ImmutableGraph graph = (ImmutableGraph) graphClass.getMethod("loadOffline",
				CharSequence.class, ProgressLogger.class).invoke(graphClass,
						arg[0], pm);
		
		// Iterate graph and print it on STDOUT
		NodeIterator nodeIterator = graph.nodeIterator();
		
		// Output goes through a 4096-byte buffer, so the final flush is what pushes the tail to
		// stdout.
		final BufferedOutputStream outStreamB = new BufferedOutputStream(System.out, 4096);
		final PrintStream outStream = new PrintStream(outStreamB);

		int d;
		int[] suc;
		
		outStream.println(graph.numNodes());
		
		while (nodeIterator.hasNext()) {
			final int curr = nodeIterator.nextInt();
			d = nodeIterator.outdegree();
			suc = nodeIterator.successorArray();
			// printed_one puts a space before every successor but the first, so node 4 with
			// successors 4, 7, 9 prints "7 9". A node whose only successor is itself prints an
			// empty line, which keeps line order equal to node order.
			boolean printed_one = false;
			for (int j=0; j<d; j++) {
				if (suc[j] != curr) {
					if (printed_one)
						outStream.print(" " + suc[j]);
					else {
						outStream.print(suc[j]);
						printed_one = true;
					}
				}
			}
			outStream.println();
		}
		outStream.flush();
		
	}
	
}
