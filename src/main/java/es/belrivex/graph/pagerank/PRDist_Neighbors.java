package es.belrivex.graph.pagerank;

import com.martiansoftware.jsap.FlaggedOption;
import com.martiansoftware.jsap.JSAP;
import com.martiansoftware.jsap.JSAPException;
import com.martiansoftware.jsap.JSAPResult;
import com.martiansoftware.jsap.Parameter;
import com.martiansoftware.jsap.SimpleJSAP;
import com.martiansoftware.jsap.UnflaggedOption;

import es.belrivex.graph.SimpleGraphMetric;

import it.unimi.dsi.Util;
import it.unimi.dsi.logging.ProgressLogger;
import it.unimi.dsi.webgraph.NodeIterator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import org.apache.log4j.Logger;

/**
 * PRDist_Neighbors takes as input a file with PageRank values of a graph.
 * The graph must be the transposed version of the input graph:
 * 
 * Example:
 *   - the original graph contains a link from page A to page B
 *     [the link is in A so we say 'A' is *in*-linking to 'B']
 *
 *     the NODE ID=30 should be 'A'
 *     the NODE ID=16549 should be 'B'
 *
 *     thus, in the transposed graph the successors of 16549 will be 30, etc. 
 * 
 * For this we have set the input to be requested as TRANSPOSED GRAPH.
 * This is because calculating distances of the in-linking nodes is much faster by this way.
 *
 * For each node, the variance of the logarithm of the PageRank values of all the nodes pointing to it is calculated
 * (self-referencing links are ignored).
 */

public class PRDist_Neighbors extends SimpleGraphMetric{
	public static final Logger LOGGER = Util.getLogger(PRDist_Neighbors.class);

	private PRDist_Neighbors() { }
	/**
	 * Both arrays are indexed by node id; score holds the natural log of each node's PageRank and
	 * sigma the per-node result.
	 */
	static double[] score = null;
	static double[] sigma = null;
	
	/**
	 * Expects the transposed graph, so a node's successors are the nodes that link to it in the
	 * original graph.
	 */
	public static void main(String[] arg) throws ClassNotFoundException, IllegalArgumentException, SecurityException, IllegalAccessException, InvocationTargetException, NoSuchMethodException, FileNotFoundException, IOException, JSAPException {
		SimpleJSAP jsap = new SimpleJSAP(SimpleGraphMetric.class.getName(),
				"Obtain the standard deviation of the PageRank values of the in-links of nodes.",
				new Parameter[] {
						new FlaggedOption("pagerank", JSAP.STRING_PARSER, JSAP.NO_DEFAULT, true, 'p', "pagerank", "File containing the PageRank values of the nodes in the graph"),
						new FlaggedOption("key", JSAP.STRING_PARSER, JSAP.NO_DEFAULT, false, 'k', "key", "Store the obtained values only for these keys (node-ids)"),
						new FlaggedOption("outbasename", JSAP.STRING_PARSER, JSAP.NO_DEFAULT, false, 'o', "outbasename", "The base name for the output, defaults to the same as input"),
						new UnflaggedOption("basename", JSAP.STRING_PARSER, JSAP.NO_DEFAULT, true, false, "The base name for the graph to read.")
				});

		JSAPResult jsapResult = jsap.parse(arg);
		if (jsap.messagePrinted()) return;
		
		String basename = jsapResult.getString("basename");
		System.err.println("NOTE: remember that "+basename+ " should be the TRANSPOSED GRAPH");
		loadOfflineGraph(basename);
		
		// Load keynodes if present
		String keynodes = jsapResult.getString("key");
		if(keynodes!=null)
			readKeyNodes(keynodes);
				
		// By default the outbasename is the same as the basename
		String outbasename = jsapResult.getString("outbasename");
		if(outbasename==null)
			outbasename = basename;
			
		// Read PageRank score for each node
		String pagerankfile = jsapResult.getString("pagerank");
				
		// Initialize vectors
		NodeIterator nodeIterator = graph.nodeIterator();
		int numNodes = graph.numNodes();
		score = new double[numNodes];
		sigma = new double[numNodes];
		for(int i = 0; i < numNodes; i++)
			score[i] = sigma[i] = 0.0D;
		
		// Load PageRank file
		BufferedReader reader = new BufferedReader(new FileReader(new File(pagerankfile))); 
		String line = null;
		int docid = 0;
		ProgressLogger pl =  new ProgressLogger(LOGGER,10000);
		pl.start("Reading scores [and taking log]");
		while ((line = reader.readLine()) != null) {
			// Line k of the file is taken as the PageRank of node k. A zero value gives negative
			// infinity, and more lines than nodes overflow the array. Nodes past the last line
			// keep a log score of 0.
			score[docid] = Math.log(Double.parseDouble(line));
			docid++;
			pl.update();
		}	
		pl.stop("done");
		reader.close(); // Close PageRank File
		
		// Now calculate distances
		pl.start("Scanning graph (asuming it is transposed)");
		int curr;
		int suc[];
		int d;
		double sum = 0.0D;
		double cnt = 0.0D;
		double avg = 0.0D;
		
		while(nodeIterator.hasNext()) { // Loop on the nodes
			curr = nodeIterator.nextInt();
			d = nodeIterator.outdegree();
			sum = 0.0D;
			cnt = 0.0D;
			avg = 0.0D;
			// In the transposed graph the outdegree is the number of original in-links. Nodes with
			// none keep sigma 0.
			if(d > 0) { // If it has OUT-links (to other docs) calculate because they are referenced by d nodes (these links have been transposed)
				suc = nodeIterator.successorArray();
				// Calculate MEAN
				for (int j = 0; j < d; j++) {
			        	// A self-loop is not counted as an in-link, so it affects neither the mean
			        	// nor the variance.
			        	if(suc[j] != curr) {
			        		sum += score[suc[j]]; // Calculate MEAN
						cnt++;
			        	}
				}
				// With fewer than two in-links other than the node itself, the n-1 denominator
				// would be zero, so sigma stays 0.
				if(cnt > 1.0D) { // If there are at least two actual links, calculate the variance
					avg = sum/cnt;
					// Calculate VAR with previous AVG
					// That is, (1/(k-1)).\sum_{i=0}^{k}{(x_i - AVG)^2}
					sum = 0.0D;
					for (int j = 0; j < d; j++) {
						if(suc[j] != curr) {
							sum += (score[suc[j]] - avg)*(score[suc[j]] - avg); 
			        			}
					}
					// This is the sample variance of the log scores, not its square root. Example:
					// in-neighbour logs 1 and 3 give a mean of 2, squared deviations 1+1=2, and
					// 2/(2-1)=2.
					sigma[curr] = (sum/(cnt-1));
				}
			}
			pl.update();
		}
		pl.stop("done");

	
		// The output goes to one file per run, named after the output base name.
		openOutput(outbasename+"_pr_sigma.txt");	

		// One value is written for every node in id order, including the zeros left by the guards
		// above.
		for(int i = 0; i < numNodes; i++)
			writeOutput(i, sigma[i]);

		closeOutput();
		}
}
