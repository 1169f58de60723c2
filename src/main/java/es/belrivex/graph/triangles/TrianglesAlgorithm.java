package es.belrivex.graph.triangles;

import it.unimi.dsi.webgraph.ImmutableGraph;

import java.io.IOException;
import java.util.Random;

/**
 * Base of the per-node triangle estimators. A caller runs init(), then step() until done is set,
 * and reads one estimate per node from triangles.
 */
public abstract class TrianglesAlgorithm {

	public final ImmutableGraph graph;
	/**
	 * Set in this constructor, before the subclasses' field initialisers run.
	 */
	public final int numNodes;
	/**
	 * All randomness is drawn from this generator, seeded by the constructor.
	 */
	public final Random random;
	public final short maxDistance;
	public final double[] triangles;
	public boolean done = false;

	public TrianglesAlgorithm(ImmutableGraph graph, int seed, short maxDistance) {
		this.graph = graph;
		this.numNodes = graph.numNodes();
		this.random = new Random(seed);
		this.maxDistance = maxDistance;
		this.triangles = new double[numNodes];
	}

	public abstract void init();

	public abstract void step() throws IOException;

	public abstract void countTriangles() throws IOException;
}
