/*
 * Counts, for every node, its in-degree and out-degree with self-loops left out, in a single
 * sequential pass over the graph's successor lists, and writes both counts per node to a text
 * file. The graph is loaded through the inherited loadOfflineGraph, and the inherited graph and
 * numNodes fields are read after that call. Key nodes are read only when -k is given.
 */
package es.belrivex.graph;

import com.martiansoftware.jsap.FlaggedOption;
import com.martiansoftware.jsap.JSAP;
import com.martiansoftware.jsap.JSAPException;
import com.martiansoftware.jsap.JSAPResult;
import com.martiansoftware.jsap.Parameter;
import com.martiansoftware.jsap.SimpleJSAP;
import com.martiansoftware.jsap.UnflaggedOption;

import it.unimi.dsi.logging.ProgressLogger;
import it.unimi.dsi.webgraph.NodeIterator;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

/**
 * A class to compute the indegree and outdegree vectors for a set of vertices in a graph 
 */
public class Degree extends SimpleGraphMetric {

	/* The arrays of indegree and outdegree */
	public static int[] indegree = null;
	public static int[] outdegree = null;
	
	// Private constructor
	private Degree(){
	}
	
	public static void main(final String arg[]) throws ClassNotFoundException,
			IllegalArgumentException, SecurityException,
			IllegalAccessException, InvocationTargetException,
			NoSuchMethodException, JSAPException, IOException {

		// Getting command line parameters
		final SimpleJSAP jsap = new SimpleJSAP(Degree.class.getName(),
								"Obtain the in-degree and out-degree for a set of pages, excluding self-loops from the count.",
								new Parameter[] {
								new FlaggedOption("key",JSAP.STRING_PARSER, 
										JSAP.NO_DEFAULT, false, 'k',"key", 
										"Store the obtained values only for these keys (node-ids)"),
								new FlaggedOption("outbasename", 
										JSAP.STRING_PARSER,	JSAP.NO_DEFAULT, false, 'o', "outbasename",
										"The base name for the output, defaults to the same as input"),
								new UnflaggedOption("basename",
										JSAP.STRING_PARSER, JSAP.NO_DEFAULT, true, false, 
										"The base name for the graph to read.")});

		final JSAPResult jsapResult = jsap.parse(arg);
		if (jsap.messagePrinted()) return;

		// ---------------------- Parameters -----------------------------

		final String basename = jsapResult.getString("basename");
		// Must come before the allocation below, which sizes the arrays with numNodes.
		loadOfflineGraph(basename);
		
		final String keynodes = jsapResult.getString("key");
		if (keynodes !=null) readKeyNodes(keynodes);
		
		String outbasename = jsapResult.getString("outbasename");
		if (outbasename == null) outbasename = basename;

		NodeIterator nodeIterator = graph.nodeIterator();

		// ----------------------- Allocation ---------------------------
		
		// PASS 1 - Allocate memory
		indegree = new int [numNodes];
		outdegree = new int [numNodes];

		for (int i=0; i<numNodes; i++) {
			indegree[i]=outdegree[i]=0;
		}

		// ----------------------- Computation ---------------------------

		final ProgressLogger pl = new ProgressLogger(LOGGER, 10000);

		int d;
		int[] suc;
		System.err.println("Reading graph");
		pl.start();
		// Each edge curr→s is counted twice: once in curr's out-degree and once in s's in-degree.
		// Example: node 3 with successors 1, 3, 4 ends with out-degree 2, and nodes 1 and 4 each
		// gain one in-degree; the loop on 3 counts for neither.
		while (nodeIterator.hasNext()) { 
			
			final int curr = nodeIterator.nextInt();
			d = nodeIterator.outdegree();

			suc = nodeIterator.successorArray();
			
			for (int i=0; i<d; i++) {
				if (suc[i] != curr) {
				indegree[suc[i]]++;
				outdegree[curr]++;
				}
			}
			pl.update();
		}
		pl.done();
		
		// writeOutput is called for every node id, with its in-degree then its out-degree.
		openOutput(outbasename + ".indegree_outdegree.txt");
		for (int i = 0; i < numNodes; i++)
				writeOutput(i, indegree[i], outdegree[i]);
	
		closeOutput();
		
	}

}
