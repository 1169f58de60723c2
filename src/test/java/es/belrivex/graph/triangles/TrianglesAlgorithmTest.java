/*
 * Runs three triangle estimators on two four-node cliques joined by one bridge, calling init and
 * then step until done. Every node of a four-node clique is in C(3,2) = 3 triangles, and the
 * bridge 3-4 adds none, since 3 and 4 share no neighbour. Each estimate is compared with 3 within
 * a tolerance per estimator.
 */
package es.belrivex.graph.triangles;

import static org.junit.Assert.assertEquals;

import es.belrivex.TestFiles;

import it.unimi.dsi.webgraph.ImmutableGraph;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Two cliques of four nodes joined by the edge 3-4: every node takes part in three triangles.
 */
public class TrianglesAlgorithmTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private ImmutableGraph cliques() throws Exception {
		List<int[]> arcs = new ArrayList<int[]>();
		for (int c = 0; c < 8; c += 4)
			for (int i = c; i < c + 4; i++)
				for (int j = c; j < c + 4; j++)
					if (i != j) arcs.add(new int[] { i, j });
		arcs.add(new int[] { 3, 4 });
		// Every edge is stored in both directions, so the graph is symmetric.
		arcs.add(new int[] { 4, 3 });
		// The stored graph is loaded for random access rather than offline.
		return ImmutableGraph.load(TestFiles.graph(tmp.getRoot(), "cliques", 8, arcs.toArray(new int[0][])));
	}

	/** Runs the algorithm as a caller does and returns its estimates. */
	private static double[] run(TrianglesAlgorithm algorithm) throws Exception {
		algorithm.init();
		while (!algorithm.done) algorithm.step();
		return algorithm.triangles;
	}

	private static void assertNear(double[] triangles, double tolerance) {
		for (int i = 0; i < triangles.length; i++) assertEquals("node " + i, 3, triangles[i], tolerance);
	}

	@Test
	public void bitbasedEstimatesFromTheMatchCountsOnDisk() throws Exception {
		BitbasedTrianglesAlgorithm algorithm = new BitbasedTrianglesAlgorithm(cliques(), 1, (short) 1);
		// A hundred passes keep the disk-based estimate within 0.6 of the exact count.
		algorithm.setMaxPasses(100);
		assertNear(run(algorithm), 0.6);
	}

	@Test(expected = IllegalArgumentException.class)
	public void bitbasedRefusesMorePassesThanItsByteCountsHold() throws Exception {
		// Asking for 127 passes is expected to be refused with IllegalArgumentException.
		new BitbasedTrianglesAlgorithm(cliques(), 1, (short) 1).setMaxPasses(127);
	}

	@Test
	public void mainmemEstimatesInMemory() throws Exception {
		assertNear(run(new MainmemBitbasedTrianglesAlgorithm(cliques(), 1, (short) 1)), 0.9);
	}

	@Test
	public void mainmemlongLeavesTheCountToTheCaller() throws Exception {
		MainmemlongBitbasedTrianglesAlgorithm algorithm = new MainmemlongBitbasedTrianglesAlgorithm(cliques(), 1, (short) 1);
		double[] triangles = run(algorithm);
		// After the steps this estimator has left the array at zero.
		assertEquals(0, triangles[0], 0);
		// countTriangles fills the same array that triangles still refers to, so no fresh read is
		// needed before the check.
		algorithm.countTriangles();
		assertNear(triangles, 0.9);
	}
}
