/*
 * Estimates, for each node, how many triangles it lies in by min-hashing over neighbor sets. Each
 * call of step draws a fresh random value per node and records, for every node, the smallest value
 * among its neighbors other than itself. It then adds one to a per-arc byte counter whenever the
 * two ends of an arc share that minimum. The counters live in a temporary file next to the graph
 * and are rewritten each pass in node-iterator arc order, so every pass and the final count must
 * visit arcs in the same order. After the last pass, finalStep turns these counts and the node
 * degrees into triangle estimates.
 */
package es.belrivex.graph.triangles;

import it.unimi.dsi.logging.ProgressLogger;
import it.unimi.dsi.webgraph.ImmutableGraph;
import it.unimi.dsi.webgraph.LazyIntIterator;
import it.unimi.dsi.webgraph.NodeIterator;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.slf4j.LoggerFactory;

public class BitbasedTrianglesAlgorithm extends TrianglesAlgorithm {
	
	/**
	 * Stays under the 126-pass cap that keeps each per-arc count inside a signed byte.
	 */
	public static final int DEFAULT_MAX_PASSES = 50;
	/**
	 * Buffer size, in bytes, for both temporary counter streams.
	 */
	public static final int BUFFER_SIZE = 16 * 1024 * 1024;

	/*
	 * Variables used in step/countTrianges all the time
	 */
	/**
	 * The hash value of a node, based on the current pass
	 */
	
	int[] hashvalue = null;
	/**
	 * Per node, the smallest hash among its neighbors other than itself for the current pass;
	 * Integer.MAX_VALUE when it has none.
	 */
	int[] minima = null;
	int maxPasses = DEFAULT_MAX_PASSES;

	/**
	 * The current pass of the algorithm
	 */
	
	public int currentPass = 1;

	/**
	 * The degree of the nodes
	 */
	int[] degree = null;
	
	public BitbasedTrianglesAlgorithm(ImmutableGraph graph, int seed, short maxDistance) {
		super(graph, seed, maxDistance);
		
		// Only direct neighbors are supported, so a larger maxDistance is rejected at
		// construction.
		if (maxDistance > 1) 
			throw new IllegalArgumentException("Not implemented at more than distance 1");
		if (maxPasses > 126)
			throw new IllegalArgumentException("Counts are implemented as bytes so you cannot have that many passes");
	}

	/**
	 * After this, getHash throws a NullPointerException until initHashFunction allocates the array
	 * again.
	 */
	public void destroyHashFunction() {
		hashvalue = null;
	}

	/**
	 * Must run before the first step, which fills minima but never allocates it; it also resets
	 * the pass counter to 1.
	 */
	@Override
	public void init() {
		minima = new int[numNodes];
		currentPass = 1;
	}

	@Override
	public void step() throws IOException {
		System.err.println();
		System.err.println("Doing pass " + currentPass +"/"+ maxPasses);

		// A new random value per node makes each pass an independent min-hash sample.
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
				// Self-loops are skipped so a node's own value never becomes its minimum.
				if (dest != src && (minima[src] > getHash(dest) ) ) {
					minima[src] = getHash(dest); 
				}
			}

