package es.belrivex.graph.fingerprint;

import com.martiansoftware.jsap.FlaggedOption;
import com.martiansoftware.jsap.JSAP;
import com.martiansoftware.jsap.JSAPResult;
import com.martiansoftware.jsap.Parameter;
import com.martiansoftware.jsap.SimpleJSAP;
import com.martiansoftware.jsap.UnflaggedOption;

import it.unimi.dsi.logging.ProgressLogger;
import it.unimi.dsi.webgraph.ImmutableGraph;
import it.unimi.dsi.webgraph.LazyIntIterator;
import it.unimi.dsi.webgraph.NodeIterator;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.log4j.Logger;

/**
 * A Jaccard-ball similarity builder based on the fingerprinting technique. Given a
 * graph and a distance, it logically associates with every node a <em>ball</em>
 * (the set of nodes at some distance). The similarity between two nodes is the
 * Jaccard index of their balls, but it is computed by means of the fingerprinting
 * technique: equality of the minima of a random permutation of the node set on
 * the balls of the two nodes gives an unbiased estimator of the similarity.
 */
public class JaccardBallFingerprintSimilarityBuilder implements SimilarityBuilder {
	public final static String FINGERPRINT_EXTENSION = ".fingerprints";
	public final static String PROPERTIES_EXTENSION = ".properties";

	private ImmutableGraph graph;
	private long seed;
	private int passes;
    private int distance;

	public JaccardBallFingerprintSimilarityBuilder(final ImmutableGraph graph, final int passes, int distance, final long seed) {
		this.graph = graph;
		this.passes = passes;
	    this.distance = distance;
		this.seed = seed;
	}

	@Override
	public void build(String basename) throws IOException, ConfigurationException {
		// A single generator runs across all passes, so the passes get different values while the
		// whole file stays reproducible for a given seed.
		Random random = new Random(seed);
		int minima[]; // An array to keep track of minima
	    int numNodes = graph.numNodes();
		minima = new int[numNodes];
		
	    DataOutputStream dataStream = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(basename + FINGERPRINT_EXTENSION)));

		for (int currentPass = 0; currentPass < passes; currentPass++) {
			// Init 
			System.err.println();
			System.err.println("Doing pass " + (currentPass + 1) + "/" + passes);
			// Each node gets a random value; after propagation, each node keeps the minimum of
			// these values over its ball.
			for (int i = 0; i < numNodes; i++) minima[i] = random.nextInt();

			LazyIntIterator destL;
			int d;

			System.err.println("Reading the graph to store the minimum within a ball of radius " + distance);
			ProgressLogger pl = new ProgressLogger( Logger.getLogger( "readgraph" ),  10000, "nodes");
			// One update is logged per node per round.
			pl.expectedUpdates = distance * numNodes;
			pl.start();

			// After t rounds, each node's value is the minimum over at least every node within t
			// steps, including itself. Updates happen in place, so a successor already lowered
			// earlier in the same round can carry a minimum further.
			for (int t = 0; t < distance; t++) {
				NodeIterator nodes = graph.nodeIterator();
				while (nodes.hasNext()) {
					int src = nodes.nextInt();
					destL = nodes.successors();
					d = nodes.outdegree();
					for (int i = 0; i < d; i++) {
						int dest = destL.nextInt();
						if (minima[src] > minima[dest]) minima[src] = minima[dest];
					}
					pl.update();
				}
			}
			
			pl.done();

			System.err.println("Storing fingerprints");
			
			// Written only after all rounds of this pass finish, in node order, which yields the
			// pass-major layout read by JaccardBallFingerprintSimilarity.
			for (int src = 0; src < numNodes; src++) dataStream.writeInt(minima[src]);
		}

		dataStream.close();
		
		// The reader needs numNodes and passes to compute offsets. The seed is stored so the file
		// can be regenerated.
		PropertiesConfiguration pc = new PropertiesConfiguration();
		pc.setProperty("numNodes", numNodes);
		pc.setProperty("seed", seed);
		pc.setProperty("passes", passes);
		pc.save(basename + PROPERTIES_EXTENSION);
	}

	/**
	 *  Main method.
	 *
	 * @param args command line arguments.
	 */
	public static void main( final String[] args ) throws Exception {

		SimpleJSAP jsap = new SimpleJSAP( JaccardBallExactSimilarityBuilder.class.getName(), "Builds an exact similarity builder for a given graph.",
				new Parameter[] {
				new FlaggedOption("seed", JSAP.LONG_PARSER, "0", false, 's', "seed", "The seed to be used."),
				new FlaggedOption("passes", JSAP.INTEGER_PARSER, "50", false, 'p', "passes", "The number of passes."),
				new FlaggedOption("distance", JSAP.INTEGER_PARSER, "2", false, 'd', "distance", "The distance."),
				new UnflaggedOption("graphbasename", JSAP.STRING_PARSER, true, "The basename of the graph."),
				new UnflaggedOption("simbasename", JSAP.STRING_PARSER, true, "The basename of the resulting similarity."),
				});

		JSAPResult jsapResult = jsap.parse( args );
		if ( jsap.messagePrinted() ) return;

		// Sequential loading is enough here, because only nodeIterator scans are used.
		ImmutableGraph graph = ImmutableGraph.loadSequential(jsapResult.getString("graphbasename"));
		int distance = jsapResult.getInt("distance");
		int passes = jsapResult.getInt("passes");
		long seed = jsapResult.getLong("seed");
		SimilarityBuilder builder = new JaccardBallFingerprintSimilarityBuilder(graph, passes, distance, seed);
		builder.build(jsapResult.getString("simbasename"));
	}
}
