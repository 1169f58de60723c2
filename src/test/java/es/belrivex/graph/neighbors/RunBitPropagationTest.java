/*
 * Runs RunBitPropagation on a 1000-node directed path and reads back the per-node estimates from a
 * CSV file whose name is built from the options. The estimates are compared with exact supporter
 * counts from supporters(). Most checks are statistical: the share of nodes whose estimate is
 * within a factor of two must pass a bound. Others check that offline and online runs give equal
 * output, that the epsilon-only estimates take the expected values, and the key-node output, the
 * site map and the stop criterion in the log.
 */
package es.belrivex.graph.neighbors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import es.belrivex.TestFiles;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * On the path 0 -> 1 -> ... -> N-1, node k has min(k, d) + 1 supporters within distance d, and
 * reaches min(N-1-k, d) + 1 nodes.
 */
public class RunBitPropagationTest {
	private static final int N = 1000;
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private String path;

	@Before
	public void setUp() throws Exception {
		path = TestFiles.path(tmp.getRoot(), N);
	}

	private List<String> run(String description, String... options) throws Exception {
		String[] args = Arrays.copyOf(options, options.length + 1);
		// The graph basename always comes last, after the options.
		args[options.length] = path;
		RunBitPropagation.main(args);
		// The description must match the options, as in WIDTH_32_DIST_10_SEED_3 for -w 32 -d 10 -s
		// 3. Otherwise the file read is not the one just written.
		return TestFiles.lines(path + "_estimated_supporters_" + description + ".csv");
	}

	private static double[] values(List<String> lines) {
		double[] values = new double[lines.size()];
		for (int i = 0; i < values.length; i++) values[i] = Double.parseDouble(lines.get(i));
		return values;
	}

	private static int[] supporters(int distance, boolean reverse) {
		int[] count = new int[N];
		// With distance 3, node 0 has 1 supporter, node 2 has 3 and node 500 has 4. Reversed, node
		// 999 reaches only itself.
		for (int k = 0; k < N; k++) count[k] = Math.min(reverse ? N - 1 - k : k, distance) + 1;
		return count;
	}

	/** The share of nodes whose estimate is within a factor of two of the exact count. */
	private static double withinTwice(int[] exact, double[] estimate) {
		return withinTwice(exact, estimate, 0);
	}

	/** The same share, among the nodes with at least minimum supporters. */
	private static double withinTwice(int[] exact, double[] estimate, int minimum) {
		int good = 0, total = 0;
		for (int k = 0; k < N; k++) {
			// If no node has minimum supporters, total stays 0 and 0/0 gives NaN, which fails any
			// > comparison.
			if (exact[k] < minimum) continue;
			total++;
			// The bounds are inclusive, so an exact count of 4 accepts estimates from 2 to 8.
			if (estimate[k] >= exact[k] / 2.0 && estimate[k] <= exact[k] * 2.0) good++;
		}
		return (double) good / total;
	}

	@Test
	public void defaultRunEstimatesTheSupportersOfEveryNode() throws Exception {
		double[] estimate = values(run("WIDTH_64_DIST_2000", "-d", "2000"));
		int[] exact = supporters(2000, false);
		assertTrue(withinTwice(exact, estimate) > 0.8);
		// Distance 2000 exceeds the path, so the last node is supported by all 1000 nodes, and its
		// estimate may be off by 300.
		assertEquals(N, estimate[N - 1], N * 0.3);
	}

	@Test
	public void offlineGivesTheSameResults() throws Exception {
		List<String> online = run("WIDTH_32_DIST_10_SEED_3", "-w", "32", "-d", "10", "-s", "3");
		// The same seed 3 must give identical lines with -o, since every pass is a sequential scan
		// either way.
		assertEquals(online, run("WIDTH_32_DIST_10_SEED_3", "-o", "-w", "32", "-d", "10", "-s", "3"));
	}

	@Test
	public void adaptiveEstimatesWithinAFactorOfTwo() throws Exception {
		assertTrue(withinTwice(supporters(3, false), values(run("WIDTH_64_DIST_3_ADAPTIVEX", "-a", "-d", "3"))) > 0.9);
	}

	@Test
	public void reverseCountsTheNodesReached() throws Exception {
		// With -r each node counts the nodes it reaches, so the exact counts use N - 1 - k.
		assertTrue(withinTwice(supporters(3, true), values(run("WIDTH_64_DIST_3_ADAPTIVEX_REVERSE", "-a", "-d", "3", "-r"))) > 0.9);
	}

