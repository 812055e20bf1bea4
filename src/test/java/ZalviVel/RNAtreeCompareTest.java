/*
 * Drives the structure comparison end to end: each test writes dot-bracket structures to temporary
 * files, runs RNAtreeCompare.main with its flags while System.out is swapped for a buffer, and
 * checks the printed complexities, scores, node lists, mappings, motifs and flipped nodes. A few
 * tests build RNAtree and RNAnode objects directly to check that a tree reused after one
 * comparison gives the same next result, and that node equality goes by index. The
 * invalid-character test starts a separate JVM because that path ends the process with status 1,
 * which would end the test run if called in-process.
 */
package ZalviVel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.HashSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs SimTree through RNAtreeCompare.main on structure files written here, and reads what it prints.
 */
public class RNAtreeCompareTest {

	/**
	 * Each test gets a fresh directory that is deleted afterwards, so files made by write never
	 * clash between tests.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	// A stem over a multi-loop holding one hairpin, against the same with a second hairpin.
	private static final String ONE_HAIRPIN  = "((..((...))..))";
	/**
	 * The second structure adds "...((..))" before the outer closing pairs, which gives the extra
	 * stem and hairpin at indices 5 and 6 in the details test.
	 */
	private static final String TWO_HAIRPINS = "((..((...))...((..))..))";

	/**
	 * Writes one structure per file, with a trailing line break, and returns its path, since
	 * -structures takes one file for each structure.
	 */
	private String write(String structure) throws IOException {
		File f = folder.newFile();
		FileWriter w = new FileWriter(f);
		w.write(structure + "\n");
		w.close();
		return f.getPath();
	}

	/**
	 * The buffer's PrintStream flushes automatically, so everything main prints is captured. The
	 * finally block restores the real stream even if main throws, so later tests print to the
	 * console again.
	 */
	private String run(String... args) {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		try {
			RNAtreeCompare.main(args);
		} finally {
			System.setOut(out);
		}
		return buffer.toString();
	}

	/**
	 * Builds the full twelve-argument command line in a fixed flag order and writes each structure
	 * to its own file.
	 */
	private String compare(String details, String mapping, String motif, String flip, String s1, String s2) throws IOException {
		return run("-details", details, "-mapping", mapping, "-motif", motif, "-flip", flip, "-structures", write(s1), write(s2));
	}

	@Test
	public void comparePrintsComplexitiesAndScores() throws IOException {
		// Complexity is one less than the number of nodes that -details lists: 5 nodes give 4 and
		// 7 nodes give 6.
		String out = compare("no", "no", "2", "0", ONE_HAIRPIN, TWO_HAIRPINS);
		assertTrue(out, out.contains("Complexity of T1: 4\n"));
		assertTrue(out, out.contains("Complexity of T2: 6\n"));
		assertTrue(out, out.contains("Score: 3.7927\n"));
		assertTrue(out, out.contains("Normalized Score: 0.7741\n"));
		assertTrue(out, out.contains("Flipping Nodes: none\n"));
		// With details and mapping off, only the summary lines appear, and "Flipping Nodes" is
		// still printed even with a flip budget of 0.
		assertFalse(out, out.contains("Starting to print"));
		assertFalse(out, out.contains("-->"));
		assertFalse(out, out.contains("Motifs:"));
	}

	@Test
	public void detailsPrintsTheNodesOfBothTrees() throws IOException {
		String out = compare("yes", "no", "2", "0", ONE_HAIRPIN, TWO_HAIRPINS);
		// Nodes are listed from Root at index 0. A MultiLoop's Forks counts the stems around it:
		// the parent stem plus one child gives 2 here, two children give 3 in the second tree, and
		// a hairpin has 1.
		assertTrue(out, out.contains(" - Starting to print the first tree - \n"
				+ "Root - Forks: 2 - Length: 0 - Index: 0\n"
				+ "Stem - Forks: 2 - Length: 3 - Index: 1\n"
				+ "MultiLoop - Forks: 2 - Length: 4 - Index: 2\n"
				+ "Stem - Forks: 2 - Length: 2 - Index: 3\n"
				+ "MultiLoop - Forks: 1 - Length: 3 - Index: 4\n"
				+ " - Finished to print the first tree - \n"));
		assertTrue(out, out.contains(" - Starting to print the second tree - \n"
				+ "Root - Forks: 2 - Length: 0 - Index: 0\n"
				+ "Stem - Forks: 2 - Length: 3 - Index: 1\n"
				+ "MultiLoop - Forks: 3 - Length: 7 - Index: 2\n"
				+ "Stem - Forks: 2 - Length: 2 - Index: 3\n"
				+ "MultiLoop - Forks: 1 - Length: 3 - Index: 4\n"
				+ "Stem - Forks: 2 - Length: 2 - Index: 5\n"
				+ "MultiLoop - Forks: 1 - Length: 2 - Index: 6\n"
				+ " - Finished to print the second tree - \n"));
	}

