package es.belrivex.graph.neighbors;

import it.unimi.dsi.webgraph.ImmutableGraph;

import java.util.Arrays;

/**
 * Runs again with a growing (or shrinking) epsilon. After each run, a node not yet estimated whose
 * count of ones has crossed the threshold is estimated from that run, and keeps that estimate.
 */
public class AdaptableBitPropagation extends HomogeneousBitPropagation
{
	/**
	 * How many nodes have an estimate so far.
	 */
	private int estimated = 0;

	public AdaptableBitPropagation( ImmutableGraph graph, short width, long seed )
	{
		super( graph, width, seed );
	}

	/**
	 * An estimate of -1 marks a node not yet estimated.
	 */
	@Override
	public void requestMemory()
	{
		super.requestMemory();
		Arrays.fill( estimate, -1 );
	}

	/**
	 * For a growing epsilon: estimates the nodes whose ones have reached the threshold.
	 */
	public int estimateIfAbove( int threshold, double multiplier )
	{
		return estimateIf( threshold, multiplier, true );
	}

	/**
	 * For a shrinking epsilon: estimates the nodes whose ones have fallen to the threshold.
	 */
	public int estimateIfBelow( int threshold, double multiplier )
	{
		return estimateIf( threshold, multiplier, false );
	}

	private int estimateIf( int threshold, double multiplier, boolean above )
	{
		for ( int i = 0; i < numNodes; i++ )
		{
			if ( estimate[ i ] < 0 )
			{
				final int ones = Long.bitCount( bits[ i ] );
				if ( above ? ones >= threshold : ones <= threshold )
				{
					estimate[ i ] = estimateNode( i, multiplier );
					estimated++;
				}
			}
		}
		return estimated;
	}

	/**
	 * The estimate of a node from the current run.
	 */
	protected double estimateNode( int node, double multiplier )
	{
		return estimateFromBits( node );
	}

	/**
	 * Estimates, from the last run, the nodes that never crossed the threshold.
	 */
	public void estimateAll( double multiplier )
	{
		for ( int i = 0; i < numNodes; i++ )
		{
			if ( estimate[ i ] < 0 )
			{
				estimate[ i ] = estimateNode( i, multiplier );
			}
		}
	}
}