	@Test
	public void shrinkingEpsilonEstimatesWithinAFactorOfTwo() throws Exception {
		// A multiplier of 0.5 makes epsilon shrink from run to run instead of growing.
		assertTrue(withinTwice(supporters(3, false), values(run("WIDTH_64_DIST_3_ADAPTIVEX_MULT_0.5", "-a", "-m", "0.5", "-d", "3"))) > 0.9);
	}

	@Test
	public void epsilonEstimateDependsOnlyOnTheEpsilonOfTheCrossing() throws Exception {
		for (double estimate : values(run("WIDTH_64_DIST_3_ADAPTIVEX_EPSILONESTIMATE", "-a", "-t", "-d", "3"))) {
			boolean found = false;
			// epsilon runs through 2^i / N; the estimate is 2 / ((2 + 1) epsilon)
			for (double epsilon = 1.0 / N; epsilon <= 0.5; epsilon *= 2) found |= estimate == Math.round(2 / (3 * epsilon));
			assertTrue("" + estimate, found);
		}
	}

	@Test
	public void anfEstimatesNodesWithTenOrMoreSupporters() throws Exception {
		// Sixteen runs at distance 20 are checked only on nodes with at least 10 supporters, that
		// is node 9 onwards.
		assertTrue(withinTwice(supporters(20, false), values(run("WIDTH_64_DIST_20_ANF_16", "--anf", "16", "-d", "20")), 10) > 0.8);
	}

	@Test
	public void siteFileCountsDistinctSites() throws Exception {
		// Sites of ten consecutive documents: within distance 25 a node is supported by at most
		// four sites, though by up to 26 documents.
		StringBuilder sites = new StringBuilder("# docid siteid\n");
		// Document k belongs to site k / 10, so documents 0 to 9 share site 0.
		for (int k = 0; k < N; k++) sites.append(k).append(' ').append(k / 10).append('\n');
		File file = TestFiles.write(tmp.getRoot(), "sites", sites.toString());
		int[] exact = new int[N];
		// A node at distance 25 sees sites from max(0, k - 25) / 10 up to k / 10. For k = 100 that
		// gives 10 - 7 + 1 = 4 sites, and for k = 5 just 1. Without -d the expected file name
		// carries DIST_25.
		for (int k = 0; k < N; k++) exact[k] = k / 10 - Math.max(0, k - 25) / 10 + 1;
		assertTrue(withinTwice(exact, values(run("WIDTH_64_DIST_25_ADAPTIVEX_SITES", "-a", "-i", file.getPath()))) > 0.9);
	}

	@Test
	public void keyNodesAreWrittenWithTheirIds() throws Exception {
		File keys = TestFiles.write(tmp.getRoot(), "keys", "0\n500\n");
		List<String> lines = run("WIDTH_64_DIST_3_ADAPTIVEX", "-a", "-d", "3", "-k", keys.getPath());
		assertEquals(2, lines.size());
		// Node 0 is supported only by itself, so its estimate is exactly 1. Each line is the id, a
		// space and an integer estimate.
		assertEquals("0 1", lines.get(0));
		int estimate = Integer.parseInt(lines.get(1).substring("500 ".length()));
		// Node 500 has 4 exact supporters, so a factor of two allows 2 to 8.
		assertTrue(lines.get(1), lines.get(1).startsWith("500 ") && estimate >= 2 && estimate <= 8);
	}

	@Test
	public void stopCriteriaGoesIntoTheLogFileName() throws Exception {
		run("WIDTH_64_DIST_3_ADAPTIVEX_STOPCRITERIA_0.5", "-a", "-c", "0.5", "-d", "3");
		List<String> log = TestFiles.lines(path + "_logfile_WIDTH_64_DIST_3_ADAPTIVEX_STOPCRITERIA_0.5.log");
		// Each line: run, epsilon, nodes estimated so far, nodes; the last run reached half the nodes.
		String[] last = log.get(log.size() - 1).split(" ");
		// With -c 0.5 the runs stop at the first one that estimates at least half the nodes, so
		// only the last log line reaches N / 2.
		assertTrue(Integer.parseInt(last[2]) >= N / 2);
		String[] before = log.get(log.size() - 2).split(" ");
		assertTrue(Integer.parseInt(before[2]) < N / 2);
	}
}