	@Test
	public void mappingPrintsTheNodePairs() throws IOException {
		String out = compare("no", "yes", "2", "0", ONE_HAIRPIN, TWO_HAIRPINS);
		// The root at index 0 shows null. The lines run to index 6, so the second tree's extra
		// stem and hairpin, 5 and 6, also show null.
		assertTrue(out, out.contains("T1  --> T2 \n-------------\n"
				+ "0 --> null\n1 --> 1\n2 --> 2\n3 --> 3\n4 --> 4\n5 --> null\n6 --> null\n\n"));
		// Nodes 5 and 6 are left unmatched; a stored result of another range must not match them.
		out = compare("no", "yes", "2", "0", "(((..)(.(.))))", "(.((((.)(.)))))");
		assertTrue(out, out.contains("4 --> 6\n5 --> null\n6 --> null\n7 --> 7\n"));
		assertTrue(out, out.contains("Score: 5.9666\n"));
	}

	@Test
	public void motifsAreRunsOfConsecutiveMappedNodes() throws IOException {
		// With a window of 2, the consecutive mapping 1 to 4 forms one motif. A window of 5 is
		// longer than that four-node run, so none is found.
		assertTrue(compare("no", "yes", "2", "1", ONE_HAIRPIN, TWO_HAIRPINS).contains("Motifs: (1-4) \n"));
		// A window larger than the run finds none.
		assertTrue(compare("no", "yes", "5", "1", ONE_HAIRPIN, TWO_HAIRPINS).contains("Motifs: none\n"));
		// The mapping 1, 4, 7, 8 breaks twice: only nodes 3 and 4 are consecutive.
		String out = compare("no", "yes", "2", "0", "(.).((..))", "...(.(.(.)))");
		assertTrue(out, out.contains("1 --> 1\n2 --> 4\n3 --> 7\n4 --> 8\n"));
		assertTrue(out, out.contains("Motifs: (3-4) \n"));
	}

	@Test
	public void unequalRunsSplitIntoStemsAndMotifsBreakAtAGap() throws IOException {
		// "(((" is closed by "))" then ")", and "((" by ")" then "))".
		String out = compare("yes", "yes", "2", "0", "(((..)).)", "((...)(..))");
		// In the first tree, the three opening pairs become two stems of length 2 with a one-base
		// multi-loop between them.
		assertTrue(out, out.contains("Stem - Forks: 2 - Length: 2 - Index: 1\n"
				+ "MultiLoop - Forks: 2 - Length: 1 - Index: 2\n"
				+ "Stem - Forks: 2 - Length: 2 - Index: 3\n"
				+ "MultiLoop - Forks: 1 - Length: 2 - Index: 4\n"));
		assertTrue(out, out.contains("Stem - Forks: 2 - Length: 2 - Index: 1\n"
				+ "MultiLoop - Forks: 3 - Length: 0 - Index: 2\n"
				+ "Stem - Forks: 2 - Length: 1 - Index: 3\n"
				+ "MultiLoop - Forks: 1 - Length: 3 - Index: 4\n"
				+ "Stem - Forks: 2 - Length: 1 - Index: 5\n"
				+ "MultiLoop - Forks: 1 - Length: 2 - Index: 6\n"));
		// 1 + (0.9 * 0.8 + 0.1 * 0) + (1 - 1/3) + 1 for the pairs 1-1, 2-2, 3-5 and 4-6.
		assertTrue(out, out.contains("1 --> 1\n2 --> 2\n3 --> 5\n4 --> 6\n"));
		assertTrue(out, out.contains("Score: 3.3866\n"));
		// The run breaks between 2 --> 2 and 3 --> 5 because the targets skip 3 and 4, which
		// leaves two motifs of two nodes each.
		assertTrue(out, out.contains("Motifs: (1-2) (3-4) \n"));
	}

	@Test
	public void flipMatchesAMirroredMultiLoop() throws IOException {
		String first = "((..((...))..((.....))..))";
		String mirrored = "((..((.....))..((...))..))";
		// Without flips, the mirrored hairpins match only partly and score 5.95 out of a
		// complexity of 6.
		String noFlip = compare("no", "yes", "2", "0", first, mirrored);
		assertTrue(noFlip, noFlip.contains("Score: 5.95\n"));
		assertTrue(noFlip, noFlip.contains("Flipping Nodes: none\n"));
		String flip = compare("no", "yes", "2", "1", first, mirrored);
		// One flip lets the swapped hairpins pair crosswise, so the score reaches the full
		// complexity of 6.
		assertTrue(flip, flip.contains("Score: 6.0\n"));
		assertTrue(flip, flip.contains("Normalized Score: 1.0\n"));
		// Node 2 is the multi-loop whose two hairpins were swapped.
		assertTrue(flip, flip.contains("Flipping Nodes: 2(3-25) \n"));
		assertTrue(flip, flip.contains("3 --> 5\n4 --> 6\n5 --> 3\n6 --> 4\n"));
		// Only a node's whole subtree is flipped: flipping part of it would count nodes 15 and 16 twice.
		String part = compare("no", "no", "2", "1", "(.).((.)((..((.)((.))))))", "(.....).(.((.))((.)))");
		assertTrue(part, part.contains("Score: 9.3714\n"));
	}

