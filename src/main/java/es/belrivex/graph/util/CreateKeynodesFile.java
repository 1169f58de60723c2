/*
 * Lists, as zero-based line numbers of a full label list, the labels that also appear in a second
 * sub-list file. The sub-list is read first into a hash map used as a set. The main list is then
 * streamed once, and each line whose exact text is in that set has its line index written to
 * standard output or to the file given with --output. Progress goes to the logger, and warnings
 * and counts go to standard error.
 */
package es.belrivex.graph.util;

import com.martiansoftware.jsap.FlaggedOption;
import com.martiansoftware.jsap.JSAP;
import com.martiansoftware.jsap.JSAPException;
import com.martiansoftware.jsap.JSAPResult;
import com.martiansoftware.jsap.Parameter;
import com.martiansoftware.jsap.SimpleJSAP;

import it.unimi.dsi.Util;
import it.unimi.dsi.logging.ProgressLogger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * Reads a list of string in ordered line by line and a sub-list of those strings and
 * outputs the node-id of the elements in the sub-list. 
 */
public class CreateKeynodesFile {
	private final static Logger LOGGER = Util.getLogger(CreateKeynodesFile.class);

	public static void main(final String[] arg) throws JSAPException, IOException, ClassNotFoundException {

		SimpleJSAP jsap = new SimpleJSAP(CreateKeynodesFile.class.getName(), "Reads a list of strings in order, and a sub-list of those strings, and outputs the node-id of the elements in the sub-list. Useful for creating a 'keynodes' file to print values only for some nodes.",
			new Parameter[] {
				new FlaggedOption("list", JSAP.STRING_PARSER, JSAP.NO_DEFAULT, false, 'l', "list", "File containing the complete list of labels, starting with id=0."),
				new FlaggedOption("sublist", JSAP.STRING_PARSER, JSAP.NO_DEFAULT, false, 's', "sublist", "File containing the sub-list of labels."),
				new FlaggedOption("output", JSAP.STRING_PARSER, JSAP.NO_DEFAULT, false, 'o', "output", "File for writing the node-ids of the sub-list, if omitted will use stdout.")
			}
		);

        JSAPResult jsapResult = jsap.parse(arg);
        // messagePrinted() is true when parsing failed or help was shown, so the tool stops before
        // opening any file.
        if (jsap.messagePrinted())
        	return;
        
        System.err.println("Reading sub-list");
        ProgressLogger pl = new ProgressLogger(LOGGER, 10000);
        pl.start();
        // Read the sub-list, put all of its elements into a structure
		// Structure size can be optimised by using a Bloom filter instead of HashMap
    	BufferedReader sublistReader = new BufferedReader(new InputStreamReader(new FileInputStream(jsapResult.getString("sublist")), "ASCII"), 1024*1024*10);
        String line = null;
        HashMap<String, Boolean> sublist = new HashMap<String, Boolean>();
        int sublistLength = 0;
        while ((line = sublistReader.readLine()) != null) {
        	// A duplicate is reported but stored only once, while sublistLength still counts it.
        	// For example, lines "a" and "a" give a length of 2 and a map size of 1.
        	if (sublist.containsKey(line)) System.err.println("Warning! Duplicate entry found in sublist: " + line);
        	sublist.put(line, Boolean.TRUE);
        	sublistLength++;
        	pl.update();
        }
        pl.stop();
        sublistReader.close();
        if (sublistLength == 0)
        	System.err.println("Warning! Zero items read from sublist");
        else
        	System.err.println("Sublist length: " + sublistLength);
        
        // Read a line from the complete list. If the line is in sub-list, print out the line number.
        PrintWriter out = new PrintWriter(System.out);
        String outputFilename = null;
        // When --output is given, a file writer with a 10 MiB buffer replaces the standard-output
        // writer.
        if ((outputFilename = jsapResult.getString("output")) != null) out = new PrintWriter(new BufferedWriter(new FileWriter(outputFilename),1024*1024*10));
    	System.err.println("Reading main list");
        pl = new ProgressLogger(LOGGER, 10000);
        pl.start();
    	BufferedReader mainlistReader = new BufferedReader(new InputStreamReader(new FileInputStream(jsapResult.getString("list")), "ASCII"), 1024*1024*10);
        int writtenItems = 0;
        // nodeid grows on every main-list line, whether it matches or not, so it equals the line's
        // zero-based position. For example, the third line gets id 2.
        int nodeid = 0;
        while ((line = mainlistReader.readLine()) != null) {
        	// Lines are compared as whole strings without their line terminators. A label that
        	// occurs twice in the main list is written twice.
        	if (sublist.containsKey(line))	{
        		out.println(nodeid);
        		writtenItems++;
        	}
        	nodeid++;
        	pl.update();
        }
        mainlistReader.close();
        // Closing flushes the buffered writer, so without this call any pending ids would not be
        // written.
        out.close();
        pl.stop();
        // writtenItems counts matching main-list lines, which can differ from sublistLength.
        if (writtenItems == 0)
        	System.err.println("Warning! Zero items from sublist found in main list");
        else
        	System.err.println("Items from sublist found on mainlist: " + writtenItems);
	}
}
