package es.belrivex.graph.neighbors;

import it.unimi.dsi.webgraph.ImmutableGraph;

/**
 * Every bit of every vector starts as 1 with the same probability epsilon. After the runs, a
 * vector with z zeros out of W bits estimates ln(z/W) / ln(1 - epsilon) supporters.
 */
public class HomogeneousBitPropagation extends BitPropagation
{
	protected double epsilon;

	public HomogeneousBitPropagation( ImmutableGraph graph, short width, long seed )
	{
		super( graph, width, seed );
	}

	public void init( double epsilon )
	{
		this.epsilon = epsilon;
		for ( int i = 0; i < numNodes; i++ )
		{
			long v = 0;
			for ( int b = 0; b < width; b++ )
			{
				if ( random.nextDouble() < epsilon )
				{
					v |= 1L << b;
				}
			}
			bits[ i ] = v;
		}
	}

	/**
	 * Initialises again with the epsilon of the last run.
	 */
	@Override
	public void init()
	{
		init( epsilon );
	}

	/**
	 * The estimate from the zeros left in the vector of a node; a vector with no zero left is
	 * taken as having one.
	 */
	protected double estimateFromBits( int node )
	{
		final int zeros = Math.max( 1, width - Long.bitCount( bits[ node ] ) );
		return Math.log( (double) zeros / width ) / Math.log( 1 - epsilon );
	}

	@Override
	public void estimateAll()
	{
		for ( int i = 0; i < numNodes; i++ )
		{
			estimate[ i ] = estimateFromBits( i );
		}
	}
}
