/*
 * Estimates the Jaccard index from the min-hash file written by
 * JaccardBallFingerprintSimilarityBuilder. The file has one block per pass, and each block holds
 * one int minimum per node. The matching properties file supplies numNodes and passes. similarity
 * reads the x and y entries from every block and counts how many are equal.
 */
package es.belrivex.graph.fingerprint;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;

public class JaccardBallFingerprintSimilarity implements Similarity {
    final RandomAccessFile raf;
    final int numNodes, passes;
    final long onePassLength;

    public JaccardBallFingerprintSimilarity(String basename) throws FileNotFoundException, ConfigurationException {
        this.raf = new RandomAccessFile(basename + JaccardBallFingerprintSimilarityBuilder.FINGERPRINT_EXTENSION, "r");
        PropertiesConfiguration pc = new PropertiesConfiguration(basename + JaccardBallFingerprintSimilarityBuilder.PROPERTIES_EXTENSION);
        numNodes = pc.getInt("numNodes");
        passes = pc.getInt("passes");
        // Bytes in one pass block: for 1000 nodes, 1000 * 4 = 4000.
        onePassLength = numNodes * (long) Integer.SIZE / Byte.SIZE;
    }

    @SuppressWarnings("boxing")
    @Override
    public double similarity(int x, int y) throws IOException {
        int c = 0;
        for (int pass = 0; pass < passes; pass++) {
            // With 1000 nodes, pass 2 and x = 5, the read starts at byte 8000 + 20 = 8020.
            raf.seek(onePassLength * pass + x * (long) Integer.SIZE / Byte.SIZE);
            int xv = raf.readInt();
            raf.seek(onePassLength * pass + y * (long) Integer.SIZE / Byte.SIZE);
            int yv = raf.readInt();
            // For example, 30 matches over 50 passes gives 0.6, and passes = 0 would give NaN.
            if (xv == yv) c++;
        }
        // Fraction of passes whose minima coincide estimates the Jaccard index
        return (double) c / passes;
    }

    @Override
    public void close() throws IOException {
        raf.close();
    }
}
