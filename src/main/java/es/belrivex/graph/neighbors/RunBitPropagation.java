/*
 * Command-line driver that loads a WebGraph, picks one of four bit-propagation algorithms from the
 * options, runs it, and writes a per-node estimate to a CSV file. Options are parsed with GNU
 * Getopt into local variables. Those variables also build a suffix that goes into every output
 * file name. The algorithm object is configured (optional link reversal and site map), given
 * memory and initialised, then stepped `distance` times per run. Adaptive mode repeats runs while
 * scaling epsilon, ANF mode repeats a fixed number of runs, and the plain mode runs once. After
 * the loop, estimateAll fills the algorithm's estimate array, which is written out for all nodes
 * or only for key nodes read from a file.
 */
package es.belrivex.graph.neighbors;

import gnu.getopt.Getopt;
import gnu.getopt.LongOpt;

import it.unimi.dsi.Util;
import it.unimi.dsi.logging.ProgressLogger;
import it.unimi.dsi.webgraph.ImmutableGraph;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;

import org.apache.log4j.Logger;

public class RunBitPropagation
{
	/**
	 * Several defaults are compared against the parsed values below, so only non-default settings
	 * add a tag to the output file names.
	 */
	public static final short DEFAULT_WIDTH = 64;
	public  static final int DEFAULT_DISTANCE = 25;
	public  static final boolean DEFAULT_ADAPTIVE = false;
	public  static final double DEFAULT_ADAPTIVE_EPSILONMAX = 0.5;
	public  static final double DEFAULT_ADAPTIVE_EPSILON_MULTIPLIER = 2.0;
	public  static final double DEFAULT_ADAPTIVE_EPSILONMIN_FACTOR = 1.0;
	public  static final double DEFAULT_ADAPTIVE_STOP_CRITERIA = 0.99;
	public  static final double DEFAULT_EPSILON_FACTOR = 1.0;
	public short width = DEFAULT_WIDTH;
	public double epsilon = -1.0;
	public  static final long DEFAULT_SEED = 0L;
	
	
	// GRAPH
	public ImmutableGraph graph;
	public int numNodes;
	public static final Logger LOGGER = Util.getLogger(RunBitPropagation.class);

	
  /**
   * Runs the whole pipeline in one call. It returns without output on --help, on a wrong count of
   * positional arguments, or when reading the site file fails; reflection and I/O failures
   * propagate as the declared exceptions.
   */
  public static void main( final String[] arg ) throws IOException, ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException
  {
  	Class graphClass = null;
  	boolean load_offline = false;
  	long seed = DEFAULT_SEED;
  	int distance = DEFAULT_DISTANCE;
  	short width = DEFAULT_WIDTH;
  	double epsilon_factor = DEFAULT_EPSILON_FACTOR;
  	boolean adaptive = DEFAULT_ADAPTIVE;
  	double adaptive_multiplier = DEFAULT_ADAPTIVE_EPSILON_MULTIPLIER;
  	double adaptive_epsilon_max = DEFAULT_ADAPTIVE_EPSILONMAX;
  	double adaptive_epsilon_min_factor = DEFAULT_ADAPTIVE_EPSILONMIN_FACTOR;
  	double adaptive_epsilon_min = 0.0;
  	double adaptive_stop_criteria = DEFAULT_ADAPTIVE_STOP_CRITERIA;
  	boolean reverse = false;
  	File file_siteid_docid = null;
  	String keynodes = null;
  	String outbasename = null;
  	boolean adaptive_use_epsilonestimate = false;
  	boolean use_anf = false;
  	short anf_iterations = 0;
  	
  	 final LongOpt[] longopts = new LongOpt[] { 
  	    new LongOpt( "help", LongOpt.NO_ARGUMENT, null, 'h' ),
  	    new LongOpt( "distance", LongOpt.REQUIRED_ARGUMENT, null, 'd' ),
  	    new LongOpt( "width", LongOpt.REQUIRED_ARGUMENT, null, 'w' ),
  	    new LongOpt( "adaptive", LongOpt.NO_ARGUMENT, null, 'a' ),
  	    new LongOpt( "adaptive-multiplier", LongOpt.REQUIRED_ARGUMENT, null, 'm' ),
  	    new LongOpt( "adaptive-maximum", LongOpt.REQUIRED_ARGUMENT, null, 'x' ),
				new LongOpt( "adaptive-minimum", LongOpt.REQUIRED_ARGUMENT, null, 'n' ),
				new LongOpt( "adaptive-use-epsilonestimate", LongOpt.NO_ARGUMENT, null, 't' ),
				new LongOpt( "adaptive-stop-criteria", LongOpt.REQUIRED_ARGUMENT, null, 'c' ),
  	    new LongOpt( "epsilon", LongOpt.REQUIRED_ARGUMENT, null, 'e' ),
  	    new LongOpt( "reverse", LongOpt.NO_ARGUMENT, null, 'r' ),
  	    new LongOpt( "anf", LongOpt.REQUIRED_ARGUMENT, null, 'f' ),
				new LongOpt( "load-offline", LongOpt.NO_ARGUMENT, null, 'o' ),
  	    new LongOpt( "seed", LongOpt.REQUIRED_ARGUMENT, null, 's' ),
  	    new LongOpt( "site-count", LongOpt.REQUIRED_ARGUMENT, null, 'i' ),
  	    new LongOpt( "graph-class", LongOpt.REQUIRED_ARGUMENT, null, 'g' ),
				new LongOpt( "key", LongOpt.REQUIRED_ARGUMENT, null, 'k' ),
				new LongOpt( "outbasename", LongOpt.REQUIRED_ARGUMENT, null, 'b' ) 
  	};
  	
  	// The short option string mirrors the long options: a trailing colon marks an option that
  	// takes a value, so "f:" needs the ANF iteration count, while a, o, h, r and t are flags.
  	final Getopt g = new Getopt( "BitPropagation", arg, "d:w:am:x:n:c:e:s:g:ohrtf:i:k:b:", longopts );
		// With error reporting on, Getopt prints its own message for an unknown option and returns
		// '?', which the switch ignores, so parsing continues.
		g.setOpterr( true );
		
		int ch;
		while( ( ch = g.getopt() ) != -1 )
		{
			switch( ch )
			{
				case 'k': keynodes = g.getOptarg(); break;
				case 'h': 				
					System.err.println( "Usage: BitPropagation [OPTIONS] GRAPHFILE" );
					System.err.println( "Calculates the estimation of supporters on a graph." );
					System.err.println( "GRAPHFILE is a basename from which suitable file names will be stemmed." );
					System.err.println( "" );
					System.err.println( "Optional arguments:" );
					System.err.println( "  -d, --distance             distance to explore (default: " + DEFAULT_DISTANCE + ")" );
					System.err.println( "  -w, --width                bit vector width (32 or 64, default: " + DEFAULT_WIDTH + ")" );
					System.err.println( "  -e, --epsilon              probability of initializing a bit as 1, in terms of 1/N (default: " + DEFAULT_EPSILON_FACTOR + ")" );
					System.err.println( "  -r, --reverse              reverse links, counting out-neighbors (default: false)" );
					System.err.println( "  -g, --graph-class CLASS    class to use for loading the graph" );
					System.err.println( "                             (e.g.1: it.unimi.dsi.webgraph.ImmutableGraph)");
					System.err.println( "                             (e.g.2: it.unimi.dsi.webgraph.cosin.CosinGraph)");
					System.err.println( "  -o, --load-offline         do not load graph in memory" );
					System.err.println( "                             (required for large graphs)" );
					System.err.println( "  -f, --anf NUM              use ANF method for NUM iterations" );
					System.err.println( "  -b, --outbasename FILE     output basename for writing results" );
					System.err.println( "  -k, --key FILE             write in the output only a subset of node-ids specified in FILE" );
					System.err.println( "  -i, --site-count FILE      read a file containing 'docid siteid' pairs [skip lines prefixed with #]" );
					System.err.println( "                             and count the number of different sites" );
					System.err.println( "                             supporting every node (default: no)" );
					System.err.println( "" );
					System.err.println( "For adaptive strategy" );
					System.err.println( "  -a, --adaptive             adjust epsilon adaptively (default: " + DEFAULT_ADAPTIVE + ")" ); 
					System.err.println( "  -m, --adaptive-multiplier  factor for increasing epsilon (default: " + DEFAULT_ADAPTIVE_EPSILON_MULTIPLIER + ")" );
					System.err.println( "  -x, --adaptive-maximum     maximum epsilon (default: " + DEFAULT_ADAPTIVE_EPSILONMAX + ")" );
					System.err.println( "  -n, --adaptive-minimum     minimum epsilon, in terms of 1/N (default: " + DEFAULT_ADAPTIVE_EPSILONMIN_FACTOR + ")" );
					System.err.println( "  -c, --adaptive-stop-criteria        fraction of nodes with good estimations required to stop (default: " + DEFAULT_ADAPTIVE_STOP_CRITERIA + ")" );
					System.err.println( "  -t, --adaptive-use-epsilonestimate  use alternative estimation of 2/(M+1)e, disregarding bits" );
					System.err.println( "" );
					System.err.println( "Help:" );
					System.err.println( "  -h, --help                 print this help screen" );
					System.err.println( "" );
					return;
	
				case 'i': file_siteid_docid = new File( g.getOptarg() ); break;
				case 'a': adaptive = true; break;
				case 'b': outbasename = g.getOptarg(); break;
				// Numeric values are parsed without checks; a malformed one throws
				// NumberFormatException out of main.
				case 's': seed = Long.parseLong( g.getOptarg() ); break;
				case 'o': load_offline = true; break;
				case 'r': reverse = true; break;
				case 'd': distance = Integer.parseInt( g.getOptarg() ); break;
				// The width is not validated here: the help text expects 32 or 64, and the value
				// goes unchanged to the algorithm constructor and to the 0.629629 threshold below.
				case 'w': width = Short.parseShort( g.getOptarg() ); break;
				// The class is loaded and initialised through the system class loader, so an
				// unknown name throws ClassNotFoundException before any graph is read.
				case 'g': graphClass = Class.forName( g.getOptarg(), true, ClassLoader.getSystemClassLoader() ); break;
				case 'c': adaptive_stop_criteria = Double.parseDouble( g.getOptarg() ); break;
				case 'e': epsilon_factor = Double.parseDouble( g.getOptarg() ); break;
				// Giving an iteration count also switches on ANF mode, but adaptive mode still
				// takes precedence when -a is given as well.
				case 'f': anf_iterations = Short.parseShort( g.getOptarg() ); use_anf = true; break;
				case 'm': adaptive_multiplier = Double.parseDouble( g.getOptarg() ); break;
				case 'x': adaptive_epsilon_max = Double.parseDouble( g.getOptarg() ); break;
				case 't': adaptive_use_epsilonestimate = true; break;
				case 'n': adaptive_epsilon_min_factor = Double.parseDouble( g.getOptarg() ); break;
	
			}
		}
		
		String basename = null;
		
		// Exactly one positional argument, the graph basename, must remain after the options;
		// zero, two or more print an error and exit.
		if ( arg.length - g.getOptind() == 1 )
		{
			basename = arg[ g.getOptind() ];
		}
		else
		{
			System.err.println( "Wrong number (" + ( arg.length - g.getOptind() ) + ") of arguments (see --help)." );
			return;
		}
		
		// Without -b, the log and CSV files are named after the graph basename and placed next to
		// it.
		if ( outbasename == null )
		{
			outbasename = basename;
		}

		System.out.print( "Loading graph (if it fails use -o or specify -Xmx1000M for more memory) ... " );
		ImmutableGraph graph = null;
		if ( graphClass != null )
		{
			// Calls the static load or loadOffline(CharSequence) of the chosen class. The receiver
			// passed to invoke is ignored for a static method, and the result must be castable to
			// ImmutableGraph.
			graph = (ImmutableGraph) graphClass.getMethod( 
							load_offline ? "loadOffline" : "load", 
							CharSequence.class ).
								invoke( graphClass, basename );
		}
		else
		{
			if ( load_offline )
			{
				graph = ImmutableGraph.loadOffline( basename );
			}
			else
			{
				graph = ImmutableGraph.load( basename );
			}
		}
		
		System.out.println( "done." );
		
		final int numNodes = graph.numNodes();
		System.out.println( "Number of nodes           : " + ( numNodes ) );

		boolean isKeyNode[] = null;
		
		// Each line of the key file must hold one decimal node id in [0, numNodes); anything else
		// throws NumberFormatException or ArrayIndexOutOfBoundsException. The count reports lines
		// read, so a repeated id is counted twice but marks one node.
		if ( keynodes != null )
		{
			int keyNodesCount = 0;
			System.out.print( "Loading key nodes ... " );

			isKeyNode = new boolean[ numNodes ];
			for ( int i = 0; i < numNodes; i++ )
			{
				isKeyNode[ i ] = false;
			}
			
			BufferedReader reader = new BufferedReader( new FileReader( new File( keynodes ) ) );
			String line = null;
			while ( ( line = reader.readLine() ) != null )
			{
				isKeyNode[ Integer.parseInt( line ) ] = true;
				keyNodesCount++;
			}
			
			reader.close();
			
			System.out.println( keyNodesCount + " nodes read." );

		}
		
		// The suffix grows with every non-default setting. For example, width 64, distance 25,
		// seed 7 and -r give WIDTH_64_DIST_25_SEED_7_REVERSE, which is used in both the log and
		// CSV names.
		String filename_description = "WIDTH_" + width + "_DIST_" + distance;
		
		System.out.println( "Number of bits            : " + width );
		System.out.println( "Distance                  : " + distance );
		
		if ( seed != DEFAULT_SEED )
		{
			filename_description += "_SEED_" + seed;
			System.out.println( "Random seed               : " + seed );
		}
		
		double epsilon;
		
		// Check adaptive parameters
		if ( adaptive == true )
		{
			filename_description += "_ADAPTIVEX";
			
			if ( adaptive_stop_criteria != DEFAULT_ADAPTIVE_STOP_CRITERIA )
			{
				filename_description += "_STOPCRITERIA_" + adaptive_stop_criteria;
			}
			
			System.out.println( "Stop criteria             : " + adaptive_stop_criteria + " of nodes with good estimations" );
			
			if ( adaptive_use_epsilonestimate == true )
			{
				filename_description += "_EPSILONESTIMATE";
				System.out.println( "Using epsilon-only estimate" );
			}
			
			if ( adaptive_epsilon_min_factor != DEFAULT_ADAPTIVE_EPSILONMIN_FACTOR )
			{
				filename_description += "_MINFACTOR_" + adaptive_epsilon_min_factor; 
			}
			
			// The minimum is expressed per node: factor 1.0 on 1,000,000 nodes gives 1e-6.
			adaptive_epsilon_min = adaptive_epsilon_min_factor / numNodes;
			
			if ( adaptive_epsilon_max != DEFAULT_ADAPTIVE_EPSILONMAX )
			{
				filename_description += "_MAX_" + adaptive_epsilon_max;
			}

			if ( adaptive_multiplier != DEFAULT_ADAPTIVE_EPSILON_MULTIPLIER )
			{
				filename_description += "_MULT_" + adaptive_multiplier;
			}
			
			System.out.println( "ADAPTIVE strategy enabled : multiplier=" + adaptive_multiplier + " maximum=" + adaptive_epsilon_max + " minimum=" + adaptive_epsilon_min );
			
			// A multiplier above 1 grows epsilon from the minimum, for example 1e-6, 2e-6, 4e-6
			// with the default 2.0. A multiplier of at most 1 shrinks it from the maximum instead.
			if ( adaptive_multiplier > 1.0 )
			{
				// start with min epsilon
				epsilon = adaptive_epsilon_min;				
			}
			else
			{
				// start with max epsilon
				epsilon = adaptive_epsilon_max;
			}
		}

		else
		{
			if ( use_anf == true )
			{
				filename_description += "_ANF_" + anf_iterations;
				System.out.println( "Using ANF iterations      : " + anf_iterations );
			}
			
			if ( epsilon_factor != DEFAULT_EPSILON_FACTOR )
			{
				filename_description += "_EPSILONFACTOR_" + epsilon_factor; 
				System.out.println( "Epsilon factor provided       : " + epsilon_factor );
			}
			// Outside adaptive mode epsilon is fixed at factor/N, for example 1.0/1,000,000 =
			// 1e-6. It is computed in ANF mode too, but only the non-ANF path passes it to
			// init(double).
			epsilon = epsilon_factor / numNodes;
		}
		
		BitPropagation algorithm = null;
		
		// Adaptive takes precedence over ANF, and the homogeneous algorithm is the fallback. The
		// casts below need both adaptive variants to be AdaptableBitPropagation instances and
		// every non-ANF choice to be a HomogeneousBitPropagation.
		if ( adaptive == true )
		{
			if ( adaptive_use_epsilonestimate == true )
			{
				// USE EPSILON ESTIMATE
				algorithm = new EpsilonestimateAdaptableBitPropagation( graph, width, seed );
			}
			else
			{
				algorithm = new AdaptableBitPropagation( graph, width, seed );
			}
		}
		else if ( use_anf == true )
		{
			algorithm = new ANFBitPropagation( graph, width, seed );
		}
		else
		{
			algorithm = new HomogeneousBitPropagation( graph, width, seed );
		}
		
		
		// Link reversal, site map preparation and requestMemory all run on the new algorithm
		// object before the first init, and each one tags the file name.
		if ( reverse == true )
		{
			filename_description += "_REVERSE";
			algorithm.reverseLinks();
		}

		if ( file_siteid_docid != null )
		{
			filename_description += "_SITES";
			try
			{
				algorithm.prepareSiteMap( file_siteid_docid );
			}
			catch ( IOException e )
			{
				e.printStackTrace();
				return;
			}
		}
		
		algorithm.requestMemory();

		// Stays standard error in ANF and plain modes, where the loop writes nothing to it.
		PrintStream outLog = System.err;
		
		
		if ( adaptive == true )
		{
			// Adaptive runs log their progress to a file
			String logFile = outbasename + "_logfile_" + filename_description + ".log";
			outLog = new PrintStream( new FileOutputStream( logFile ) ); 
			System.out.println( "Writing logfile to " + logFile );
		}
		
		// initialise the vectors
		if ( use_anf == true )
		{
			algorithm.init();
		}
		else
		{
			( (HomogeneousBitPropagation) algorithm ).init( epsilon );
		}
		
		// If we need site count support
		if ( file_siteid_docid != null )
		{
			algorithm.doSiteMap();
		}
		
		// Each pass of this loop is one run of distance propagation steps, followed by a
		// mode-specific decision to stop or to reinitialise and repeat.
		boolean done = false;
		
		int estimated_ok = 0;
		int runs = 0;
		while ( done != true )
		{
			System.out.println( "Iteration " + ( runs + 1 ) + ", target distance " + distance );
			for ( int it = 1; it <= distance; it++ )
			{
				System.err.println();
				algorithm.step(); // propagate
			}
			System.err.println();
			
			// Estimate
			if ( adaptive == true )
			{
				// ADAPTIVE
				if ( adaptive_multiplier > 1 )
				{
					// The threshold is the bit width times 0.629629, truncated: (int)(64 *
					// 0.629629) = 40 and (int)(32 * 0.629629) = 20. The returned count is the
					// number of nodes judged to have a good estimate.
					estimated_ok = ((AdaptableBitPropagation) algorithm).estimateIfAbove( (int) ( width * 0.629629 ), adaptive_multiplier );
				}
				else
				{
					estimated_ok = ( (AdaptableBitPropagation) algorithm).estimateIfBelow( (int) ( width * 0.629629 ), adaptive_multiplier );
				}
				
				// Each log line holds run, epsilon, good count and node count. runs+1 is summed
				// before string concatenation, so the first run logs for example "1 1.0E-6 990
				// 1000".
				outLog.println( runs+1 + " " + epsilon + " " + estimated_ok + " " + algorithm.numNodes );

				// The run loop ends when the good count reaches the stop fraction of all nodes,
				// for example 990 of 1000 with 0.99. Otherwise it ends when the next epsilon would
				// leave [minimum, maximum]; with the defaults and multiplier 2, the last epsilon
				// used is the largest doubling not above 0.5.
				System.err.println( "Fraction of nodes with good estimations: " + estimated_ok + "/" + ( algorithm.numNodes ) + "=" + ( (double)estimated_ok / algorithm.numNodes ) );
				// Stop criteria
				if ( estimated_ok >= algorithm.numNodes * adaptive_stop_criteria )
				{
					System.err.println( "Fraction of nodes with good estimates (" + adaptive_stop_criteria + ") reached for adaptive strategy" );
					done = true;
				}
				// Minimum epsilon criteria
				else if ( epsilon * adaptive_multiplier < adaptive_epsilon_min )
				{
					System.err.println( "Minimum (" + adaptive_epsilon_min + ") reached for adaptive strategy" );
					done = true;
				}
				// Maximum epsilon criteria
				else if ( epsilon * adaptive_multiplier > adaptive_epsilon_max )
				{
					System.err.println( "Maximum (" + adaptive_epsilon_max + ") reached for adaptive strategy" );
					done = true;
				}
				else
				{
					// initialise again
					System.err.println();
					// Epsilon is scaled only after both bound checks pass, so every run's epsilon
					// stays between the minimum and the maximum.
					epsilon *= adaptive_multiplier;
					System.err.println( "Adaptive strategy enabled, continuing with epsilon=" + epsilon );
					((AdaptableBitPropagation)algorithm).init( epsilon );
					// When a site file was given, every reinitialisation is followed by doSiteMap,
					// repeating the order used before the first run; the ANF branch does the same.
					if ( file_siteid_docid != null )
					{
						algorithm.doSiteMap();
					}
				}
				// runs counts completed runs including the last one, so it equals the number of
				// lines in the log file.
				runs++;
			} // adaptive 
			else if ( use_anf == true )
			{
				((ANFBitPropagation)algorithm).updateAverageFirstZero();
				
				runs++;
				
				// With -f N and N of at least 1, the loop performs exactly N runs, calling init
				// between them.
				if ( runs == anf_iterations )
				{
					done = true;
				}
				else
				{
					algorithm.init();
					if ( file_siteid_docid != null )
					{
						algorithm.doSiteMap();
					}
				}
			}
			else
			{
				// FIXED SIZE (NON-ADAPTIVE)
				done = true;
			}
		}
		
		System.err.println( "Estimating supporters for all nodes" );
		
		// estimateAll takes the multiplier in adaptive mode and the run count in ANF mode; the
		// plain mode uses the no-argument version.
		if ( adaptive == true )
		{
			( (AdaptableBitPropagation) algorithm ).estimateAll( adaptive_multiplier );
		}
		else if ( use_anf == true )
		{
			( (ANFBitPropagation) algorithm ).estimateAll( anf_iterations );
		}
		else
		{
			algorithm.estimateAll();
		}
		
		if ( adaptive == true || use_anf == true )
		{
			System.err.println( "Done after " + runs + " runs" );
		}
		
		// Only close a log file of our own, never the standard error stream
		if ( outLog != null && outLog != System.err )
		{
			outLog.close();
		}
		
		// With basename "graph" and all defaults, this gives
		// graph_estimated_supporters_WIDTH_64_DIST_25.csv.
		final String scoreFile = outbasename + "_estimated_supporters_" + filename_description + ".csv";
		
		System.err.print( "Writing estimations to " + scoreFile + " :" );
		
		final ProgressLogger pm = new ProgressLogger( LOGGER, 10000 );
		// Output goes through a 10 MiB buffer that close() flushes.
		PrintWriter out = new PrintWriter( new BufferedWriter( new FileWriter( scoreFile ), 10*1024*1024 ) );

		// Without a key file, the line number is the node id and only the rounded estimate is
		// printed. With one, only marked nodes are printed, as "id estimate"; Math.round gives a
		// long, which is cast to int.
		for ( int i = 0; i < algorithm.numNodes; i++ )
		{
			if ( isKeyNode == null )
			{
				out.println( (int) Math.round( algorithm.estimate[ i ] ) );
			}
			// Only key nodes
			else if ( isKeyNode[ i ] )
			{
				out.println( i + " " +  (int) Math.round( algorithm.estimate[ i ] ) );
			}
			
		}
		out.close();
		
		pm.stop();
		
		System.err.println( "done" );
		
  }
}
