package es.belrivex.graph.neighbors;

import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;
import it.unimi.dsi.webgraph.ImmutableGraph;
import it.unimi.dsi.webgraph.NodeIterator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Random;
import java.util.StringTokenizer;

/**
 * Estimates the supporters of every node (the nodes that reach it within the number of steps
 * run, itself included) by OR-ing one bit vector per node along the arcs. Every pass over the
 * graph is a sequential scan with nodeIterator(), so the graph may be loaded offline.
 */
public abstract class BitPropagation
{
	public final int numNodes;
	/**
	 * One value per node, filled by the estimate methods of the subclasses.
	 */
	public double[] estimate;

	protected final ImmutableGraph graph;
	protected final short width;
	protected final Random random;
	/**
	 * The vectors of the current step, and those of the step before; only their lowest width bits
	 * are ever set.
	 */
	protected long[] bits, previous;
	protected boolean reverse = false;
	/**
	 * For every document, the document whose initial vector it takes: the first one listed for its
	 * site, or itself when no site is given for it. Null without a site file.
	 */
	protected int[] siteDocument;

	public BitPropagation( ImmutableGraph graph, short width, long seed )
	{
		this.graph = graph;
		this.numNodes = graph.numNodes();
		this.width = width;
		this.random = new Random( seed );
	}

	/**
	 * Propagates along the reversed arcs, so that each node gathers the nodes it reaches.
	 */
	public void reverseLinks()
	{
		reverse = true;
	}

	/**
	 * Reads 'docid siteid' pairs, one a line; lines beginning with '#' are skipped.
	 */
	public void prepareSiteMap( File file ) throws IOException
	{
		siteDocument = new int[ numNodes ];
		for ( int i = 0; i < numNodes; i++ )
		{
			siteDocument[ i ] = i;
		}
		final Int2IntOpenHashMap firstDocument = new Int2IntOpenHashMap();
		firstDocument.defaultReturnValue( -1 );
		final BufferedReader reader = new BufferedReader( new FileReader( file ) );
		String line;
		while ( ( line = reader.readLine() ) != null )
		{
			if ( line.startsWith( "#" ) )
			{
				continue;
			}
			final StringTokenizer st = new StringTokenizer( line );
			final int docid = Integer.parseInt( st.nextToken() );
			final int siteid = Integer.parseInt( st.nextToken() );
			final int first = firstDocument.get( siteid );
			if ( first == -1 )
			{
				firstDocument.put( siteid, docid );
			}
			else
			{
				siteDocument[ docid ] = first;
			}
		}
		reader.close();
	}

	public void requestMemory()
	{
		bits = new long[ numNodes ];
		previous = new long[ numNodes ];
		estimate = new double[ numNodes ];
	}

	/**
	 * Sets the vectors up afresh for another run.
	 */
	public abstract void init();

	/**
	 * Gives every document the initial vector of its site, so that distinct sites are counted.
	 */
	public void doSiteMap()
	{
		for ( int i = 0; i < numNodes; i++ )
		{
			bits[ i ] = bits[ siteDocument[ i ] ];
		}
	}

	/**
	 * Every node ORs in the vectors that its in-neighbours (out-neighbours, once reversed) held
	 * before the step.
	 */
	public void step()
	{
		System.arraycopy( bits, 0, previous, 0, numNodes );
		final NodeIterator nodeIterator = graph.nodeIterator();
		while ( nodeIterator.hasNext() )
		{
			final int curr = nodeIterator.nextInt();
			final int d = nodeIterator.outdegree();
			final int[] suc = nodeIterator.successorArray();
			for ( int j = 0; j < d; j++ )
			{
				if ( reverse )
				{
					bits[ curr ] |= previous[ suc[ j ] ];
				}
				else
				{
					bits[ suc[ j ] ] |= previous[ curr ];
				}
			}
		}
	}

	public abstract void estimateAll();
}
