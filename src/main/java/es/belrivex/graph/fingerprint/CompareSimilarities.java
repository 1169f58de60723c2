/*
 * Checks fingerprint similarity against exact similarity on sampled node pairs. It opens an exact
 * Jaccard-ball store and a fingerprint store from their basenames and draws numpairs node pairs
 * with a seeded Random. For each pair it prints the exact value and the fingerprint value,
 * separated by a tab. Both stores stay open for the whole loop and are closed at the end.
 */
package es.belrivex.graph.fingerprint;

import com.martiansoftware.jsap.JSAP;
import com.martiansoftware.jsap.JSAPException;
import com.martiansoftware.jsap.JSAPResult;
import com.martiansoftware.jsap.Parameter;
import com.martiansoftware.jsap.SimpleJSAP;
import com.martiansoftware.jsap.UnflaggedOption;

import java.io.IOException;
import java.util.Random;

import org.apache.commons.configuration.ConfigurationException;

/**
 * Computes similarities in two different ways for a number of pairs.
 *
 */
public class CompareSimilarities {
	@SuppressWarnings("boxing")
	public static void main(String[] args) throws JSAPException, ConfigurationException, IOException {

		SimpleJSAP jsap = new SimpleJSAP(CompareSimilarities.class.getName(), "Computes similarities in two different ways for a number of pairs.",
				new Parameter[] {
				new UnflaggedOption("exactsimbasename", JSAP.STRING_PARSER, true, "The basename of the exact similarity."),
				new UnflaggedOption("fingerprintsimbasename", JSAP.STRING_PARSER, true, "The basename of the fingerprint similarity."),
				new UnflaggedOption("numnodes", JSAP.INTEGER_PARSER, true, "The number of nodes."),
				new UnflaggedOption("numpairs", JSAP.INTEGER_PARSER, true, "The number of pairs to be tested."),
				new UnflaggedOption("seed", JSAP.LONG_PARSER, true, "The seed to be used."),
				}
		);

		JSAPResult jsapResult = jsap.parse( args );
		// SimpleJSAP has already printed help or a parse error, so the program stops before
		// opening any files.
		if ( jsap.messagePrinted() ) return;

		final Similarity exact = new JaccardBallExactSimilarity(jsapResult.getString("exactsimbasename"));
		final Similarity finger = new JaccardBallFingerprintSimilarity(jsapResult.getString("fingerprintsimbasename"));
		// A fixed seed makes the sampled pairs repeatable, so runs against different fingerprint
		// stores compare the same pairs.
		Random random = new Random(jsapResult.getLong("seed"));
		int numPairs = jsapResult.getInt("numpairs");
		int numNodes = jsapResult.getInt("numnodes");
		for (int i = 0; i < numPairs; i++) {
			// Nodes are drawn uniformly from 0..numnodes-1, and x may equal y. numnodes must be
			// positive and must not exceed the node count of either store.
			int x = random.nextInt(numNodes);
			int y = random.nextInt(numNodes);
			double ev = exact.similarity(x, y);
			double fv = finger.similarity(x, y);
			// %f follows the default locale, so the decimal separator can differ between machines.
			System.out.printf("%f\t%f\n", ev, fv);
		}
		exact.close(); finger.close();
	}

}
