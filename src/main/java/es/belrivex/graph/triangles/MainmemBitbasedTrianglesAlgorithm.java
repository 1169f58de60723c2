/*
 * Runs the same min-hash passes as its parent but keeps no per-arc file. Instead, each match on an
 * arc adds the sum of both end degrees to a per-node double accumulator in memory. Degrees are
 * read once at construction, and the accumulator grows across all passes of the instance. After
 * the last pass, countTriangles scales each sum by one over three times the pass count.
 */
package es.belrivex.graph.triangles;

import it.unimi.dsi.logging.ProgressLogger;
import it.unimi.dsi.webgraph.ImmutableGraph;
import it.unimi.dsi.webgraph.LazyIntIterator;
import it.unimi.dsi.webgraph.NodeIterator;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.slf4j.LoggerFactory;

public class MainmemBitbasedTrianglesAlgorithm extends BitbasedTrianglesAlgorithm {

	/**
	 * Allocated after the superclass constructor returns, so its length is whatever numNodes holds
	 * by then; it is zeroed only at construction, so it keeps summing across passes.
	 */
	double[] minima_accumulator = new double[numNodes];

	public MainmemBitbasedTrianglesAlgorithm(ImmutableGraph graph, int seed, short maxDistance) {
		super(graph, seed, maxDistance);
		
		Arrays.fill(minima_accumulator, 0);
		// Degrees are needed from the first pass on, unlike the parent, which reads them only at
		// the end.
		readDegree();
	}

	@Override
	public void step() throws IOException {
		System.err.println();
		System.err.println("Doing pass " + currentPass +"/"+ maxPasses);

		initHashFunction(currentPass);

		Arrays.fill(minima, Integer.MAX_VALUE);

		System.err.println("Reading the graph to store the minimum of my neighbors");
		NodeIterator nodes = graph.nodeIterator();

		ProgressLogger pl = new ProgressLogger(
				LoggerFactory.getLogger("readgraph"), 10000,
				TimeUnit.MILLISECONDS, "nodes");
		pl.expectedUpdates = numNodes;
		pl.start();

		int src, dest;
		while (nodes.hasNext()) {
			src = nodes.nextInt();
			LazyIntIterator destL = nodes.successors();
			int aux_outdegree = nodes.outdegree();
			for (int i=0;i<aux_outdegree;i++) {
				dest = destL.nextInt();
				if (dest != src && (minima[src] > getHash(dest) ) ) {
					minima[src] = getHash(dest); 
				}
			}

			if (numNodes > 10000)
				pl.update();
		}	
		pl.done();

		System.err.println("Storing/Updating the number of matches in the minima in main memory");

		nodes = graph.nodeIterator();
		
		pl = new ProgressLogger(
				LoggerFactory.getLogger("readgraph"), 10000,
				TimeUnit.MILLISECONDS, "nodes");
		pl.expectedUpdates = numNodes;
		pl.start();


		while (nodes.hasNext()) {
			src = nodes.nextInt();
			LazyIntIterator destL = nodes.successors();
			int aux_outdegree = nodes.outdegree();
			for (int i=0;i<aux_outdegree;i++) {
				dest = destL.nextInt();
				if ( dest != src) {

					if (minima[src] == minima[dest]) {
						// A match adds the degree sum here rather than a count, so no per-arc
						// state has to survive the pass.
						minima_accumulator[src] += (degree[src] + degree[dest]);
					}
				}
			}

			if (numNodes > 10000)
				pl.update();
		}
		
		
		pl.done();
		
	
		// check if it should finish
		if (currentPass == maxPasses) {
			// currentPass still equals maxPasses here, and countTriangles uses it as the number of
			// samples.
			finalStep();
			done = true;
		} else {
			currentPass++;
		}

	}




	@Override
	void finalStep() throws NumberFormatException, IOException {
		// Doing the last magic, to have the triangles[i] filled

		System.err.println();
		System.err.println("Doing final step");

		minima = null;
		destroyHashFunction();

		countTriangles();

		// Now triangle[] is filled with the actual value
	}

	/**
	 * Once the algorithm is run, this counts the number of triangles 
	 * all at once using the information stored in the minima_accumulator
	 */
	@Override
	public void countTriangles() {

		System.err.println("Counting the matches");

		ProgressLogger pl = new ProgressLogger(
				LoggerFactory.getLogger("compute"), 1000,
				TimeUnit.MILLISECONDS, "nodes");
		pl.expectedUpdates = numNodes;
		pl.start();


		// For example, after 50 passes an accumulator of 300 gives 300/150 = 2 triangles.
		double multiplier = 1 / (currentPass * 3.0); // we fill each bin 3 times and take currentPass samples


		for (int src = 0; src < numNodes; src++) {
			triangles[src] = (multiplier * minima_accumulator[src]);

			if (numNodes > 10000)
				pl.update();
		}
		pl.done();
	}
}