	@Test
	public void flipBudgetIsSplitEveryWay() throws IOException {
		// Both mirrored multi-loops lie before the last hairpin, so a full match gives both flips to the first part of a split.
		String out = compare("no", "no", "2", "2", "((.((..((...))..((....))..)).((.((.....)).((......)).)).((...)).))",
				"((.((..((....))..((...))..)).((.((......)).((.....)).)).((...)).))");
		// Both flips are used, nodes 4 and 10, and the score equals the complexity of 16.
		assertTrue(out, out.contains("Score: 16.0\n"));
		assertTrue(out, out.contains("Normalized Score: 1.0\n"));
		assertTrue(out, out.contains("4(6-27) "));
		assertTrue(out, out.contains("10(32-54) "));
	}

	@Test
	public void equalMultiLoopsWithoutUnpairedBasesMatchFully() throws IOException {
		// Two helices side by side: the multi-loop between them has length 0.
		String out = compare("no", "no", "2", "0", "((..))((..))", "((..))((..))");
		// Identical trees score their full complexity and normalize to 1.0, here with a multi-loop
		// of length 0 between the helices.
		assertTrue(out, out.contains("Score: 6.0\n"));
		assertTrue(out, out.contains("Normalized Score: 1.0\n"));
	}

	@Test
	public void aTreeComparedAgainMatchesAFreshTree() throws IOException {
		RNAtree again = new RNAtree();
		RNAtree fresh = new RNAtree();
		RNAtree first = new RNAtree();
		RNAtree second = new RNAtree();
		// The mapping flag is set on both trees so that their Mapping fields can be compared after
		// the run.
		again.setMappingFlag(true);
		fresh.setMappingFlag(true);
		again.RNAtreeBuild(write(TWO_HAIRPINS));
		fresh.RNAtreeBuild(write(TWO_HAIRPINS));
		first.RNAtreeBuild(write(TWO_HAIRPINS));
		second.RNAtreeBuild(write("((..((...))..))((..))"));
		// This first comparison is made only so that the tree carries state from it into the
		// comparison that follows.
		again.RNAtreeEditDistance(first);
		// A delta of 0 demands exactly the same double from the reused tree as from the fresh one.
		assertEquals(fresh.RNAtreeEditDistance(second), again.RNAtreeEditDistance(second), 0);
		assertEquals(fresh.Mapping, again.Mapping);
	}

	@Test
	public void nodesEqualByIndexOnlyToNodes() {
		// The two nodes differ in type but share index 3, so the set lookup must find one through
		// the other.
		RNAnode node = new RNAnode(new RNAnodeType("Stem", 2, 2, null));
		RNAnode other = new RNAnode(new RNAnodeType("MultiLoop", 1, 1, null));
		node.setIndex(3);
		other.setIndex(3);
		assertFalse(node.equals(null));
		assertFalse(node.equals("3"));
		HashSet<RNAnode> nodes = new HashSet<RNAnode>();
		nodes.add(node);
		// The lookup succeeds only if hashCode agrees for the two nodes as well as equals, so both
		// go by index alone.
		assertTrue(nodes.contains(other));
	}

	@Test
	public void lastLineWithoutLineBreakIsRead() throws IOException {
		// This file is written without a trailing line break, and it must give the same score as
		// the version that write produces.
		File f = folder.newFile();
		FileWriter w = new FileWriter(f);
		w.write(ONE_HAIRPIN);
		w.close();
		String out = run("-details", "no", "-mapping", "no", "-motif", "2", "-flip", "0", "-structures", f.getPath(), write(TWO_HAIRPINS));
		assertTrue(out, out.contains("Score: 3.7927\n"));
	}

	@Test
	public void wrongArgumentCountPrintsUsage() {
		// The whole output is compared, so a wrong argument count prints just the usage line and
		// no partial results.
		assertEquals("Usage: SimTree -details <yes|no> -mapping <yes|no> -motif <size of minimal window> -flip <# of flips> -structures <struct.file1 struct.file2>\n",
				run("-structures", "a", "b"));
	}

	@Test
	public void invalidCharacterExitsWithStatusOne() throws Exception {
		// The child JVM runs the same java binary with the same classpath, so it loads the classes
		// under test.
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		Process p = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "ZalviVel.RNAtreeCompare",
				"-details", "no", "-mapping", "no", "-motif", "2", "-flip", "0", "-structures", write("((.x.))"), write(ONE_HAIRPIN)).start();
		InputStream err = p.getErrorStream();
		// The error stream is read fully before waitFor, so the child cannot block on a full pipe.
		// 120 is the character code of the 'x' in the input.
		String stderr = new String(err.readAllBytes());
		assertEquals(1, p.waitFor());
		assertTrue(stderr, stderr.contains("invalid input character: 120"));
	}

	@Test
	public void nonNumericFlipCountFails() throws IOException {
		// run returns normally here, so main reports the non-numeric flip count in its output
		// instead of throwing, and prints no score.
		String out = compare("no", "no", "2", "one", ONE_HAIRPIN, TWO_HAIRPINS);
		assertTrue(out, out.contains("Failed to run on the given structures"));
		assertFalse(out, out.contains("Score:"));
	}
}
