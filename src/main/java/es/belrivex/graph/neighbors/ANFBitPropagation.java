package es.belrivex.graph.neighbors;

import it.unimi.dsi.webgraph.ImmutableGraph;

/**
 * Flajolet-Martin counting: each node starts with one bit set, bit i with probability 2^-(i+1).
 * After each run the position of the lowest zero bit of every vector is added up; an average
 * position b over the runs estimates 2^b / 0.77351 supporters.
 */
public class ANFBitPropagation extends BitPropagation
{
	/**
	 * The runs added up by updateAverageFirstZero.
	 */
	private int runs = 0;

	public ANFBitPropagation( ImmutableGraph graph, short width, long seed )
	{
		super( graph, width, seed );
	}

	@Override
	public void init()
	{
		for ( int i = 0; i < numNodes; i++ )
		{
			bits[ i ] = 1L << Math.min( width - 1, Long.numberOfTrailingZeros( random.nextLong() ) );
		}
	}

	/**
	 * Adds, for every node, the position of the lowest zero bit of its vector; the sums are kept
	 * in estimate until estimateAll turns them into estimates.
	 */
	public void updateAverageFirstZero()
	{
		for ( int i = 0; i < numNodes; i++ )
		{
			estimate[ i ] += Long.numberOfTrailingZeros( ~bits[ i ] );
		}
		runs++;
	}

	public void estimateAll( int iterations )
	{
		for ( int i = 0; i < numNodes; i++ )
		{
			estimate[ i ] = Math.pow( 2, estimate[ i ] / iterations ) / 0.77351;
		}
	}

	@Override
	public void estimateAll()
	{
		estimateAll( runs );
	}
}
