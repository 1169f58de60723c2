/*
 * Computes, for each key node, the ratio between its total degree and the average total degree of
 * its distinct neighbours, reading a graph and its transpose side by side. Both graphs are loaded
 * offline and scanned with node iterators that move in step, the transpose supplying in-neighbours
 * and in-degree. A first pass fills the degree of every node. A second pass needs those degrees:
 * it merges each key node's sorted in- and out-neighbour lists to sum neighbour degrees. Results
 * live in shared static arrays and are written one value per node to a text file.
 */
package es.belrivex.graph;

import com.martiansoftware.jsap.FlaggedOption;
import com.martiansoftware.jsap.JSAP;
import com.martiansoftware.jsap.JSAPException;
import com.martiansoftware.jsap.JSAPResult;
import com.martiansoftware.jsap.Parameter;
import com.martiansoftware.jsap.SimpleJSAP;
import com.martiansoftware.jsap.UnflaggedOption;

import it.unimi.dsi.Util;
import it.unimi.dsi.logging.ProgressLogger;
import it.unimi.dsi.webgraph.ImmutableGraph;
import it.unimi.dsi.webgraph.NodeIterator;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;

import org.apache.log4j.Logger;

/**
 * A class to compute the assortativity vector for vertices in a graph 
 */
public class Assortativity extends SimpleGraphMetric{
	/**
	 * Per-node result. Nodes that are not key nodes, or that have no neighbours, keep the initial
	 * 1.0.
	 */
	public static float [] assortativity = null;
	/**
	 * In-degree plus out-degree of each node. It is filled for all nodes in pass one because pass
	 * two reads the degrees of arbitrary neighbours.
	 */
	public static int [] degree = null;

	
    /** A logger for this class. */
    public static final Logger LOGGER = Util.getLogger(Assortativity.class);

	
	
