/*
 * Computes truncated PageRank, in which the random-surfer mass reaching each node along paths of
 * length at most the truncation is left out of the score. init seeds every node with a normalized
 * share, and each step pushes the current level's mass one hop along the out-links. Levels beyond
 * the truncation are added into the score. main parses the options and loads the graph. It runs
 * init and then a fixed number of steps, writes the score vector, and optionally writes the nodes
 * sorted by score and each node's rank position. init must run before step, because step reuses
 * the arrays that init allocates and the level vector that init seeds.
 */
package es.belrivex.graph.pagerank;

import gnu.getopt.Getopt;
import gnu.getopt.LongOpt;

import it.unimi.dsi.Util;
import it.unimi.dsi.logging.ProgressLogger;
import it.unimi.dsi.webgraph.ImmutableGraph;
import it.unimi.dsi.webgraph.LazyIntIterator;
import it.unimi.dsi.webgraph.NodeIterator;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Vector;

import org.apache.log4j.Logger;

/** Compute TruncatedPageRank of a graph.
 *
 */

public class TruncatedPageRank {
    /**
     * Accumulated result: the sum of the level vectors from iteration truncation+1 onward, or from
     * level 0 when truncation is 0.
     */
    public double score[] = null;
    /**
     * r is the mass at the current level, that is at walk length equal to iteration; aux is
     * scratch that collects the mass arriving at each node during one step.
     */
    public double r[], aux[];
    public ImmutableGraph graph;
    public int numNodes;
    public double residual;
    /**
     * Count of completed steps, compared with truncation to decide whether the current level
     * counts toward the score.
     */
    public int iteration;
    public double alpha;
    public boolean reverse = false;
    public final static int DEFAULT_ITERATIONS = 50;
    public final static double DEFAULT_ALPHA = 0.85D;
    public final static boolean DEFAULT_CONSIDER_DANGLING_NODES = true;
    /**
     * Number of leading levels left out of the score; 0 keeps every level, 1 drops the direct
     * neighbours, 2 also drops the neighbours of neighbours, and so on.
     */
    public int truncation;
    /**
     * When true, the mass of nodes with no out-links is spread evenly over all nodes; otherwise it
     * leaves the system at each step.
     */
    public boolean consider_dangling_nodes;

    public TruncatedPageRank(ImmutableGraph graph, double alpha,int truncation, boolean consider_dangling_nodes ) {
        this.graph = graph;
        this.numNodes = graph.numNodes();
        this.alpha = alpha;
	this.truncation = truncation;
	this.consider_dangling_nodes=consider_dangling_nodes;
        // With alpha of 1 or more, 1-alpha is zero or negative, so the level masses alpha^k no
        // longer form a convergent series summing to 1.
        if (alpha >= 1) throw new IllegalArgumentException("Alpha must be less than 1");
    }
    
    public final static Logger LOGGER = Util.getLogger(TruncatedPageRank.class);
    
    /** Initializes the internal status. */
    public void init() {
        // The arrays are allocated only on the first call, so calling init again reuses them and
        // just resets their contents.
        if (score == null) {
            score = new double[numNodes];
            r = new double[numNodes];
            aux = new double[numNodes];
        }
		final NodeIterator it1 = graph.nodeIterator();
		System.err.print("Initializing computation for "+ numNodes + " nodes: ");
		// Scales the seed so that the kept levels sum to 1: level k holds C*alpha^k in total, and
		// the sum from k=T+1 to infinity is C*alpha^(T+1)/(1-alpha). For alpha=0.85 and T=1,
		// C=0.15/0.7225≈0.2076, so level 2 carries 0.15 and all later levels together carry 1.
		double normalization_constant;
		if(truncation==0)
			normalization_constant=1-alpha;
		else
			normalization_constant=(1-alpha)/Math.pow(alpha,truncation + 1);
		System.err.println("Normalization constant = "+normalization_constant);
		
		final ProgressLogger pm = new ProgressLogger( LOGGER, 10000 ); 
		pm.start();
		// Init vectors
		while( it1.hasNext() ){
			int i = it1.nextInt();
			// Level 0 gives every node the same share of the normalization constant.
			r[i] = normalization_constant / numNodes;
			// Level 0 is path length 0, so it enters the score only when nothing is truncated.
			if(truncation==0) 
				score[i] = r[i];	
			else
				score[i]=0.0;
			if (numNodes > 100) pm.update();
		}
		// Resetting the counter here restarts the truncation window, so the steps that follow
		// recompute the levels from the seed.
		iteration = 0;
		pm.stop();
		System.err.println("done");
    }

