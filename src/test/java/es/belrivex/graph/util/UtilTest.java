/*
 * Checks two utilities by their printed or written text. CreateKeynodesFile turns the lines of a
 * sublist into their line numbers in a list. DumpRankValues dumps stored double scores, optionally
 * restricted to key nodes and labelled.
 */
package es.belrivex.graph.util;

import static org.junit.Assert.assertEquals;

import es.belrivex.TestFiles;

import it.unimi.dsi.fastutil.io.BinIO;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UtilTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void createKeynodesFileWritesTheLineNumbersOfTheSubList() throws Exception {
		File dir = tmp.getRoot();
		File list = TestFiles.write(dir, "list", "a\nb\nc\nd\nc\n");
		File sublist = TestFiles.write(dir, "sublist", "c\na\nz\n");
		String out = TestFiles.output(() -> CreateKeynodesFile.main(new String[] { "-l", list.getPath(), "-s", sublist.getPath() }));
		assertEquals("0\n2\n4\n", out);
	}

	@Test
	public void dumpRankValuesPrintsScoresWithLabelsOrIdsOfKeyNodes() throws Exception {
		File dir = tmp.getRoot();
		String scores = new File(dir, "pr.ranks").getPath();
		// The scores are stored as raw binary doubles, one per node, the form DumpRankValues
		// reads.
		BinIO.storeDoubles(new double[] { 0.5, 0.25, 0.125, 0.125 }, scores);
		File labels = TestFiles.write(dir, "labels", "a\nb\nc\nd\n");
		File keys = TestFiles.write(dir, "keys", "1\n3\n");
		String out = new File(dir, "out").getPath();

		DumpRankValues.main(new String[] { "-o", out, scores });
		assertEquals(Arrays.asList("0.5", "0.25", "0.125", "0.125"), TestFiles.lines(out));
		DumpRankValues.main(new String[] { "-l", labels.getPath(), "-k", keys.getPath(), "-o", out, scores });
		// With labels, each key node's line is its score followed by its label.
		assertEquals(Arrays.asList("0.25 b", "0.125 d"), TestFiles.lines(out));
		String printed = TestFiles.output(() -> DumpRankValues.main(new String[] { "-k", keys.getPath(), scores }));
		// Without -o the lines are printed, and without labels each line is the id followed by the
		// score.
		assertEquals("1 0.25\n3 0.125\n", printed);
	}
}
