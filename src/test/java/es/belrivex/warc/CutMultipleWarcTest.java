/*
 * Writes two small WARC files, plain or gzipped, each with an .idx of record offsets. It adds a
 * range file listing both and a prefix map of five URLs, then runs CutMultipleWarc for one URL and
 * checks what it prints. Global ids 0 and 1 sit in the first file and 2 to 4 in the second.
 */
package es.belrivex.warc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import es.belrivex.TestFiles;

import it.unimi.dsi.fastutil.io.BinIO;
import it.unimi.dsi.fastutil.io.FastByteArrayInputStream;
import it.unimi.dsi.law.warc.io.GZWarcRecord;
import it.unimi.dsi.law.warc.io.WarcRecord;
import it.unimi.dsi.util.ImmutableExternalPrefixMap;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.util.Arrays;
import java.util.Date;
import java.util.UUID;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CutMultipleWarcTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Writes the records of the given global ids to base.warc[.gz], with its .idx of offsets. */
	private void warc(String base, boolean gzip, int from, int to) throws Exception {
		String name = base + ".warc" + (gzip ? ".gz" : "");
		FileOutputStream data = new FileOutputStream(name);
		DataOutputStream index = new DataOutputStream(new FileOutputStream(name + ".idx"));
		long offset = 0;
		for (int id = from; id < to; id++) {
			// A GZWarcRecord writes each record gzipped.
			WarcRecord record = gzip ? new GZWarcRecord() : new WarcRecord();
			record.header.recordType = WarcRecord.RecordType.RESPONSE;
			record.header.subjectUri = URI.create("http://host/" + id);
			record.header.creationDate = new Date();
			record.header.contentType = WarcRecord.ContentType.HTTP;
			record.header.recordId = UUID.randomUUID();
			// The block is an HTTP response whose body names the id, so the output can be searched
			// for "page number N".
			record.block = new FastByteArrayInputStream(("HTTP/1.0 200 OK\r\n\r\npage number " + id).getBytes("ASCII"));
			// The record is written to a buffer first, so its size is known before the next offset
			// is computed.
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			record.write(bytes);
			// Each index entry is the byte offset where its record starts, written before the size
			// is added. For example the first record is at 0 and the second at the first record's
			// length.
			index.writeLong(offset);
			offset += bytes.size();
			bytes.writeTo(data);
		}
		data.close();
		index.close();
	}

	private String cut(boolean gzip, String url) throws Exception {
		File dir = tmp.newFolder();
		String a = new File(dir, "a").getPath(), b = new File(dir, "b").getPath();
		warc(a, gzip, 0, 2);
		warc(b, gzip, 2, 5);
		// Each line gives a file's record count, 2 and 3, followed by its base path, matching the
		// two warc calls above.
		File ranges = TestFiles.write(dir, "ranges", "2 " + a + "\n3 " + b + "\n");
		String map = new File(dir, "urls.map").getPath();
		BinIO.storeObject(new ImmutableExternalPrefixMap(Arrays.asList("http://host/0", "http://host/1", "http://host/2", "http://host/3", "http://host/4")), map);
		// -z tells the tool the WARC files are gzipped, and args is final so that the lambda below
		// can use it.
		final String[] args = gzip ? new String[] { "-z", "-m", map, "-g", ranges.getPath(), url } : new String[] { "-m", map, "-g", ranges.getPath(), url };
		return TestFiles.output(() -> CutMultipleWarc.main(args));
	}

	@Test
	public void printsTheRecordOfTheUrlFromTheWarcThatHoldsIt() throws Exception {
		String out = cut(false, "http://host/3");
		assertTrue(out, out.startsWith("warc/"));
		assertTrue(out, out.contains(" http://host/3 ") && out.contains("page number 3"));
		// Exactly one "warc/" occurrence means a single record was printed.
		assertEquals(out, 1, out.split("warc/").length - 1);
	}

	@Test
	public void readsGzippedWarcsAndPrintsThemPlain() throws Exception {
		String out = cut(true, "http://host/1");
		assertTrue(out, out.startsWith("warc/"));
		assertTrue(out, out.contains(" http://host/1 ") && out.contains("page number 1"));
	}

	@Test
	public void printsNothingForAnUnknownUrl() throws Exception {
		assertEquals("", cut(false, "http://elsewhere/"));
	}

	@Test
	public void printsNothingWithoutTheUrlMapOrTheRangeFile() throws Exception {
		File ranges = TestFiles.write(tmp.getRoot(), "ranges", "1 " + new File(tmp.getRoot(), "a").getPath() + "\n");
		// This run gives the range file but no URL map, and the next one gives a map path but no
		// range file; both are expected to print nothing.
		assertEquals("", TestFiles.output(() -> CutMultipleWarc.main(new String[] { "-g", ranges.getPath(), "http://host/0" })));
		assertEquals("", TestFiles.output(() -> CutMultipleWarc.main(new String[] { "-m", "urls.map", "http://host/0" })));
	}
}
