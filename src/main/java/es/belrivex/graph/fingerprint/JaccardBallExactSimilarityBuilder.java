package es.belrivex.graph.fingerprint;

import com.martiansoftware.jsap.FlaggedOption;
import com.martiansoftware.jsap.JSAP;
import com.martiansoftware.jsap.JSAPResult;
import com.martiansoftware.jsap.Parameter;
import com.martiansoftware.jsap.SimpleJSAP;
import com.martiansoftware.jsap.UnflaggedOption;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;
import it.unimi.dsi.fastutil.ints.IntSets;
import it.unimi.dsi.logging.ProgressLogger;
import it.unimi.dsi.webgraph.ImmutableGraph;
import it.unimi.dsi.webgraph.LazyIntIterator;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.log4j.Logger;

/**
 * An exact Jaccard-ball similarity builder. Given a
 * graph and a distance, it logically associates with every node a <em>ball</em>
 * (the set of nodes within some distance). The similarity between two nodes is the
 * Jaccard index of their balls.
 */

public class JaccardBallExactSimilarityBuilder implements SimilarityBuilder {
	/**
	 * Both files share the basename; JaccardBallExactSimilarity reopens them by these extensions.
	 */
	public final static String BALL_EXTENSION = ".balls";
	public final static String OFFSET_EXTENSION = ".offsets";

	private ImmutableGraph graph;
	private int distance;
	private int numNodes;

	public JaccardBallExactSimilarityBuilder(final ImmutableGraph graph, final int distance) {
		this.graph = graph;
		this.numNodes = graph.numNodes();
		this.distance = distance;
	}

	/**
	 * Returns the set of nodes within a given distance from a given node on a graph, itself included.
	 * @param from the source node
	 * @param distance the distance
	 * @return the set of nodes at distance at most <em>distance</em>
	 */
	private IntSet dist(int from, int distance) {
		if (distance == 0) return IntSets.singleton(from);
		LazyIntIterator succ = graph.successors(from);
		int s;
		IntSet result = new IntOpenHashSet();
		result.add(from);
		// The successor iterator signals the end with -1.
		while ((s = succ.nextInt()) != -1) {
			result.addAll(dist(s, distance - 1));
		}
		return result;
	}
	

	@Override
	public void build(String basename) throws IOException, ConfigurationException {
	    DataOutputStream bs = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(basename + BALL_EXTENSION)));
	    DataOutputStream os = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(basename + OFFSET_EXTENSION)));

	    int ballarray[] = new int[0];
	    long writtenInts = 0;
	    
	    System.err.println("Computing balls");
	    ProgressLogger pl = new ProgressLogger( Logger.getLogger( "readgraph" ),  10000, "nodes");
	    pl.start();
	    pl.expectedUpdates = numNodes;

	    // Nodes are processed in id order, so the offsets file holds exactly one long per node and
	    // can be indexed by node id.
	    for (int src = 0; src < numNodes; src++) {
	    	IntSet ball = dist(src, distance);
	    	// The array is reused and only grown by toArray when it is too small, so only the
	    	// first bsize entries belong to this ball.
	    	ballarray = ball.toArray(ballarray);
	    	int bsize = ball.size();
	    	os.writeLong(writtenInts);
	    	bs.writeInt(bsize);
	    	for (int i = 0; i < bsize; i++) bs.writeInt(ballarray[i]);
	    	// The extra 1 accounts for the size prefix. Example: balls of sizes 2 and 0 give
	    	// offsets 0 and 3.
	    	writtenInts += bsize + 1;
	    	pl.update();
	    }
	    
	    bs.close();
	    os.close();
	    pl.done();
	}


	/**
	 *  Main method.
	 *
	 * @param args command line arguments.
	 */
	public static void main( final String[] args ) throws Exception {

		SimpleJSAP jsap = new SimpleJSAP( JaccardBallExactSimilarityBuilder.class.getName(), "Builds an exact similarity builder for a given graph.",
				new Parameter[] {
				new FlaggedOption("distance", JSAP.INTEGER_PARSER, "2", false, 'd', "distance", "The distance."),
				new UnflaggedOption("graphbasename", JSAP.STRING_PARSER, true, "The basename of the graph."),
				new UnflaggedOption("simbasename", JSAP.STRING_PARSER, true, "The basename of the resulting similarity."),
				});

		JSAPResult jsapResult = jsap.parse( args );
		if ( jsap.messagePrinted() ) return;

		// A random-access load is required, because dist asks for successors of arbitrary nodes.
		ImmutableGraph graph = ImmutableGraph.load(jsapResult.getString("graphbasename"));
		int distance = jsapResult.getInt("distance");
		SimilarityBuilder builder = new JaccardBallExactSimilarityBuilder(graph, distance);
		builder.build(jsapResult.getString("simbasename"));
	}
}
