/*
 * Answers exact Jaccard queries from the two files written by JaccardBallExactSimilarityBuilder.
 * The offsets file holds one long per node, which is the position of that node's record in the
 * ball file, counted in ints. Each record is a size followed by that many node ids. similarity
 * loads both balls into hash sets and divides the size of their intersection by the size of their
 * union.
 */
package es.belrivex.graph.fingerprint;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class JaccardBallExactSimilarity implements Similarity {
	final RandomAccessFile ballf;
	final RandomAccessFile offsetf;

	public JaccardBallExactSimilarity(String basename) throws FileNotFoundException {
		this.ballf = new RandomAccessFile(basename + JaccardBallExactSimilarityBuilder.BALL_EXTENSION, "r");
		this.offsetf = new RandomAccessFile(basename + JaccardBallExactSimilarityBuilder.OFFSET_EXTENSION, "r");
	}

	private IntSet ball(int node) throws IOException {
		// Each offset is 8 bytes, so node 3 is read from byte 24.
		offsetf.seek(node * (long) Long.SIZE / Byte.SIZE);
		// The stored offset counts ints, so it is scaled to bytes: offset 10 becomes byte 40.
		long pos = (offsetf.readLong() * Integer.SIZE / Byte.SIZE);
		ballf.seek(pos);
		int size = ballf.readInt();
		IntOpenHashSet result = new IntOpenHashSet();
		for (int i = 0; i < size; i++) result.add(ballf.readInt());
		return result;
	}

	@Override
	public double similarity(int x, int y) throws IOException {
		IntSet bx = ball(x);
		IntSet by = ball(y);
		
		IntSet intersection = new IntOpenHashSet(bx);
		intersection.retainAll(by);
		
		IntSet union = new IntOpenHashSet(bx);
		union.addAll(by);

		// Two empty balls would give 0.0/0 = NaN, but balls built by the builder always contain
		// their own node.
		return (double)intersection.size() / union.size();
	}

	@Override
	public void close() throws IOException {
		ballf.close();
		offsetf.close();
	}
	
	
}
