/*
 * Uses the same in-memory scheme as its double-based sibling, but with a long accumulator per node
 * and a per-node flag that is cleared if a sum turns negative after an addition. Degrees are read
 * at construction. The last step only frees the per-pass arrays, so triangles is filled only when
 * a caller runs countTriangles afterward. That method writes -1000 for any flagged node.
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

public class MainmemlongBitbasedTrianglesAlgorithm extends BitbasedTrianglesAlgorithm {

	/**
	 * Zeroed only at construction, so sums run across every pass of the instance.
	 */
	long[] minima_accumulator = new long[numNodes];
	/**
	 * Starts true for every node; once cleared it is never set back.
	 */
	boolean accumulator_ok[];

	public MainmemlongBitbasedTrianglesAlgorithm(ImmutableGraph graph, int seed, short maxDistance) {
		super(graph, seed, maxDistance);
		
		Arrays.fill(minima_accumulator, 0);
		accumulator_ok = new boolean[numNodes];
		Arrays.fill(accumulator_ok, true);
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
				LoggerFactory.getLogger("readgraph"), 1000,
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
						minima_accumulator[src] += (degree[src] + degree[dest]);
						// A long that passes its maximum wraps to negative, which is how the
						// overflow is caught; the flag stays cleared whatever later additions do.
						if (minima_accumulator[src] < 0) {
							accumulator_ok[src] = false; // overflow
						}
					}
				}
			}

			if (numNodes > 10000)
				pl.update();
		}
		
		
		pl.done();
		
	
		// check if it should finish
		if (currentPass == maxPasses) {
			finalStep();
			done = true;
		} else {
			currentPass++;
		}

	}




	/**
	 * Unlike the parent's version, this does not call countTriangles, so triangles stays unfilled
	 * until that method is called separately; currentPass is left at maxPasses for its multiplier.
	 */
	@Override
	void finalStep() throws NumberFormatException, IOException {
		System.err.println();
		System.err.println("Doing final step");

		minima = null;
		destroyHashFunction();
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


		double multiplier = 1 / (currentPass * 3.0); // we fill each bin 3 times and take currentPass samples


		for (int src = 0; src < numNodes; src++) {
			// Nodes whose flag is still set get a non-negative estimate, so the -1000 given to
			// overflowed nodes cannot be mistaken for one; for example, 3 passes and a sum of 90
			// give 90/9 = 10.
			if (accumulator_ok[src]) {
				triangles[src] = (multiplier * minima_accumulator[src]);
			} else {
				// Overflow
				triangles[src] =  -1000; 
			}

			if (numNodes > 10000) {
				pl.update();	
			}
			
		}
		pl.done();
	}
}
