/*
 * Computes, for each key node, the fraction of its out-neighbours that also link back to it,
 * reading a graph and its transpose in lockstep. Both graphs are loaded offline, and the
 * transpose's successors of a node are its in-neighbours. For each key node the two neighbour
 * lists are copied, sorted and merged to count common ids. Results are kept in a shared static
 * array, with non-key nodes left at 0, and written one value per node.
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
 * A class to compute the edge-reciprocity vector for vertices in a graph 
 */
public class EdgeReciprocity extends SimpleGraphMetric{
	/**
	 * Per-node reciprocity in [0, 1]. During the merge it holds a match count, which is divided
	 * afterwards.
	 */
	public static float [] reciprocity = null;
	
    /** A logger for this class. */
    public static final Logger LOGGER = Util.getLogger(EdgeReciprocity.class);

	
	// Private constructor
	private EdgeReciprocity(){
	}
	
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
		// itself.
		if (jsap.messagePrinted())
			return;

		final String basename = jsapResult.getString("basename");
		final String basenamet = jsapResult.getString("basenamet");
		String outbasename = jsapResult.getString("outbasename");
		if (outbasename == null)
			outbasename = basename;

		// Reading the graph
		final ProgressLogger pm2 = new ProgressLogger(LOGGER, 10000);
		final Class<?> graphClass = Class.forName("it.unimi.dsi.webgraph.ImmutableGraph", true, ClassLoader.getSystemClassLoader());

		// Offline loading gives sequential access only, so both graphs are scanned with iterators
		// in a single pass.
		graph = (ImmutableGraph) graphClass.getMethod("loadOffline",
				CharSequence.class, ProgressLogger.class).invoke(graphClass,
						basename, pm2);
		final ImmutableGraph graphT = (ImmutableGraph) graphClass.getMethod("loadOffline",
				CharSequence.class, ProgressLogger.class).invoke(graphClass,
						basenamet, pm2);
		
		// Sized from the forward graph; the per-node check below stops on any id mismatch with the
		// transpose.
		numNodes = graph.numNodes();
		
		final String keynodes = jsapResult.getString("key");
		if (keynodes !=null) readKeyNodes(keynodes);
		
		reciprocity = new float[numNodes];
		for (int i=0; i<numNodes; i++) {
			// TODO Isolated nodes, what is their reciprocity value?
			reciprocity[i] = 0.0f;

		}
		
		final ProgressLogger pm = new ProgressLogger(LOGGER, 10000);
		NodeIterator iter = graph.nodeIterator();
		NodeIterator iterT = graphT.nodeIterator();
		int currT;
		
		pm.start();
		// The iterators advance together, so the transpose's outdegree at curr is curr's
		// in-degree.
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
				// With no out-edges the value is set to 1.0 rather than computed; with out-edges but
				// no in-edges none is returned, and it stays 0.
				if ((ind>0)&&(outd>0)) {
					final int[] inNO = iterT.successorArray();
					final int[] outNO = iter.successorArray();
					final int[] inN = new int [ind];
					final int[] outN = new int [outd];
					
					// Only the first ind or outd entries of a successor array are valid. Copying
					// that prefix and sorting the copies prepares the merge without touching the
					// iterators' arrays.
					for (int i=0; i<ind; i++) inN[i] = inNO[i];
					for (int j=0; j<outd; j++) outN[j] = outNO[j];
					Arrays.sort(inN);		// Sort list
					Arrays.sort(outN);
					
					int i=0, j=0;
					// Walks both sorted lists, advancing the smaller side, and equal ids are
					// out-neighbours that also point back. Example: out {2,5,7} and in {5,7,9}
					// give 2 matches, so 2/3 ≈ 0.667. A self-loop puts curr in both lists and
					// counts as reciprocated.
					while ((i<ind)&&(j<outd)) {
						if (inN[i]<outN[j]) {
							i++;
						}
						else if (inN[i]>outN[j]) {
							j++;
						}
						else {
							reciprocity[curr]++;
							i++;
							j++;
						}
					}
					// Dividing by out-degree gives the share of out-edges that are returned. Each
					// match advances both indices, so the count cannot exceed outd.
					reciprocity[curr] /= outd;
				}
				else if (outd == 0) {
					reciprocity[curr] = 1.0f;
				}

				
			}
			pm.update();
		}
		pm.stop();
		
		// writeOutput is called for every node id, including non-key ones left at 0.
		openOutput(outbasename + "_reciprocity.txt");
		for (int i=0; i<numNodes; i++) writeOutput(i,reciprocity[i]);
		closeOutput();
		
		
	}	
	
	
}