    public void clear() {
    }

    /** Performs one iteration step. */
    public void step() throws IOException {
	iteration++;
	System.err.println("Iteration " + iteration );
	// Reset vector
	Arrays.fill(aux, 0.0);
	// While iteration ≤ truncation the new level is still computed and propagated but not added to
	// score.
	if(iteration<=truncation)
		System.out.println("  THIS ITERATION IS TRUNCATED");

        int j;
        double dangling_score=0.0D; 

        LazyIntIterator it1; // LazyIntIterator for neighborhood of j
        final NodeIterator jt = graph.nodeIterator();
			
	// Calculation step
		System.err.print("  Calculation step: ");
		final ProgressLogger pm = new ProgressLogger( LOGGER, 10000 ); // Creates a progress logger
		pm.start();
		
        while (jt.hasNext()) {
		j=jt.nextInt();
		int d = jt.outdegree();
		// A node with no out-links gives r[j]/numNodes to every node; this amount is added
		// uniformly in the summation step.
		if(consider_dangling_nodes && d==0)
            		dangling_score+=(r[j]/numNodes);
		// For a dangling node the iterator returns -1 at once, so r[j]/d is never evaluated with d
		// equal to 0.
		it1 = jt.successors();  // Nodes that j points to
		int t;
        	while((t = it1.nextInt()) != -1) 
			aux[t] += r[j]/d;	
		if (numNodes > 100)  pm.update();
	}
	pm.stop();
	System.err.println("done");
	// Sums the absolute score of all nodes after this step; with dangling nodes considered, it
	// approaches 1 as the iterations grow.
	double l1norm=0;
	
	// Summation step (combines score vector with aux vector)
	System.err.print("  Sumation step: ");
	pm.start();
	double contrib_this_level=0.0D;
	for( j = 0; j < numNodes; j++ ){
		// The new level is the incoming mass plus the dangling share, damped by alpha; r is
		// overwritten because only the latest level is needed for the next step.
		r[j] = (alpha * (aux[j] + dangling_score));
		// Keeps only levels beyond the truncation, matching the normalization chosen in init.
		if(iteration>truncation)
		{
			score[j] += r[j];
			contrib_this_level+=r[j];
		}
		// Measured over every node, including during truncated iterations, when score is still all
		// zeros for truncation > 0.
		l1norm+=Math.abs(score[j]);
       		if (numNodes > 100) pm.update();
 	}
	pm.stop();
	System.err.println("done");
	System.err.println("  Contribution of this level to the score="+contrib_this_level);
	System.err.println("  L1 norm of score vector (goes to 1.0)="+l1norm);
    }

	
    public static void main( final String[] arg ) throws IOException, ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        int iterations = DEFAULT_ITERATIONS;
        double alpha = DEFAULT_ALPHA;
	boolean consider_dangling_nodes= DEFAULT_CONSIDER_DANGLING_NODES;
        boolean load_offline = false;      
	boolean omit_rank_file=false;
	boolean omit_sorted_file=false;
	// -1 marks an unset value; the truncation option is mandatory, and main refuses to run without
	// it.
	int truncation=-1; 
	String keynodes = null; // Filename with key nodes (we output the score only for them)
	String outbasename=null;
	Class graphClass = null;
		
