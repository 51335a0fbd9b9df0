/*
 * Checks that judging one offer a second time, in both the binary and the graded scheme, replaces
 * its earlier judgement instead of adding a second one.
 */
package de.dfki.sme2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URL;

import org.junit.Test;

public class RelevanceSetTest {
	@Test
	public void judgingAnOfferAgainReplacesItsJudgement() throws Exception {
		URL offer = new URL("http://localhost/a");
		RelevanceSet relSet = new RelevanceSet();
		
		relSet.addAsBinaryRelevant(offer);
		relSet.addAsBinaryIrrelevant(offer);
		relSet.addAsGradedRelevant(offer, "high");
		relSet.addAsGradedIrrelevant(offer);
		
		assertFalse(relSet.isBinaryRelevant(offer));
		assertTrue(relSet.isBinaryIrrelevant(offer));
		// Had the earlier judgement been kept beside the new one, each count would be 2 instead of
		// 1.
		assertEquals(1, relSet.getNumberOfBinaryJudgements());
		assertEquals(1, relSet.getNumberOfGradedJudgements());
	}
}
