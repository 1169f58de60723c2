/*
 * Common contract of the exact and fingerprint stores for scoring a node pair.
 */
package es.belrivex.graph.fingerprint;

import java.io.IOException;

public interface Similarity {
    
    double similarity(int x, int y) throws IOException;
    
    void close() throws IOException;

}