	LongOpt[] longopts = {
	     new LongOpt("help", LongOpt.NO_ARGUMENT, null, 'h'),
	     new LongOpt("iterations", LongOpt.REQUIRED_ARGUMENT, null, 'i'),
	     new LongOpt("alpha", LongOpt.REQUIRED_ARGUMENT, null, 'w'), // pagerank damping parameter
	     new LongOpt("dangling", LongOpt.REQUIRED_ARGUMENT, null, 'd'), // consider dangling nodes
	     new LongOpt("truncation", LongOpt.REQUIRED_ARGUMENT, null, 't'), // truncation of the first levels
	     new LongOpt("load-offline", LongOpt.NO_ARGUMENT, null, 'o'),
	     new LongOpt("outbasename", LongOpt.REQUIRED_ARGUMENT, null, 'b'), // output basename
	     new LongOpt("omit-sorted-file", LongOpt.NO_ARGUMENT, null, 's'), // do not write the docids sorted by rank
	     new LongOpt("omit-rank-file", LongOpt.NO_ARGUMENT, null, 'r'), // do not write the rank of each document
	     new LongOpt("key", LongOpt.REQUIRED_ARGUMENT, null, 'k'), 
	     new LongOpt("graph-class", LongOpt.REQUIRED_ARGUMENT, null, 'g'), 
	};
		
	// Both -w and -a set alpha, but only -w has a long form (--alpha); -h prints usage and ends
	// main.
	Getopt g = new Getopt("TruncatedPageRank", arg, "i:w:a:g:t:d:hok:b:rs",longopts);
	g.setOpterr( true );
	
	int ch;
	while((ch = g.getopt()) != -1) {
	    switch(ch) {
	    case 'i':
			iterations = Integer.parseInt(g.getOptarg());
			break;
	    case 'o':
			load_offline = true;
			break;
	   case 's':
			omit_sorted_file= true;
			break;
	    case 'r':
			omit_rank_file = true;
			break;
	    case 'w':
	    case 'a':
			alpha = Double.parseDouble(g.getOptarg());
			break;
            case 'd':
			// Only the value 1 turns dangling handling on; any other integer turns it off.
			consider_dangling_nodes = Integer.parseInt(g.getOptarg()) == 1;
			break;
	    case 'k':
			keynodes = g.getOptarg();
			break;
            case 't':
			truncation=Integer.parseInt(g.getOptarg());
			break;
	    case 'b':
			outbasename = g.getOptarg();
			break;
	    case 'g':
			// The named class is initialized and loaded through the system class loader, so it
			// must be on the classpath.
			graphClass = Class.forName(g.getOptarg(), true, ClassLoader.getSystemClassLoader());
			break;
	    case 'h':
			System.err.println("Usage: TruncatedPageRank -t TRUNCATION [OPTIONS] GRAPHFILE");
			System.err.println("Calculates the TruncatedPageRank algorithm on a graph.");
			System.err.println("GRAPHFILE is a basename from which suitable file names will be stemmed.");
			System.err.println("");
			System.err.println("Mandatory arguments:");
			System.err.println("  -t, --truncation           truncation of the first levels");
			System.err.println("                             0 = no truncation");
			System.err.println("                             1 = ignore neighbors");
			System.err.println("                             2 = ignore neighbors and neighbors of neighbors");
			System.err.println("                             etc...");
			System.err.println("");
			System.err.println("Optional arguments:");
			System.err.println("  -i, --iterations           number of iteratiosn (default: 50)");
			System.err.println("  -a, --alpha                pagerank damping (default: 0.85)");
			System.err.println("  -d [0,1], --dangling       consider dangling nodes (default: true)");
			System.err.println("  -g, --graph-class          class to use for loading the graph");
			System.err.println("                             (e.g.: it.unimi.dsi.webgraph.cosin.CosinGraph)");
			System.err.println("  -o, --load-offline         do not load the graph on memory"+
							   " (required in large graphs)");
			System.err.println("  -r, --omit-rank-file       do not create file with the rank"+
					   		   " (position) of each document");
			System.err.println("  -s, --omit-sorted-file     do not create file with the docids sorted by rank");
			System.err.println("  -k, --key FILE             write in the output only a subset of node-ids specified"+
				   			   " in FILE");
			System.err.println("  -b, --outbasename FILE     output basename for writing results");
			System.err.println("");
			System.err.println("Help:");
			System.err.println("  -h, --help                 print this help screen");
			System.err.println("");

	    	    	return;
	    }
	}

