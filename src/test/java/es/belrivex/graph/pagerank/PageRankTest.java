/*
 * Checks the neighbour PageRank spread and the truncated PageRank tools on small stored graphs.
 * Each output file holds one number a line, parsed and compared within 1E-12, and the tests also
 * check which companion files exist under names built from the options.
 */
package es.belrivex.graph.pagerank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import es.belrivex.TestFiles;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PageRankTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static void assertValues(double[] expected, List<String> lines) {
		assertEquals(expected.length, lines.size());
		for (int i = 0; i < expected.length; i++) assertEquals(expected[i], Double.parseDouble(lines.get(i)), 1E-12);
	}

	@Test
	public void prDistWritesTheVarianceOfTheLogPageRankOfTheInLinks() throws Exception {
		File dir = tmp.getRoot();
		String basename = TestFiles.graph(dir, "g", 5, new int[][] { { 0, 1 }, { 0, 2 }, { 1, 0 }, { 1, 2 }, { 2, 2 }, { 3, 2 } });
		// The scores are e^1, e^3, e^0, e^5 and 1, so their logs are 1, 3, 0, 5 and 0.
		File pagerank = TestFiles.write(dir, "pr", Math.exp(1) + "\n" + Math.exp(3) + "\n" + Math.exp(0) + "\n" + Math.exp(5) + "\n1\n");
		// The transposed graph is given, so each node's successors are its in-links. For node 2
		// the logs 1, 3 and 5 have mean 3 and squared deviations summing to 8, which over n - 1 =
		// 2 gives 4. Nodes 0 and 1 each have one in-link, and so a spread of 0.
		PRDist_Neighbors.main(new String[] { "-p", pagerank.getPath(), basename + "-t" });
		// Node 2 is linked from 0, 1 and 3 (its self-loop aside): logs 1, 3 and 5.
		assertValues(new double[] { 0, 0, 4, 0, 0 }, TestFiles.lines(basename + "-t_pr_sigma.txt"));
	}

	@Test
	public void truncatedPageRankWritesScoresSortedIdsAndRanks() throws Exception {
		String basename = TestFiles.graph(tmp.getRoot(), "g", 3, new int[][] { { 0, 1 }, { 0, 2 }, { 1, 2 } });
		TruncatedPageRank.main(new String[] { "-t", "0", "-i", "1", "-a", "0.5", "-b", basename + "-out", basename });
		// Each node starts at 0.5/3; one step moves half of that along the arcs, with the dangling
		// node 2 spreading its share over all.
		String prefix = basename + "-out_truncated_pagerank_0.5_1_0";
		// Each node keeps 1/6, and half of it (1/12) moves along the arcs. Node 0 sends 1/24 to
		// each of 1 and 2, node 1 sends 1/12 to 2, and dangling node 2 gives 1/36 to each node.
		// That yields 12+2, 12+3+2 and 12+3+6+2 over 72.
		assertValues(new double[] { 14 / 72.0, 17 / 72.0, 23 / 72.0 }, TestFiles.lines(prefix + ".double"));
		assertEquals(Arrays.asList("2", "1", "0"), TestFiles.lines(prefix + ".docid_sorted"));
		// The scores fall from node 2 to node 0, so both the ids in score order and each node's
		// rank read 2, 1, 0.
		assertEquals(Arrays.asList("2", "1", "0"), TestFiles.lines(prefix + ".rank"));
	}

	@Test
	public void truncatedPageRankSkipsTheTruncatedLevelsAndOmitsTheFilesAskedFor() throws Exception {
		String basename = TestFiles.graph(tmp.getRoot(), "g", 3, new int[][] { { 0, 1 }, { 1, 2 } });
		// -d 0 drops the dangling-node spreading, which the file name records as
		// no-dangling-nodes. The next assertions show that -r and -s leave out the rank and
		// sorted-id files. Without -b the files sit next to basename.
		TruncatedPageRank.main(new String[] { "-t", "1", "-i", "2", "-a", "0.5", "-d", "0", "-r", "-s", basename });
		// The start mass is 0.5/0.5^2/3 = 2/3 a node; without dangling nodes only the two-step walk
		// 0->1->2 counts, damped twice: 2/3 * 0.5 * 0.5.
		String prefix = basename + "_truncated_pagerank_0.5_2_1_no-dangling-nodes";
		assertValues(new double[] { 0, 0, 1 / 6.0 }, TestFiles.lines(prefix + ".double"));
		assertFalse(new File(prefix + ".docid_sorted").exists());
		assertFalse(new File(prefix + ".rank").exists());
		assertTrue(new File(prefix + ".double").exists());
	}
}
