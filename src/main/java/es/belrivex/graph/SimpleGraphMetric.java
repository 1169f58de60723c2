/*
 * Holds static state shared by node-metric programs: an offline graph, an optional key-node filter
 * and one buffered output file. The calls must run in this order: loadOfflineGraph sets graph and
 * numNodes, readKeyNodes sizes its array from numNodes, openOutput creates the writer and the
 * logger, and each writeOutput and closeOutput uses them. If no key nodes are read, every
 * writeOutput call prints a bare value line. Otherwise only key nodes are printed, each prefixed
 * by its node id and a space.
 */
package es.belrivex.graph;

import it.unimi.dsi.Util;
import it.unimi.dsi.logging.ProgressLogger;
import it.unimi.dsi.webgraph.ImmutableGraph;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;

import org.apache.log4j.Logger;

public abstract class SimpleGraphMetric {
		/**
		 * Stays null unless readKeyNodes runs, and writeOutput treats null as "write every node".
		 */
		static boolean[] isKeyNode = null;
		protected static ImmutableGraph graph = null;
		static int numNodes = -1;
		static ProgressLogger progressLogger = null;
		public static Logger LOGGER = Util.getLogger( SimpleGraphMetric.class ); 
		static PrintWriter fout = null;

		@SuppressWarnings("unchecked")
		protected static void loadOfflineGraph(String basename) throws ClassNotFoundException, IllegalArgumentException, SecurityException, IllegalAccessException, InvocationTargetException, NoSuchMethodException {

			Class graphClass = Class.forName("it.unimi.dsi.webgraph.ImmutableGraph", true, ClassLoader.getSystemClassLoader());
			// loadOffline is a static method, so the graphClass receiver passed to invoke is
			// ignored.
			graph = (ImmutableGraph) graphClass.getMethod("loadOffline", CharSequence.class).invoke(graphClass, basename);
			numNodes = graph.numNodes();
			System.err.println("Opened a graph with " + numNodes + " nodes");            
		}

		protected static void readKeyNodes(String keyNodesFile) throws NumberFormatException,
				IOException {
					int keyNodesCount = 0;
			System.out.print("Loading key nodes ... ");
			// numNodes must already be set by loadOfflineGraph, since its initial -1 makes this
			// allocation throw NegativeArraySizeException.
			isKeyNode = new boolean[numNodes];
			for (int i=0;i < numNodes; i++) isKeyNode[i] = false;
			BufferedReader reader = new BufferedReader(new FileReader(new File(keyNodesFile)));
			String line = null;
			try {
				while ((line = reader.readLine()) != null) { 
				    // Each line must hold one node id in 0..numNodes-1; a non-numeric line or an
				    // id outside that range throws. A repeated id is counted again in
				    // keyNodesCount.
				    isKeyNode[Integer.parseInt(line)] = true; 
				    keyNodesCount++;
				}
			} finally {
				reader.close();
			}
			System.out.println(keyNodesCount + " nodes read.");
		}

		protected static void openOutput(String fileout) throws IOException {
			progressLogger = new ProgressLogger( LOGGER, 10000 );
			// Uses a 10 MiB write buffer, so output is only sure to reach the file after
			// closeOutput.
			fout = new PrintWriter(new BufferedWriter(new FileWriter(fileout),10*1024*1024));
			System.err.println("Writing values to " + fileout);
			progressLogger.start();
		}

		static void writeOutput(int nodeid, String text) {
			if (isKeyNode == null) {
				fout.println(text);
				progressLogger.update();
			}
			else if (isKeyNode[nodeid]) {
					fout.print(nodeid); fout.print(" ");
					fout.println(text);
					progressLogger.update();
			}
		}
		
		static void writeOutput(int nodeid, int val1) {
			if (isKeyNode == null) {
				fout.println(val1);
				progressLogger.update();
			}
			else if (isKeyNode[nodeid]) {
					fout.print(nodeid); fout.print(" ");
					fout.println(val1);
					progressLogger.update();
			}
		}

		protected static void writeOutput(int nodeid, double val1) {
			if (isKeyNode == null) {
				fout.println(val1);
				progressLogger.update();
			}
			else if (isKeyNode[nodeid]) {
					fout.print(nodeid); fout.print(" ");
					fout.println(val1);
					progressLogger.update();
			}
		}

		static void writeOutput(int nodeid, int val1, int val2) {
			if (isKeyNode == null) {
				fout.print(val1); fout.print(" ");
				fout.println(val2);
				progressLogger.update();
			}
			else if (isKeyNode[nodeid]) {
					fout.print(nodeid); fout.print(" ");
					fout.print(val1); fout.print(" ");
					fout.println(val2);
					progressLogger.update();
			}
		}

		protected static void closeOutput() {
			// Closing fout flushes the large buffer. Without this call, the tail of the output can
			// be lost.
			progressLogger.done();
			fout.close();
		}

}