			if (numNodes > 10000)
				pl.update();
		}	
		pl.done();

		System.err.println("Storing/Updating the number of matches in the minima");
		String filename_tmp_in = graph.basename() + ".minima_match_count.tmp";
		String filename_tmp_out = graph.basename() + ".minima_match_count.tmp2";
		BufferedInputStream inputFile = null;
		// The first pass has no earlier counts, so every counter starts at zero instead of being
		// read.
		if (currentPass > 1)
			inputFile = new BufferedInputStream(new FileInputStream(new File(filename_tmp_in)), BUFFER_SIZE); 
		BufferedOutputStream outputFile = new BufferedOutputStream(new FileOutputStream(filename_tmp_out), BUFFER_SIZE);

		byte[] buffer = new byte[1];
		nodes = graph.nodeIterator();
		
		pl = new ProgressLogger(
				LoggerFactory.getLogger("writegraph"), 10000,
				TimeUnit.MILLISECONDS, "nodes");
		pl.expectedUpdates = numNodes;
		pl.start();
		
		while (nodes.hasNext()) {
			src = nodes.nextInt();
			LazyIntIterator destL = nodes.successors();
			int aux_outdegree = nodes.outdegree();
			for (int i=0;i<aux_outdegree;i++) {
				dest = destL.nextInt();
				// One byte is read and one written for each arc that is not a self-loop, in
				// iteration order, so the file position stays aligned with the arc.
				if ( dest != src) {
					// Reading from the minima_match_count file
					if (inputFile != null) 
						inputFile.read(buffer, 0, 1);
					else
						buffer[0] = 0;
					
					// Equal minima mean the smallest value over both neighbor sets fell in their
					// intersection; with distinct hashes the chance of that is the Jaccard
					// coefficient of the two sets.
					if (minima[src] == minima[dest]) {
						buffer[0]++;

					}

					// Writing to the output file
					outputFile.write(buffer, 0, 1);
				}
			}

			if (numNodes > 10000)
				pl.update();
		}
		
		
		pl.done();
		if (inputFile != null) 
			inputFile.close();
		outputFile.close();

		// The new counts replace the old file, so the next pass, or countTriangles, reads them
		// under the .tmp name.
		Files.move((new File(filename_tmp_out)).toPath(), (new File(filename_tmp_in)).toPath(), StandardCopyOption.REPLACE_EXISTING);

		// check if it should finish
		if (currentPass == maxPasses) {
			// currentPass is not incremented on this branch, so countTriangles divides by
			// maxPasses.
			finalStep();
			done = true;
		} else {
			currentPass++;
		}

	}

	/**
	 * Counts, per node, its successors other than itself; countTriangles uses this as the degree.
	 */
	void readDegree() {
		System.err.println("Reading the degree of nodes");
		degree = new int[numNodes];
		Arrays.fill(degree, 0);
		
		NodeIterator nodes = graph.nodeIterator();
		
		ProgressLogger pl = new ProgressLogger(
				LoggerFactory.getLogger("readgraph"), 10000,
				TimeUnit.MILLISECONDS, "nodes");
		pl.expectedUpdates = numNodes;
		pl.start();


		int src, dest;
		while (nodes.hasNext()) {
			src = nodes.nextInt();
			int aux_degree = nodes.outdegree();
			int outdegree = 0;
			LazyIntIterator destL = nodes.successors();
			for (int i=0;i<aux_degree;i++) {
				dest = destL.nextInt();
				if (dest != src) {
					outdegree++;
				}
			}
			degree[src] = outdegree;

			if (numNodes > 10000)
				pl.update();
		}
		pl.done();
	}

	/**
	 * Frees the per-pass arrays before computing triangles from the counter file.
	 */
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
	 * all at once using the information stored in the minima_match_count
	 */
	@Override
	public void countTriangles() throws IOException {

		// Degrees are computed here because the passes themselves never need them.
		readDegree();

		System.err.println("Counting the matches");

		String filename_tmp = graph.basename() + ".minima_match_count.tmp";

		// Holds one count byte per non-self-loop arc, in the order written by the last pass.
		DataInputStream in = new DataInputStream(new FileInputStream(new File(filename_tmp)));
		
		NodeIterator nodes = graph.nodeIterator();

		ProgressLogger pl = new ProgressLogger(
				LoggerFactory.getLogger("readgraph"), 1000,
				TimeUnit.MILLISECONDS, "nodes");
		pl.expectedUpdates = numNodes;
		pl.start();

		int src, dest;
		byte matches[] = new byte[1];

		int yourdegree, mydegree;
		
		while (nodes.hasNext()) {
			src = nodes.nextInt();
			LazyIntIterator destL = nodes.successors();

			mydegree = degree[src];
			// triangles[src] is rebuilt from zero by summing over its arcs.
			triangles[src] = 0;

			int aux_degree = nodes.outdegree();
			for (int i=0;i<aux_degree;i++) {
				dest = destL.nextInt();
				if (dest != src) {

					yourdegree = degree[dest];

					in.read(matches,0,1);

					// With m matches out of p passes, m/(m+p) equals J/(1+J) for the estimate J =
					// m/p, and (du+dv)·J/(1+J) is the size of the shared neighbor set. Halving
					// counts each triangle once, since it is seen through both of src's edges in
					// it. For degrees 4 and 6, m = 10 and p = 50: 10 × 10/60 / 2 ≈ 0.83.
					triangles[src] += ((double)mydegree + yourdegree ) * (matches[0] / ((double)matches[0] + currentPass) ) / 2; 


				}
			}
			if (numNodes > 10000)
				pl.update();
		}
		pl.done();
		in.close();
	}

	public int getHash(int nodeid) {
		return hashvalue[nodeid];
	}

	/**
	 * The array is allocated once and refilled on every call from the shared random generator.
	 */
	public void initHashFunction(int pass) {
		if (hashvalue == null) {
			hashvalue = new int[numNodes];
		}

		for (int i=0; i<numNodes; i++) {
			hashvalue[i] = random.nextInt();
		}
	}

	
	/**
	 * Each pass adds at most one to a count, so capping passes at 126 keeps every count within a
	 * signed byte.
	 */
	public void setMaxPasses(int mp) {
		if (mp > 126)
			throw new IllegalArgumentException("Counts are implemented as bytes so you cannot have that many passes");
		this.maxPasses = mp;
	}


}
