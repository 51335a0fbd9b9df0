package de.dfki.sme2;

import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * The relevance judgements of one query. An offer holds at most one binary and at most one graded
 * judgement; judging it again replaces the earlier one, so the counts are the numbers of offers
 * judged.
 */
public class RelevanceSet {
	private Logger logger = Logger.getLogger(getClass());
	private Set<URL> binaryRelevants = new HashSet<URL>();
	private Set<URL> binaryIrrelevants = new HashSet<URL>();
	// offer to the name of its grade
	private Map<URL, String> gradedRelevants = new HashMap<URL, String>();
	private Set<URL> gradedIrrelevants = new HashSet<URL>();
	// grade name to gain
	private Map<String, Double> grades = new HashMap<String, Double>();
	
	public void addAsBinaryRelevant(URL offer) {
		binaryIrrelevants.remove(offer);
		binaryRelevants.add(offer);
	}
	
	public void addAsBinaryIrrelevant(URL offer) {
		binaryRelevants.remove(offer);
		binaryIrrelevants.add(offer);
	}
	
	public boolean isBinaryRelevant(URL offer) {
		return binaryRelevants.contains(offer);
	}
	
	public boolean isBinaryIrrelevant(URL offer) {
		return binaryIrrelevants.contains(offer);
	}
	
	public Collection<URL> getBinaryRelevants() {
		return binaryRelevants;
	}
	
	public Collection<URL> getBinaryIrrelevants() {
		return binaryIrrelevants;
	}
	
	public int getNumberOfBinaryJudgements() {
		return binaryRelevants.size() + binaryIrrelevants.size();
	}
	
	/**
	 * Records a grade of the scale; a grade defined again takes the new gain.
	 */
	public void addGrade(String gradeName, Double gain) {
		grades.put(gradeName, gain);
	}
	
	public void addAsGradedRelevant(URL offer, String gradeName) {
		gradedIrrelevants.remove(offer);
		gradedRelevants.put(offer, gradeName);
	}
	
	public void addAsGradedIrrelevant(URL offer) {
		gradedRelevants.remove(offer);
		gradedIrrelevants.add(offer);
	}
	
	public int getNumberOfGradedJudgements() {
		return gradedRelevants.size() + gradedIrrelevants.size();
	}
}
