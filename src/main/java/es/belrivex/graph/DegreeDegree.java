/*
 * Computes, for every node, the average in-degree of its out-neighbours and the average out-degree
 * of its in-neighbours, leaving self-loops out throughout. A first scan fills in- and out-degrees.
 * A second scan walks every edge again and adds the far end's degree to running sums, which is
 * only correct once the first scan has finished every in-degree. The sums are then divided in
 * memory, and the two averages go to separate output files.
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
import it.unimi.dsi.webgraph.NodeIterator;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import org.apache.log4j.Logger;

/**
 * A class to compute degree-degree correlations of the graph
 */
public class DegreeDegree extends SimpleGraphMetric {

	/* The arrays of indegree, outdegree, avg_in_of_out and avg_out_of_in */
	public static int[] indegree = null;
	public static int[] outdegree = null;
	/**
	 * These two arrays hold sums during the second scan and become averages only after the
	 * division step.
	 */
	public static float[] avg_in_of_out = null;
	public static float[] avg_out_of_in = null;

	
    /** A logger for this class. */
    public static final Logger LOGGER = Util.getLogger(Assortativity.class);

	
	// Private constructor
	private DegreeDegree(){
	}
	
	public static void main(final String arg[]) throws ClassNotFoundException,
			IllegalArgumentException, SecurityException,
			IllegalAccessException, InvocationTargetException,
			NoSuchMethodException, JSAPException, IOException {

		// Getting command line parameters
		final SimpleJSAP jsap = new SimpleJSAP(Degree.class.getName(),
								"Obtain degree-degree correlations for a set of pages, including the average in-degree of out-neighbors, and the average out-degree of in-neighbors.",
								new Parameter[] {
								new FlaggedOption("key",JSAP.STRING_PARSER, 
										JSAP.NO_DEFAULT, false, 'k',"key", 
										"Store the obtained values only for these keys (node-ids)"),
								new FlaggedOption("outbasename", 
										JSAP.STRING_PARSER,	JSAP.NO_DEFAULT, false, 'o', "outbasename",
										"The base name for the output, defaults to the same as input"),
								new UnflaggedOption("basename",
										JSAP.STRING_PARSER, JSAP.NO_DEFAULT, true, false, 
										"The base name for the graph to read")});

		final JSAPResult jsapResult = jsap.parse(arg);
		if (jsap.messagePrinted()) return;

		// ---------------------- Parameters -----------------------------

		final String basename = jsapResult.getString("basename");
		// Sets up the inherited graph and numNodes used by the allocation and both scans.
		loadOfflineGraph(basename);
		
		final String keynodes = jsapResult.getString("key");
		if (keynodes !=null) readKeyNodes(keynodes);
		
		String outbasename = jsapResult.getString("outbasename");
		if (outbasename == null) outbasename = basename;

		// ----------------------- Allocation ---------------------------
		
		// PASS 1 - Allocate memory
		System.err.print ("Requesting memory (2N int, 2N float) ... ");
		indegree = new int [numNodes];
		outdegree = new int [numNodes];
		avg_in_of_out = new float [numNodes];
		avg_out_of_in = new float [numNodes];
		System.err.println("done.");

		for (int i=0; i<numNodes; i++) {
			indegree[i]=outdegree[i]=0;
			avg_out_of_in[i]=avg_in_of_out[i]=0.0f;
		}

		// ----------------------- Computation ---------------------------

		// PASS 0 - Obtain indegree and outdegree
		NodeIterator iter = graph.nodeIterator();
		final ProgressLogger pl = new ProgressLogger(LOGGER, 10000);
		int curr, outd;
		int d;
		int[] suc;

		System.err.println("Reading graph, pass 1/1");
		pl.start();
		while (iter.hasNext()) { 
			
			curr = iter.nextInt();
			d = iter.outdegree();
			suc = iter.successorArray();
			outd = 0;
			for (int i=0; i<d; i++) {
				if (suc[i] != curr) {
					indegree[suc[i]]++;
					outd++;
				}
			}
			// Like indegree, outdegree leaves self-loops out.
			outdegree[curr] = outd;
			pl.update();
		}
		pl.done();
		
		// PASS 1 - Obtain relations
		iter = graph.nodeIterator();
		System.err.println("Reading graph, pass 2/2");
		pl.start();
		// Edge curr→s adds curr's out-degree to s's sum over in-neighbours, and s's in-degree to
		// curr's sum over out-neighbours. Example: with edges 0→1, 2→1 and 1→0, node 1 collects 1
		// + 1 = 2, and node 0 collects the in-degree 2 of node 1.
		while (iter.hasNext()) { 
			
			curr = iter.nextInt();
			d = iter.outdegree();
			suc = iter.successorArray();
			for (int i=0; i<d; i++) {
				if (suc[i] != curr) {
					avg_out_of_in[suc[i]] += outdegree[curr];
					avg_in_of_out[curr] += indegree[suc[i]];
				}
			}
			pl.update();
		}
		pl.done();
		
		System.err.print ("Calculating average in main memory ... ");
		// Each sum has one term per non-loop edge, so dividing by the matching degree gives the
		// mean, and nodes with a zero degree keep 0.0. Continuing the example, node 1 gets 2/2 =
		// 1.0 and node 0 gets 2/1 = 2.0.
		for (int i=0; i<numNodes; i++) {
			if (outdegree[i]>0) avg_in_of_out[i] = avg_in_of_out[i]/outdegree[i];
			if (indegree[i]>0) avg_out_of_in[i] = avg_out_of_in[i]/indegree[i];
		}
		System.err.println("done.");
		
		
		// Two files are written, each with one average per node id.
		openOutput(outbasename + ".avgin_of_out.txt");
		for (int i = 0; i < numNodes; i++)
			writeOutput(i, avg_in_of_out[i]);
		closeOutput();

		openOutput(outbasename + ".avgout_of_in.txt");
		for (int i = 0; i < numNodes; i++)
			writeOutput(i, avg_out_of_in[i]);
		closeOutput();
		
		
	}

}