	String basename=null;
    	ImmutableGraph graph = null;
    	/* Exactly one additional argument (the graph basename) is required. */
    	if( arg.length - g.getOptind() == 1 ) {
        
		// The single remaining non-option argument is the graph basename, which also becomes the
		// output basename unless -b was given.
		basename = arg[ g.getOptind() ];
	  	 if(outbasename==null)
			outbasename=basename;
		// the truncation parameter is mandatory
		if (truncation==-1) 
		{
			System.err.println("You must specify the truncation parameter (see --help)");
			return;
		}
        }
	else
        {
            System.err.println("Wrong number (" + (arg.length - g.getOptind()) + ") of arguments (see --help).");
    	    return;
        }
	System.out.println("Loading graph (you may need to use -o if the graph is large to avoid memory errors)");
	// Calls the static load or loadOffline(CharSequence) of the chosen class; the first argument
	// to invoke is ignored for a static method.
	if (graphClass != null)
		graph = (ImmutableGraph)graphClass.getMethod(load_offline ? "loadOffline" : "load", CharSequence.class).invoke(graphClass, basename);
	else
		if (load_offline)
			graph = ImmutableGraph.loadOffline( basename );
	else
		graph = ImmutableGraph.load( basename );
	System.out.println("Alpha (damping factor)="+alpha);
	System.out.println("Number of iterations="+iterations);
	System.out.println("Consider dangling nodes="+consider_dangling_nodes);
	System.out.println("Truncation (ignore nodes closer than distance)="+truncation);
	System.out.println("  truncation=0 => no truncation");
	System.out.println("  truncation=1 => ignore neighbors");
	System.out.println("  truncation=2 => ignore neighbors and neighbors of neighbors ... and so on");

		
	TruncatedPageRank tpr = new TruncatedPageRank(graph, alpha, truncation, consider_dangling_nodes );
	// Null means no key file, in which case every node is written; otherwise only the flagged
	// nodes are written.
	boolean isKeyNode[]=null; // Whether a n is a key node
	if(keynodes !=null) {
		int keyNodesCount = 0;
		System.out.print("Loading key nodes ... ");
		isKeyNode = new boolean[tpr.numNodes];
		for(int i = 0; i < tpr.numNodes; i++) isKeyNode[i] = false; // Init
		BufferedReader reader = new BufferedReader(new FileReader(new File(keynodes))); 
		String line = null;
		while ((line = reader.readLine()) != null) {
			// Each line must hold one integer node id in [0, numNodes); a repeated id is counted
			// again in keyNodesCount but sets the same flag.
			isKeyNode[Integer.parseInt(line)] = true;
			keyNodesCount++;
		}	
		reader.close(); // Close key nodes file
		System.out.println(keyNodesCount + " nodes read.");
	}

	System.out.println("Requesting memory (remember to specify -Xmx1000M or more in the input)");
	// Seeds level 0; each step() that follows computes the next level, so iterations steps cover
	// path lengths up to iterations.
	tpr.init();
        for(int i = 0; i < iterations; i++) {
            System.err.println();	
	    tpr.step();
            System.err.println();	
	}
		
