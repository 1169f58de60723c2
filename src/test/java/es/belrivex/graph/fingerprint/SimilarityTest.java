/*
 * Builds exact and fingerprint Jaccard similarities of the balls around the nodes of small graphs.
 * It compares the two through CompareSimilarities and checks exact values worked out from the
 * balls. A last test checks that fingerprints are read at the byte offset of their node in a
 * sparse file far beyond the first 2^26 nodes.
 */
package es.belrivex.graph.fingerprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import es.belrivex.TestFiles;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SimilarityTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Every node has a self-loop, so its ball at distance 1 is itself and its successors:
	 * {0,2,3}, {1,2,3}, {2} and {3}.
	 */
	@Test
	public void fingerprintsEstimateTheExactJaccardSimilarityOfBalls() throws Exception {
		File dir = tmp.getRoot();
		String graph = TestFiles.graph(dir, "g", 4, new int[][] { { 0, 0 }, { 0, 2 }, { 0, 3 }, { 1, 1 }, { 1, 2 }, { 1, 3 }, { 2, 2 }, { 3, 3 } });
		String exact = new File(dir, "exact").getPath(), finger = new File(dir, "finger").getPath();
		JaccardBallExactSimilarityBuilder.main(new String[] { "-d", "1", graph, exact });
		// A fixed seed 7 keeps the fingerprints repeatable, and 2000 passes let every estimate
		// land within the 0.05 tolerance asserted below.
		JaccardBallFingerprintSimilarityBuilder.main(new String[] { "-d", "1", "-p", "2000", "-s", "7", graph, finger });

		Similarity similarity = new JaccardBallExactSimilarity(exact);
		// {0,2,3} and {1,2,3} share 2 of 4 nodes, giving 0.5. Against {2}, ball 0 shares 1 of 3.
		// Balls {2} and {3} share none.
		assertEquals(0.5, similarity.similarity(0, 1), 0);
		assertEquals(1 / 3.0, similarity.similarity(0, 2), 0);
		assertEquals(0, similarity.similarity(2, 3), 0);
		similarity.close();

		// The run is expected to print 40 lines, each holding the exact then the fingerprint
		// value, separated by a tab.
		String out = TestFiles.output(() -> CompareSimilarities.main(new String[] { exact, finger, "4", "40", "1" }));
		String[] lines = out.split("\n");
		assertEquals(40, lines.length);
		for (String line : lines) {
			String[] values = line.split("\t");
			// Commas are turned into points because the values may be printed with a locale's
			// decimal comma.
			double ev = Double.parseDouble(values[0].replace(',', '.')), fv = Double.parseDouble(values[1].replace(',', '.'));
			// The exact value must be one the four balls can give: 0, 1/3, 0.5 or 1.
			assertTrue(line, ev == 0 || ev == 1 || Math.abs(ev - 0.5) < 1E-6 || Math.abs(ev - 1 / 3.0) < 1E-6);
			assertEquals(line, ev, fv, 0.05);
		}
	}

	/** On the path 0->1->2->3 the balls at distance 2 are {0,1,2}, {1,2,3}, {2,3} and {3}. */
	@Test
	public void exactBallsHoldTheNodeAndEveryNodeWithinTheDistance() throws Exception {
		String graph = TestFiles.path(tmp.getRoot(), 4);
		String exact = new File(tmp.getRoot(), "exact").getPath();
		// Without -d the builder is expected to use distance 2. Balls {0,1,2} and {1,2,3} share 2
		// of 4 nodes, and {2,3} and {3} share 1 of 2.
		JaccardBallExactSimilarityBuilder.main(new String[] { graph, exact });
		Similarity similarity = new JaccardBallExactSimilarity(exact);
		assertEquals(0.5, similarity.similarity(0, 1), 0);
		assertEquals(0.5, similarity.similarity(2, 3), 0);
		similarity.close();
	}

	/** A pass of 70 million nodes takes 280 MB, written here as a sparse file. */
	@Test
	public void fingerprintsOfNodesPastTwoToTheTwentySixAreReadAtTheirOffset() throws Exception {
		String finger = new File(tmp.getRoot(), "finger").getPath();
		// One pass of 70,000,000 nodes at 4 bytes each needs 280,000,000 bytes, the length set
		// next.
		TestFiles.write(tmp.getRoot(), "finger.properties", "numNodes = 70000000\npasses = 1\n");
		RandomAccessFile file = new RandomAccessFile(finger + ".fingerprints", "rw");
		file.setLength(280000000L);
		// Node 69999999 starts at byte 279,999,996, and 4L keeps the product in a long.
		file.seek(69999999 * 4L);
		file.writeInt(7);
		file.close();
		Similarity similarity = new JaccardBallFingerprintSimilarity(finger);
		// Node 69999998 lies in the unwritten part of the sparse file, which reads as zeros. Its
		// value 0 differs from the 7 written for node 69999999, so the similarity is 0. Two such
		// zero nodes match, so the next pair gives 1.
		assertEquals(0, similarity.similarity(69999999, 69999998), 0);
		assertEquals(1, similarity.similarity(69999998, 0), 0);
		similarity.close();
	}
}
