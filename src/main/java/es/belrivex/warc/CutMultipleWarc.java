package es.belrivex.warc;

import com.martiansoftware.jsap.FlaggedOption;
import com.martiansoftware.jsap.JSAP;
import com.martiansoftware.jsap.JSAPResult;
import com.martiansoftware.jsap.Parameter;
import com.martiansoftware.jsap.SimpleJSAP;
import com.martiansoftware.jsap.Switch;
import com.martiansoftware.jsap.UnflaggedOption;

import it.unimi.dsi.fastutil.io.BinIO;
import it.unimi.dsi.fastutil.io.FastBufferedInputStream;
import it.unimi.dsi.fastutil.io.FastBufferedOutputStream;
import it.unimi.dsi.io.FileLinesCollection;
import it.unimi.dsi.law.warc.io.GZWarcRecord;
import it.unimi.dsi.law.warc.io.WarcRecord;
import it.unimi.dsi.logging.ProgressLogger;
import it.unimi.dsi.util.StringMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

public class CutMultipleWarc {

    /** The size of an I/O buffer. */
    final static int IO_BUFFER_SIZE = 64 * 1024;

    /** Cuts the given records out of a WARC file, using its index.
     *
     * 	@param inputStream a stream containing the WARC file that will be cut.
     * 	@param index the random access index matching the WARC file {@code inputStream}.
     * 	@param isGZippedInput true if {@code inputStream} signals a WARC file compressed in GZIP format.
     *  @param isGZippedOutput true if cut documents must be compressed in GZIP format.
     * 	@param record ids of documents to be cut.
     * 	@param recordCount the number of records; may be less that {@code record.length}, but not greater.
     * 	@param out a stream where to write the documents.*/

    public static void run(final FastBufferedInputStream inputStream, final RandomAccessFile index, final boolean isGZippedInput, final boolean isGZippedOutput, final long[] record, final int recordCount, final OutputStream out) throws IOException, WarcRecord.FormatException {

	final WarcRecord inRecord = isGZippedInput ? new GZWarcRecord() : new WarcRecord();
	final WarcRecord outRecord = isGZippedOutput ? new GZWarcRecord() : new WarcRecord();

	final ProgressLogger logger = new ProgressLogger(Logger.getLogger(CutMultipleWarc.class.getName()), 10000, "documents");
	logger.start("Cutting documents");


	for(int i = 0; i < recordCount; i++) {
	    // The index holds one 8-byte long per record, the byte offset of that record in the WARC
	    // file. Record 20 is therefore looked up at index byte 160.
	    index.seek(record[i] * 8);
	    long pos = index.readLong();
	    inputStream.position(pos);
	    // The record object is reused across iterations, so its read state is cleared before each
	    // read.
	    inRecord.resetRead();
	    inRecord.read(inputStream);
	    // Copying into outRecord re-encodes the record with the output compression, whatever the
	    // input's compression is.
	    outRecord.copy(inRecord);
	    outRecord.write(out);
	    logger.lightUpdate();
	}

	logger.stop();
    }

    public static void main(final String[] arg) throws Exception {
	final SimpleJSAP jsap = new SimpleJSAP(CutMultipleWarc.class.getName(),
		"Cuts (that is, extracts record) from a warc file. It requires an index.",
		new Parameter[] {
			new Switch( "gzip", 'z', "gzip", "Tells if the input warc is compressed." ),
	    		new FlaggedOption("urlMap", JSAP.STRING_PARSER, JSAP.NO_DEFAULT, true, 'm', "url-map", "The term map from URL to record number."),
	    		new FlaggedOption("rangeFile", JSAP.STRING_PARSER, JSAP.NO_DEFAULT, true, 'g', "rangeFile", "A file containing the number of URLs in each of a set of WARC files."),
			new UnflaggedOption("recordSpec", JSAP.STRING_PARSER, JSAP.NO_DEFAULT, true, true, "The spec (URL) of the object to be output."),
		}
	);

	final JSAPResult jsapResult = jsap.parse(arg);
	if (jsap.messagePrinted()) return;


	CharSequence [] recordSpec = null;
	if (!jsapResult.userSpecified("recordSpec")) {
	    	throw new IllegalArgumentException("One of the two options recordFile and recordSpec must be set.");
	} else recordSpec = jsapResult.getStringArray("recordSpec");

	final boolean isGZippedInput =  jsapResult.getBoolean( "gzip" );
	
	//Range file: each line holds the number of records in a WARC file and its base name
	String rangeFile = jsapResult.getString("rangeFile");
	CharSequence[] ranges = new FileLinesCollection(rangeFile, "UTF-8").allLines().toArray(new CharSequence[0]);
	int nranges = ranges.length;
	int [] rangeStart = new int[nranges];
	String [] rangeWarcs = new String[nranges];

	// rangeStart is a running sum of the counts, so each WARC file owns a contiguous block of
	// global ids. With lines "100 a" and "50 b", rangeStart is {0, 100}.
	int position = 0;
	for (int i=0; i<nranges; i++) {
		StringTokenizer st = new StringTokenizer(ranges[i].toString());
		rangeStart[i] = position;
		int elementCount = Integer.parseInt(st.nextToken());
		position += elementCount;
		rangeWarcs[i] = st.nextToken();
		System.err.println("DD IDs starting on "+rangeStart[i]+" are associated to "+rangeWarcs[i]);
	}

	final long[] record = new long[ recordSpec.length ];
	
	final StringMap<CharSequence> map = jsapResult.getString("urlMap") == null ? null : (StringMap)BinIO.loadObject(jsapResult.getString("urlMap"));
	
	int fileNum;
	if (recordSpec.length != 1) throw new RuntimeException("Only a single URL can be specified at a time");
	// A negative value means the URL is not in the map, and the program then exits without output.
	int tmpRecord = (int)map.getLong(recordSpec[0]); //get DD ID key from graph labels
	if (tmpRecord < 0)
	    return;
	
	//Several WARC files, each with its own start position in the global numbering
	for (fileNum=0; fileNum<nranges-1 && tmpRecord >= rangeStart[fileNum+1]; fileNum++); //is this the warc where my URL is?
	// Converts the global id into a position inside the chosen file: 120 - 100 = 20.
	record[0] = tmpRecord - rangeStart[fileNum]; //We set the position where the document is located inside the WARC file
	String warcFile = rangeWarcs[fileNum];
	System.err.println("DD Will open record "+record[0]+" of file "+warcFile);
	// The data and index names come from the base name in the range file: base.warc or
	// base.warc.gz, with ".idx" appended for the index.
	final FastBufferedInputStream inputStream = new FastBufferedInputStream(new FileInputStream(new File(warcFile+".warc"+(isGZippedInput ? ".gz" : ""))), IO_BUFFER_SIZE);
	final RandomAccessFile index = new RandomAccessFile(new File(warcFile+".warc"+(isGZippedInput ? ".gz" : "")+".idx"), "r");

	final FastBufferedOutputStream out = new FastBufferedOutputStream(System.out, IO_BUFFER_SIZE);
	// The output is always uncompressed and holds exactly one record.
	run(inputStream, index, isGZippedInput, false, record, 1, out);
	inputStream.close();
	index.close();
	out.close();


    }

}
