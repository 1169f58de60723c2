/*
 * Checks the command-line graph metrics (ASCII dump, degrees, neighbour degrees, assortativity and
 * reciprocity) against values worked out by hand on one small graph. setUp stores the graph, with
 * its transpose, in a fresh temporary folder before each test. It also clears the static key-node
 * set, so no test sees the key nodes of another.
 */
package es.belrivex.graph;

import static org.junit.Assert.assertEquals;

import es.belrivex.TestFiles;

import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * On the graph 0->1, 0->2, 1->0, 1->2, 2->2 (a self-loop), 3->2, with node 4 isolated.
 */
public class GraphMetricsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private String basename;
	private File dir;

	@Before
	public void setUp() throws Exception {
		// SimpleGraphMetric keeps the key nodes of the last run in a static field.
		SimpleGraphMetric.isKeyNode = null;
		dir = tmp.getRoot();
		// TestFiles.graph also stores the transpose under basename + "-t", which Assortativity and
		// EdgeReciprocity take as their second argument.
		basename = TestFiles.graph(dir, "g", 5, new int[][] { { 0, 1 }, { 0, 2 }, { 1, 0 }, { 1, 2 }, { 2, 2 }, { 3, 2 } });
	}

	@Test
	public void bv2AsciiPrintsTheNodeCountThenTheSuccessorsOfEachNodeWithoutSelfLoops() throws Exception {
		String out = TestFiles.output(() -> BV2Ascii.main(new String[] { basename }));
		// Node 2 prints an empty line because its only successor is itself, and node 4 because it
		// has none. The limit -1 keeps trailing empty strings, and subList(0, 6) ignores whatever
		// follows the six lines.
		assertEquals(Arrays.asList("5", "1 2", "0 2", "", "2", ""), Arrays.asList(out.split("\n", -1)).subList(0, 6));
	}

	@Test
	public void degreeWritesInAndOutDegreeWithoutSelfLoops() throws Exception {
		Degree.main(new String[] { "-o", basename + "-out", basename });
		// Each line is in-degree then out-degree, so node 2 shows 3 (from 0, 1 and 3) and 0.
		assertEquals(Arrays.asList("1 2", "1 2", "3 0", "0 1", "0 0"), TestFiles.lines(basename + "-out.indegree_outdegree.txt"));
	}

	@Test
	public void degreeWithKeyNodesWritesOnlyThemWithTheirIds() throws Exception {
		TestFiles.write(dir, "keys", "2\n4\n");
		Degree.main(new String[] { "-k", new File(dir, "keys").getPath(), basename });
		// Only the listed nodes are written, each prefixed by its id. Without -o the file sits
		// next to basename.
		assertEquals(Arrays.asList("2 3 0", "4 0 0"), TestFiles.lines(basename + ".indegree_outdegree.txt"));
	}

	@Test
	public void degreeDegreeWritesTheAverageDegreesOfNeighbours() throws Exception {
		DegreeDegree.main(new String[] { basename });
		// Node 0's out-neighbours 1 and 2 have in-degrees 1 and 3, giving 2.0. Node 2 has no
		// out-neighbour but itself, giving 0.0.
		assertEquals(Arrays.asList("2.0", "2.0", "0.0", "3.0", "0.0"), TestFiles.lines(basename + ".avgin_of_out.txt"));
		// Node 2's in-neighbours 0, 1 and 3 have out-degrees 2, 2 and 1, so the mean is 5/3,
		// printed from a float.
		assertEquals(Arrays.asList("2.0", "2.0", "1.6666666269302368", "0.0", "0.0"), TestFiles.lines(basename + ".avgout_of_in.txt"));
	}

	@Test
	public void degreeDegreeLeavesSelfLoopsOutOfTheDegreesOfNodesWithOtherSuccessors() throws Exception {
		// 0->0, 0->1, 2->1: node 0 has one out-neighbour, of in-degree 2.
		String loops = TestFiles.graph(dir, "loops", 3, new int[][] { { 0, 0 }, { 0, 1 }, { 2, 1 } });
		DegreeDegree.main(new String[] { loops });
		assertEquals(Arrays.asList("2.0", "0.0", "2.0"), TestFiles.lines(loops + ".avgin_of_out.txt"));
		// Node 1's in-neighbours 0 and 2 each have out-degree 1 once the loop 0->0 is left out.
		// Node 0's only in-neighbour is itself, so it gets 0.0.
		assertEquals(Arrays.asList("0.0", "1.0", "0.0"), TestFiles.lines(loops + ".avgout_of_in.txt"));
	}

	@Test
	public void assortativityDividesTheDegreeByTheMeanDegreeOfTheDistinctNeighbours() throws Exception {
		TestFiles.write(dir, "keys", "0\n2\n3\n4\n");
		Assortativity.main(new String[] { "-k", new File(dir, "keys").getPath(), basename, basename + "-t" });
		// The expected values fit degrees counted with the self-loop: node 2 has 5, nodes 0 and 1
		// have 3, node 3 has 1. Node 0 gets 3 / mean(3, 5) = 0.75. Node 2, among its own
		// neighbours, gets 5 / mean(3, 3, 5, 1) = 5/3. Node 3 gets 1/5, and isolated node 4 gets
		// 1.0.
		assertEquals(Arrays.asList("0 0.75", "2 1.6666666269302368", "3 0.20000000298023224", "4 1.0"), TestFiles.lines(basename + "_assortativity.txt"));
	}

	@Test
	public void edgeReciprocityIsTheShareOfOutLinksThatLinkBack() throws Exception {
		TestFiles.write(dir, "keys", "0\n1\n2\n3\n4\n");
		// Node 0 links to 1 and 2, and only 1 links back, giving 0.5. Node 1 is the same with 0
		// linking back. Nodes 2 and 4 are both expected at 1.0.
		EdgeReciprocity.main(new String[] { "-k", new File(dir, "keys").getPath(), "-o", basename + "-out", basename, basename + "-t" });
		// Node 3 links out but nothing links to it, so none of its out-links is returned.
		assertEquals(Arrays.asList("0 0.5", "1 0.5", "2 1.0", "3 0.0", "4 1.0"), TestFiles.lines(basename + "-out_reciprocity.txt"));
	}
}