	public static void main(final String arg[]) throws ClassNotFoundException,
			IllegalArgumentException, SecurityException,
			IllegalAccessException, InvocationTargetException,
			NoSuchMethodException, FileNotFoundException, IOException,
			JSAPException {

		// Getting command line parameters
		final SimpleJSAP jsap = new SimpleJSAP(EdgeReciprocity.class.getName(),
				"Computes the edge-reciprocity for nodes in a graph.",
				new Parameter[] {
						new FlaggedOption("key",JSAP.STRING_PARSER, JSAP.NO_DEFAULT, true, 'k',"key", 
										"Store the obtained values only for these keys (node-ids)"),
						new FlaggedOption("outbasename", JSAP.STRING_PARSER,
								JSAP.NO_DEFAULT, false, 'o', "outbasename",
								"The base name for the output, defaults to the same as input"),
						new UnflaggedOption("basename",
								JSAP.STRING_PARSER, JSAP.NO_DEFAULT, true,
								false, "The base name for the graph to read"),
						new UnflaggedOption("basenamet",
								JSAP.STRING_PARSER, JSAP.NO_DEFAULT, true,
								false, "The base name for the transposed graph to read")});

		final JSAPResult jsapResult = jsap.parse(arg);
		// The key option and both base names are required, and SimpleJSAP reports usage or errors
		// itself, so the program just exits here.
		if (jsap.messagePrinted())
			return;

		final String basename = jsapResult.getString("basename");
		final String basenamet = jsapResult.getString("basenamet");
		String outbasename = jsapResult.getString("outbasename");
		if (outbasename == null)
			outbasename = basename;

		// Reading the graph
		final ProgressLogger pl2 = new ProgressLogger(LOGGER, 10000);
		final Class<?> graphClass = Class.forName(
				"it.unimi.dsi.webgraph.ImmutableGraph", true,
				ClassLoader.getSystemClassLoader());

		// Offline loading gives sequential access only, which is why both passes walk node
		// iterators instead of asking for a node's successors directly.
		graph = (ImmutableGraph) graphClass.getMethod("loadOffline",
				CharSequence.class, ProgressLogger.class).invoke(graphClass,
				basename, pl2);
		final ImmutableGraph graphT = (ImmutableGraph) graphClass.getMethod("loadOffline",
				CharSequence.class, ProgressLogger.class).invoke(graphClass,
						basenamet, pl2);
		
		// Sized from the forward graph only; the per-node check in each pass stops on any id
		// mismatch with the transpose.
		numNodes = graph.numNodes();
		
		final String keynodes = jsapResult.getString("key");
		if (keynodes !=null) readKeyNodes(keynodes);
		
		// Every position starts at 1.0f
		assortativity = new float[numNodes];
		degree = new int [numNodes];
		for (int i=0; i<numNodes; i++) {
			// TODO Isolated nodes, what is their correlation value?
			// TODO Assuming 1.0
			assortativity[i] = 1.0f;
			degree[i] = 0;

		}
		
		final ProgressLogger pm = new ProgressLogger(LOGGER, 10000);
		NodeIterator iter = graph.nodeIterator();
		NodeIterator iterT = graphT.nodeIterator();
		int currT;
		
		pm.start();
		System.err.print ("PASS 1/2: Computing degree ...  ");
		// The two iterators advance in lockstep, so the transpose's outdegree at curr is curr's
		// in-degree.
		while (iter.hasNext()) {
			
			final int curr = iter.nextInt();
			currT = iterT.nextInt();

			// Consistency check
			if (curr!=currT) {
				System.err.println("Inconsistency in graph and transposed");
				return;
			}
			
			final int outd = iter.outdegree();
			final int ind = iterT.outdegree();
			// Example: 2 out-edges and 3 in-edges give degree 5; a self-loop adds to both counts.
			degree[curr] = ind+outd;
			
			pm.update();
		}
		pm.stop();
		System.err.println("done.");
		
		System.err.print ("PASS 2/2: Computing assortativity ...  ");
		// A node iterator only moves forward, so the second pass starts new ones on both graphs.
		iter = graph.nodeIterator();
		iterT = graphT.nodeIterator();
		pm.start();
		while (iter.hasNext()) {
			
			final int curr = iter.nextInt();
			currT = iterT.nextInt();

			// Consistency check
			if (curr!=currT) {
				System.err.println("Inconsistency in graph and transposed");
				return;
			}
			
			if (isKeyNode[curr]) {
				final int outd = iter.outdegree();
				final int ind = iterT.outdegree();
				final int[] inNO = iterT.successorArray();
				final int[] outNO = iter.successorArray();
				final int[] inN = new int [ind];
				final int[] outN = new int [outd];
				
				// Only the first ind or outd entries of a successor array are valid, so exactly
				// that prefix is copied. Sorting the copies enables the merge and leaves the
				// iterators' arrays untouched.
				for (int i=0; i<ind; i++) inN[i] = inNO[i];
				for (int j=0; j<outd; j++) outN[j] = outNO[j];
				Arrays.sort(inN);		// Sort list
				Arrays.sort(outN);
				
				// Count the number of different neighbors and the sum of their degrees
				int different_neighbors = 0;
				int sum_degree = 0;
				
				int i=0, j=0;
				// Merging the sorted lists counts a neighbour linked both ways only once. Example:
				// in {2,5} and out {5,7}, with degrees 3, 4 and 1. Node 2 counts (sum 3), 5
				// matches and counts once (sum 7), and leftover 7 counts (sum 8), giving 3
				// distinct neighbours. A self-loop puts curr in both lists, so it counts once as
				// its own neighbour.
				while ((i<ind)&&(j<outd)) {
					if (inN[i]<outN[j]) {
						different_neighbors++;
						sum_degree += degree[inN[i]];
						i++;
					}
					else if (inN[i]>outN[j]) {
						different_neighbors++;
						sum_degree += degree[outN[j]];
						j++;
					}
					else {
							different_neighbors++;
							sum_degree += degree[inN[i]];
							i++;
							j++;
					}
				}
				// Whatever remains in either list after the merge has no partner and is counted
				// singly.
				for (;i<ind; i++) {
					different_neighbors++;
					sum_degree += degree[inN[i]];
				}
				for (;j<outd; j++) {
					different_neighbors++;
					sum_degree += degree[outN[j]];
				}
				
				// With no neighbours, different_neighbors is 0, so the default 1.0 is kept instead
				// of dividing. Otherwise the node's degree is divided by the mean neighbour
				// degree: continuing the example with degree 4, 4 / (8/3) = 1.5.
				if ((ind+outd)==0)
					assortativity[curr] = 1.0f;
				else
				assortativity[curr] = degree[curr]/((float)sum_degree/different_neighbors);

			}
			pm.update();
		}
		pm.stop();
		System.err.println("done.");
		
		pm.stop();
		
		// writeOutput is called for every node id, including non-key nodes with their default 1.0.
		openOutput(outbasename + "_assortativity.txt");
		for (int i=0; i<numNodes; i++) writeOutput(i,assortativity[i]);
		closeOutput();
		
		
	}	
	
	
}
