package es.belrivex.graph.neighbors;

import it.unimi.dsi.webgraph.ImmutableGraph;

/**
 * As AdaptableBitPropagation, but a node's estimate disregards its bits: it is 2/((M+1)e), with M
 * the multiplier and e the epsilon of the run in which the node crossed the threshold.
 */
public class EpsilonestimateAdaptableBitPropagation extends AdaptableBitPropagation
{
	public EpsilonestimateAdaptableBitPropagation( ImmutableGraph graph, short width, long seed )
	{
		super( graph, width, seed );
	}

	@Override
	protected double estimateNode( int node, double multiplier )
	{
		return 2 / ( ( multiplier + 1 ) * epsilon );
	}
}
