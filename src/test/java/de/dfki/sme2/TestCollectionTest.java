/*
 * Tests how TestCollection loads, saves, splits and checks relevance data, using XML files written
 * into a temporary folder. The collection is read from a plain offer list, a directory layout, or
 * binary and graded relevance exports. Helpers write the files and build offer fragments. Each
 * test then parses what it wrote and asserts the resulting offers, requests and judgements.
 */
package de.dfki.sme2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TestCollectionTest {
	/**
	 * TemporaryFolder gives each test a fresh root directory and deletes it afterwards, so files
	 * written by one test never reach another.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	
	/**
	 * Writes the content as UTF-8 under the folder root, first creating any missing parent
	 * directories so that nested paths such as services/owls/a.owls work; returns the path that
	 * parse takes.
	 */
	private String write(String fileName, String content) throws IOException {
		File file = new File(folder.getRoot(), fileName);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return file.getPath();
	}
	
	/**
	 * Builds one binary rating; the assertions below expect relevant "1" to mark the offer
	 * relevant and "0" to mark it irrelevant.
	 */
	private static String offer(String uri, String relevant) {
		return "<offer><uri>" + uri + "</uri><relevant>" + relevant + "</relevant></offer>";
	}
	
	/**
	 * Builds one graded rating from a grade name and its value; the value must parse as a number,
	 * as the request with "much" shows.
	 */
	private static String gradedOffer(String uri, String grade, String value) {
		return "<offer><uri>" + uri + "</uri><grade><name>" + grade + "</name><value>" + value + "</value></grade></offer>";
	}
	
	private static URL url(String path) throws IOException {
		return new URL("http://localhost/" + path);
	}
	
	@Test
	public void mainSavesWhatItLoads() throws IOException {
		String in = write("in.xml", "<testcollection><name>Sample</name><type>OWL-S</type>"
				+ "<authors>A. Author</authors><description>Three offers</description>"
				+ "<offers><offer><uri>http://localhost/o1</uri></offer><offer><uri>http://localhost/o2</uri></offer>"
				+ "<offer><uri>http://localhost/o3</uri></offer></offers>"
				+ "<relevancegradeexport><binaryrelevanceset><request><uri>http://localhost/q1</uri><ratings>"
				+ offer("http://localhost/o1", "1") + offer("http://localhost/o2", "0") + offer("http://localhost/o3", "0")
				+ "</ratings></request></binaryrelevanceset></relevancegradeexport></testcollection>");
		String out = new File(folder.getRoot(), "out.xml").getPath();
		
		// main reads the first path and writes the collection to the second; parsing that output
		// then checks that no field or judgement was lost.
		TestCollection.main(new String[] {in, out});
		
		TestCollection tc = TestCollection.parse(out);
		assertEquals("Sample", tc.getName());
		assertEquals("OWL-S", tc.getType());
		assertEquals("A. Author", tc.getAuthors());
		assertEquals("Three offers", tc.getDescription());
		assertEquals(new HashSet<URL>(Arrays.asList(url("o1"), url("o2"), url("o3"))), tc.getServiceOffers());
		assertEquals(1, tc.getNumberOfRequests());
		RelevanceSet relSet = tc.getRelevanceSet(url("q1"));
		assertTrue(relSet.isBinaryRelevant(url("o1")));
		assertTrue(relSet.isBinaryIrrelevant(url("o2")));
		assertTrue(relSet.isBinaryIrrelevant(url("o3")));
		// Complete because each of the three offers carries a binary judgement for the only
		// request.
		assertTrue(tc.isBinaryComplete());
	}
	
	@Test
	public void plainCollectionSkipsMalformedOfferAndIsNamedAfterItsFile() throws IOException {
		TestCollection tc = TestCollection.parse(write("dataxml.xml", "<testcollection><offers>"
				+ "<offer><uri>not a url</uri></offer><offer><uri>http://localhost/o1</uri></offer>"
				+ "</offers></testcollection>"));
		
		// With no name element, the collection takes its file name without the .xml extension.
		assertEquals("dataxml", tc.getName());
		// The offer whose uri is not a valid URL is dropped without failing the whole parse.
		assertEquals(1, tc.getNumberOfServiceOffers());
		assertTrue(tc.getServiceOffers().contains(url("o1")));
	}
	
	@Test
	public void proprietaryLayoutMarksOffersInTheRelevanceSetRelevant() throws IOException {
		// The proprietary element switches to a directory layout beside the XML: services/owls
		// holds offers, queries/owls holds requests, and a file relevance_sets/q-<query>/<service>
		// marks that service relevant for that query.
		String xml = write("tc.xml", "<testcollection><proprietary/></testcollection>");
		for (String service : new String[] {"a.owls", "b.owls", "c.owls"}) {
			write("services/owls/" + service, "");
		}
		write("queries/owls/r1.owls", "");
		write("queries/owls/r2.owls", "");
		write("relevance_sets/q-r1.owls/a.owls", "");
		
		TestCollection tc = TestCollection.parse(xml);
		
		File services = new File(folder.getRoot(), "services/owls");
		File queries = new File(folder.getRoot(), "queries/owls");
		assertEquals(3, tc.getNumberOfServiceOffers());
		assertEquals(2, tc.getNumberOfRequests());
		// In this layout offers and requests are keyed by the file URLs of their paths, so the
		// test builds its keys the same way.
		RelevanceSet r1 = tc.getRelevanceSet(new File(queries, "r1.owls").toURI().toURL());
		assertTrue(r1.isBinaryRelevant(new File(services, "a.owls").toURI().toURL()));
		// Offers with no file in r1's relevance set directory become irrelevant judgements.
		assertTrue(r1.isBinaryIrrelevant(new File(services, "b.owls").toURI().toURL()));
		assertTrue(r1.isBinaryIrrelevant(new File(services, "c.owls").toURI().toURL()));
		// A query without a relevance_sets directory gets no judgements at all, not even
		// irrelevant ones.
		assertEquals(0, tc.getRelevanceSet(new File(queries, "r2.owls").toURI().toURL()).getNumberOfBinaryJudgements());
	}
	
	@Test
	public void binaryExportCutsAnchorsAndMergesEntriesOfOneRequest() throws IOException {
		TestCollection tc = TestCollection.parse(write("tc.xml", "<testcollection><relevancegradeexport><binaryrelevanceset>"
				+ "<request><uri>http://localhost/q1#Request</uri><ratings>" + offer("http://localhost/a#Service", "1") + "</ratings></request>"
				+ "<request><uri>http://localhost/q1#Other</uri><ratings>" + offer("http://localhost/b", "0") + "</ratings></request>"
				+ "</binaryrelevanceset></relevancegradeexport></testcollection>"));
		
		// Both request URIs become q1 once the part after # is cut, so they merge into one
		// request; offer URIs lose their anchors too, giving a and b.
		assertEquals(1, tc.getNumberOfRequests());
		assertEquals(new HashSet<URL>(Arrays.asList(url("a"), url("b"))), tc.getServiceOffers());
		RelevanceSet relSet = tc.getRelevanceSet(url("q1"));
		assertTrue(relSet.isBinaryRelevant(url("a")));
		assertTrue(relSet.isBinaryIrrelevant(url("b")));
	}
	
	@Test
	public void gradedExportJudgesEachOfferAndSkipsRequestsWithBadValues() throws IOException {
		TestCollection tc = TestCollection.parse(write("tc.xml", "<testcollection><relevancegradeexport><relevancegrades><scale><services>"
				+ "<request><uri>http://localhost/q1</uri>" + gradedOffer("http://localhost/a", "high", "1.0")
				+ gradedOffer("http://localhost/b", "none", "0") + "</request>"
				+ "<request><uri>http://localhost/q2</uri>" + gradedOffer("http://localhost/a", "high", "much") + "</request>"
				+ "</services></scale></relevancegrades></relevancegradeexport></testcollection>"));
		
		// q2 is dropped as a whole because its grade value "much" is not a number.
		assertEquals(1, tc.getNumberOfRequests());
		assertEquals(2, tc.getRelevanceSet(url("q1")).getNumberOfGradedJudgements());
		// Graded ratings fill only the graded judgements and leave the binary ones empty.
		assertEquals(0, tc.getRelevanceSet(url("q1")).getNumberOfBinaryJudgements());
		assertTrue(tc.isGradedComplete());
		tc.addServiceOffer(url("c"));
		// Graded completeness needs a graded judgement of every offer for every request, and the
		// new offer c has none.
		assertFalse(tc.isGradedComplete());
	}
	
	@Test
	public void nFoldSplitsOffersIntoDisjointFoldsRepeatably() throws IOException {
		// Ten offers; query "all" judges every offer relevant, while "one" judges only o0
		// relevant.
		TestCollection tc = new TestCollection();
		tc.setName("tc");
		RelevanceSet allRelevant = new RelevanceSet();
		RelevanceSet oneRelevant = new RelevanceSet();
		for (int i = 0; i < 10; i++) {
			tc.addServiceOffer(url("o" + i));
			allRelevant.addAsBinaryRelevant(url("o" + i));
			oneRelevant.addAsBinaryIrrelevant(url("o" + i));
		}
		oneRelevant.addAsBinaryRelevant(url("o0"));
		tc.addQuery(url("all"), allRelevant);
		tc.addQuery(url("one"), oneRelevant);
		
		// The fixed seed 42 makes the random split repeat, which the last assertion relies on.
		Collection<TestCollection> folds = tc.nFold(3, 42L);
		
		assertEquals(3, folds.size());
		Set<Integer> sizes = new HashSet<Integer>();
		Set<URL> covered = new HashSet<URL>();
		int withOne = 0;
		for (TestCollection fold : folds) {
			sizes.add(fold.getNumberOfServiceOffers());
			covered.addAll(fold.getServiceOffers());
			assertTrue(fold.getQueries().contains(url("all")));
			if (fold.getQueries().contains(url("one"))) {
				withOne++;
				assertTrue(fold.getServiceOffers().contains(url("o0")));
			}
		}
		// Ten offers in three folds give sizes 4, 3 and 3, so the set of sizes is {3, 4}.
		assertEquals(new HashSet<Integer>(Arrays.asList(3, 4)), sizes);
		assertEquals(tc.getServiceOffers(), covered);
		// "all" is in every fold, but "one" is kept only in the single fold holding o0, its only
		// relevant offer.
		assertEquals(1, withOne);
		// Compared as sets of offer sets, so the order of the folds does not matter.
		assertEquals(splits(folds), splits(tc.nFold(3, 42L)));
	}
	
	private static Set<Set<URL>> splits(Collection<TestCollection> folds) {
		Set<Set<URL>> result = new HashSet<Set<URL>>();
		for (TestCollection fold : folds) {
			result.add(new HashSet<URL>(fold.getServiceOffers()));
		}
		return result;
	}
	
	@Test
	public void binaryCompletenessNeedsAJudgementPerOffer() throws IOException {
		TestCollection tc = new TestCollection();
		// With no offers and no queries there is nothing left unjudged, so an empty collection
		// counts as complete.
		assertTrue(tc.isBinaryComplete());
		
		tc.addServiceOffer(url("a"));
		tc.addServiceOffer(url("b"));
		RelevanceSet relSet = new RelevanceSet();
		relSet.addAsBinaryRelevant(url("a"));
		tc.addQuery(url("q1"), relSet);
		// Offer b has no judgement for q1 yet.
		assertFalse(tc.isBinaryComplete());
		
		// The test expects the collection to see this later change to the set it was given.
		relSet.addAsBinaryIrrelevant(url("b"));
		assertTrue(tc.isBinaryComplete());
	}
	
	@Test
	public void parseReturnsNullForMissingOrMalformedFiles() throws IOException {
		// Both a file that does not exist and XML whose name element is never closed give null
		// rather than an exception.
		assertNull(TestCollection.parse(new File(folder.getRoot(), "missing.xml").getPath()));
		assertNull(TestCollection.parse(write("broken.xml", "<testcollection><name>x</testcollection>")));
	}
}
