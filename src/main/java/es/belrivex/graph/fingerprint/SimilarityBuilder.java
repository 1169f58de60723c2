/*
 * Writes a similarity's files under a basename for the matching Similarity reader.
 */
package es.belrivex.graph.fingerprint;

public interface SimilarityBuilder {
    void build(String basename) throws Exception;
}