	/* Once the iteration is over, we write the score vector in the requested
	 * file (as text, one value per line). */
         final ProgressLogger pm = new ProgressLogger( LOGGER, 10000);  
	// Encodes the run parameters in the output names, e.g. alpha 0.85, 50 iterations, truncation 2
	// gives truncated_pagerank_0.85_50_2, with _no-dangling-nodes appended when dangling handling
	// is off.
	String desc="truncated_pagerank_"+alpha+"_"+iterations+"_"+truncation;
	 if(!consider_dangling_nodes)
		desc+="_no-dangling-nodes";
         String scoreFile = outbasename + "_" + desc + ".double";
	 System.err.print("Writing scores to " + scoreFile +" :");
	 pm.start();
	 PrintWriter out = new PrintWriter( new BufferedWriter( new FileWriter( scoreFile ), 10485760 ) );
	 for( int n = 0; n < tpr.numNodes; n++ ){
      		// Without a key file, line n holds node n's score; with one, each line is "id score"
      		// for flagged nodes only, so line positions no longer match node ids.
      		if(isKeyNode==null)
			out.println( tpr.score[n]);
		else 
			if(isKeyNode[n] == true)
				out.println(n + " " + tpr.score[n]);
		 // For small graphs every score is also echoed to standard output.
		 if(tpr.numNodes < 1000) {
			 if(n == 0) System.out.println();
			 System.out.println("score["+n+"]="+tpr.score[n]);
		 }
		 if (tpr.numNodes > 100) pm.update();
     	}
     out.close();
     pm.stop();
     System.err.println("done");

	// Sorting is needed by both the sorted-id file and the rank file, so it runs only if at least
	// one of them is requested.
	if(!omit_rank_file || !omit_sorted_file )
	{				
		// (2) Write files with relation between document and ranks
    		// Example: given a doc1 > doc3 > doc 2 (DESC)
		// (!omit_sorted_file) sorted_docids will contain: doc1, doc3 and doc2 (in that order)
		// (!omit_rank_file) rank will contain: rank[doc1] = 0, rank[doc2] = 2 and rank[doc3] = 1

		System.err.print("Sorting nodes by rank ... ");
		Vector<Integer> sorted_docids = new Vector<Integer>(tpr.numNodes);
		for( int n = 0; n < tpr.numNodes; n++ )
			sorted_docids.add(n, n);
		// Highest score first, with ties in ascending node id, so repeated runs give the same
		// order.
		Collections.sort(sorted_docids, new RankComparator(tpr.score));
		System.err.println("done");
	  	// Release the computation object to save memory
	  	int numNodes=tpr.numNodes;
	 	// numNodes is copied first because the computation object and its arrays become
	 	// unreachable here, while sorted_docids still holds the order.
	 	tpr=null;	
		  
	  	if(!omit_sorted_file)
	  	{
	       		String sortedFile= outbasename +"_"+ desc + ".docid_sorted";
			System.err.print("The sorted file contains the nodeids of the elements, "+
		 			"starting by the one with the highest score");
			System.err.print("Writing sorted docids to " + sortedFile +" :");
			pm.start();
			out = new PrintWriter( new BufferedWriter( new FileWriter( sortedFile ), 10485760 ) );
		 	for( int n = 0; n < numNodes; n++ ){
				out.println( sorted_docids.elementAt(n));
				if(numNodes > 100) pm.update();
			}
			out.close();
			pm.stop();
			System.err.println("done");
	  	}
	  	if(!omit_rank_file){
	       		String rankFile= outbasename +"_"+ desc + ".rank";
		 	int rank[] = new int[numNodes];
		 	for(int n = 0; n < numNodes; n++) 
				rank[sorted_docids.elementAt(n).intValue()] = n; 
	  		System.err.print("The rank file contains the rank (position) of each document,"+ 
		 		" starting with docid 0");
			System.err.print("Writing ranks to " + rankFile +" :");
			pm.start();
			out = new PrintWriter( new BufferedWriter( new FileWriter( rankFile ), 10485760 ) );
		 	for( int n = 0; n < numNodes; n++ ){
				out.println( rank[n]);
				if(numNodes > 100) pm.update();
			}
			out.close();
			pm.stop();
			System.err.println("done");
			}
	}
    }

	
}
