/*
 * Loads a service-retrieval test collection from an XML descriptor, splits it into random folds,
 * and writes it back as XML. `parse` reads the descriptor's top-level elements in order and fills
 * the shared `serviceOffers` set and the `queries` map; it calls `proprietaryReadTCData` for a
 * directory layout beside the file and `parseSWSRATExport` for embedded relevance judgements.
 * `nFold` builds new collections from this instance's binary judgements. `save` writes name,
 * metadata, offers and binary judgements in the same element layout that `parse` reads back.
 */
package de.dfki.sme2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class TestCollection {
	private Logger logger = Logger.getLogger(getClass()); 
	/**
	 * Offers gathered from every source; being a set, an offer listed in several places is kept
	 * once.
	 */
	private Collection<URL> serviceOffers = new HashSet<URL>();
	/**
	 * Maps each request URL to its relevance judgements; the key set is the set of queries.
	 */
	private Map<URL, RelevanceSet> queries = new HashMap<URL, RelevanceSet>();
	/**
	 * Stays null until a `name` element is read; `parse` then falls back to the file name.
	 */
	private String name = null;
	private String type = "";
	private String description = "";
	private String authors = "";
	
	public void addServiceOffer(URL offer) {
		serviceOffers.add(offer);
	}
	
	public Collection<URL> getServiceOffers() {
		return serviceOffers;
	}
	
	public int getNumberOfServiceOffers() {
		return serviceOffers.size();
	}
	
	public int getNumberOfRequests() {
		return queries.size();
	}
	
	public void addQuery(URL query, RelevanceSet relevanceSet) {
		queries.put(query, relevanceSet);
	}
	
	public Collection<URL> getQueries() {
		return queries.keySet();
	}
	
	public RelevanceSet getRelevanceSet(URL query) {
		return queries.get(query);
	}
	
	public String getAuthors() {
		return authors;
	}

	public void setAuthors(String authors) {
		this.authors = authors;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
	
	/**
	 * True when each query's binary judgement count equals the number of offers, and also true
	 * when there are no queries at all.
	 */
	public boolean isBinaryComplete() {
		for (RelevanceSet relSet : queries.values()) {
			if (relSet.getNumberOfBinaryJudgements() != serviceOffers.size()) {
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Same check as the binary variant, using the graded judgement counts.
	 */
	public boolean isGradedComplete() {
		for (RelevanceSet relSet : queries.values()) {
			if (relSet.getNumberOfGradedJudgements() != serviceOffers.size()) {
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Returns null when the XML cannot be read or parsed, or no parser can be built; those
	 * failures are logged. Later top-level elements can overwrite fields set by earlier ones.
	 */
	public static TestCollection parse(String xmlFileName) {
		TestCollection tc = new TestCollection();
		
		try {
			File xmlFile = new File(xmlFileName);
			// The path is made absolute first so that it surely contains a separator before the
			// substring below, e.g. "/data/tc/tc.xml" gives the directory "/data/tc".
			xmlFileName = xmlFile.getAbsolutePath();			
			String path = xmlFileName.substring(0, xmlFileName.lastIndexOf(File.separator));
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// do not resolve external entities
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = dbf.newDocumentBuilder();
			Document doc = builder.parse(xmlFileName);
			
			NodeList nodes = doc.getDocumentElement().getChildNodes();
			for (int i = 0; i < nodes.getLength(); i++) {
				Node configNode = nodes.item(i);
				
				if (configNode.getNodeType() == Node.ELEMENT_NODE) {
					String configNodeName = configNode.getNodeName();
					
					if (configNodeName.equals("proprietary")) { 
						// The directory layout is resolved relative to the descriptor's folder,
						// not to the working directory.
						tc.proprietaryReadTCData(path);
					}
					else if (configNodeName.equals("type")) {
						tc.type = configNode.getTextContent();
					}
					else if (configNodeName.equals("authors")) {
						tc.authors = configNode.getTextContent();
					}
					else if (configNodeName.equals("description")) {
						tc.description = configNode.getTextContent();
					}
					else if (configNodeName.equals("name")) {
						tc.name = configNode.getTextContent();
					}
					else if (configNodeName.equals("relevancegradeexport")) {
						tc.parseSWSRATExport(configNode);
					}
					else if (configNodeName.equals("offers")) {
						NodeList offerNodes = configNode.getChildNodes();
						for (int j = 0; j < offerNodes.getLength(); j++) {
							if (offerNodes.item(j).getNodeType() != Node.ELEMENT_NODE) {
								continue;
							}
							Element offerNode = (Element)offerNodes.item(j);
							// Only the first `uri` element below each offer is used; a bad URL is
							// logged and that offer is skipped.
							String offer = offerNode.getElementsByTagName("uri").item(0).getTextContent();
							try {
								URL offerUrl = new URL(offer);
								tc.serviceOffers.add(offerUrl);
							}
							catch (MalformedURLException e) {
								tc.logger.warn("Unable to add service offer " + offer + ".", e);
							}
						}
					}
				}
			}
			
			if (tc.name == null) {
				// Falls back to the file name with a trailing ".xml" removed, e.g. "tc.xml"
				// becomes "tc"; the match is case-sensitive, so "tc.XML" is kept whole.
				tc.name = xmlFile.getName().replaceFirst("\\.xml$", "");
			}
			
			return tc;
		} catch (SAXException e) {
			tc.logger.warn("Parsing error while processing " + xmlFileName +
					".", e);
		} catch (IOException e) {
			tc.logger.warn("File " + xmlFileName +
					" not found. Unable to parse test collection file", e);
		} catch (ParserConfigurationException e) {
			tc.logger.warn("Unable to create XML parser.", e);
		}
		
		return null;
	}
	
	/**
	 * Handles the `binaryrelevanceset` and `relevancegrades` children; other children, including
	 * text nodes named "#text", are passed over. A request already present reuses its existing
	 * set, so judgements from both sections for the same URL merge into one set.
	 */
	private void parseSWSRATExport(Node rootNode) {
		NodeList childNodes = rootNode.getChildNodes();
		for (int i = 0; i < childNodes.getLength(); i++) {
			Node node = childNodes.item(i);
			String nodeName = node.getNodeName();
			
			// parse <binaryrelevanceset> node
			if (nodeName.equals("binaryrelevanceset")) {
				NodeList requestNodes = node.getChildNodes();
				
				for (int j = 0; j < requestNodes.getLength(); j++) {
					try {
						if (requestNodes.item(j).getNodeType() == Node.ELEMENT_NODE) {
							Element requestNode = (Element)requestNodes.item(j);
							URL requestUrl = new URL(requestNode.getElementsByTagName("uri").item(0).getTextContent().split("#")[0]);
							RelevanceSet relevanceSet = getRelevanceSet(requestUrl);
							// A new set is stored only by `addQuery` at the end; if a later offer
							// fails, a new request is dropped, but changes to an existing set and
							// offers already added stay.
							if (relevanceSet == null) {
								relevanceSet = new RelevanceSet();
							}
							
							// `getElementsByTagName` searches all descendants, so offers nested at
							// any depth under the request are collected.
							NodeList offerNodes = requestNode.getElementsByTagName("offer");
							for (int k = 0; k < offerNodes.getLength(); k++) {
								Element offerNode = (Element)offerNodes.item(k);
								
								// retrieve service URI
								URL offerUrl = new URL(offerNode.getElementsByTagName("uri").item(0).getTextContent().split("#")[0]);
								
								// retrieve relevance decision
								boolean relevant = offerNode.getElementsByTagName("relevant").item(0).getTextContent().equals("1");
								
								// add to relevance set
								if (relevant) {
									// Only the exact text "1" in `relevant` counts as relevant;
									// any other text, such as "true" or " 1", is taken as
									// irrelevant.
									relevanceSet.addAsBinaryRelevant(offerUrl);
								} else {
									relevanceSet.addAsBinaryIrrelevant(offerUrl);
								}
								
								// Offers named only in judgements also become service offers of
								// the collection.
								addServiceOffer(offerUrl);
							}
							
							addQuery(requestUrl, relevanceSet);
						}
					} catch (Exception e) {
						logger.warn("Unable to read request from <binaryrelevanceset> tag.", e);
					}
				}
			}
			
			// parse <relevancegrades> node
			if (nodeName.equals("relevancegrades")) {
				// retrieve previously defined grades
				Element scaleNode = (Element)((Element)node).getElementsByTagName("scale").item(0);
				
				// retrieve requests
				NodeList requestNodes = scaleNode.getElementsByTagName("services").item(0).getChildNodes();
				// Requests are read from the `services` element under the first `scale`, and each
				// request is wrapped in its own try so one bad request does not stop the rest.
				for (int j = 0; j < requestNodes.getLength(); j++) {
					try {
						if (requestNodes.item(j).getNodeType() == Node.ELEMENT_NODE) {
							Element requestNode = (Element)requestNodes.item(j);
							URL requestUrl = new URL(requestNode.getElementsByTagName("uri").item(0).getTextContent().split("#")[0]);
							RelevanceSet relevanceSet = getRelevanceSet(requestUrl);
							if (relevanceSet == null) {
								relevanceSet = new RelevanceSet();
							}
							
							NodeList offerNodes = requestNode.getElementsByTagName("offer");
							for (int k = 0; k < offerNodes.getLength(); k++) {
								Element offerNode = (Element)offerNodes.item(k);
								
								// retrieve service URI
								URL offerUrl = new URL(offerNode.getElementsByTagName("uri").item(0).getTextContent().split("#")[0]);
								
								// retrieve relevance decision
								Element gradeNode = (Element)offerNode.getElementsByTagName("grade").item(0);
								String gradeName = gradeNode.getElementsByTagName("name").item(0).getTextContent();
								Double gain = new Double(gradeNode.getElementsByTagName("value").item(0).getTextContent());
								// The grade name and its numeric value are registered for every
								// offer, so the same grade may be added many times.
								relevanceSet.addGrade(gradeName, gain);
								
								// add to relevance set
								if (gain == 0) {
									// A gain of zero, written e.g. "0" or "0.0", marks the offer
									// as irrelevant; any other value counts as relevant under its
									// grade name.
									relevanceSet.addAsGradedIrrelevant(offerUrl);
								} else {
									relevanceSet.addAsGradedRelevant(offerUrl, gradeName);
								}
								
								addServiceOffer(offerUrl);
							}
							
							addQuery(requestUrl, relevanceSet);
						}
					} catch (Exception e) {
						logger.warn("Unable to read request from <relevancegrades> tag.", e);
					}
				}
			}
		}
	}
	
	/**
	 * Expects `services`, `queries` and `relevance_sets` folders under the given directory; the
	 * first two are each entered one level deeper through their first listed entry.
	 */
	private void proprietaryReadTCData(String directory) {
		// find all service offers
		File offerDir = new File(directory + File.separator + "services");
		
		// Uses the first name that `list()` returns, so the chosen subfolder depends on the
		// listing order.
		offerDir = new File(offerDir.getAbsolutePath() + File.separator + offerDir.list()[0]);
		File[] services = offerDir.listFiles();
		for (File service : services) {
			try {
				if (service.isFile()) {
					serviceOffers.add(service.toURI().toURL());
				}
			} catch (MalformedURLException e) {
				logger.warn("Service offer " + service + " is no valid URL.", e);
			}
		}
		
		// find all request files
		File requestDir = new File(directory + File.separator + "queries");
		requestDir = new File(requestDir.getAbsolutePath() + File.separator + requestDir.list()[0]);
		File[] requests = requestDir.listFiles();
		for (File request : requests) {
			try {
				if (request.isFile()) {
					// Every request file starts with an empty relevance set; queries with no
					// matching relevance folder keep it empty.
					queries.put(request.toURI().toURL(), new RelevanceSet());
				}
			} catch (MalformedURLException e) {
				logger.warn("Request " + request + " is no valid URL.", e);
			}
		}
		
		// find query-specific relevance sets
		File relevanceSetsDir = new File(directory + File.separator + "relevance_sets");
		
		// All keys are inserted before this loop, so only the stored sets are changed while
		// iterating.
		for (URL query : queries.keySet()) {
			// find relevance set for the query
			String queryPath = query.getPath();
			String fileName = queryPath.substring(queryPath.lastIndexOf('/') + 1);
			
			for (String relDir : relevanceSetsDir.list()) {
				// The text after the first '-' is compared with the query's file name, e.g.
				// "01-q1.owls" matches "q1.owls"; a name without '-' is compared whole because
				// `indexOf` gives -1.
				String relName = relDir.substring(relDir.indexOf('-') + 1);
				
				if (fileName.equals(relName)) {
					File relSetDir = new File(directory + File.separator + "relevance_sets" + File.separator + relDir);
					for (String relFile : relSetDir.list()) {
						try {
							// Relevant offers are rebuilt from the offer folder and the file's
							// name, so they only match entries of `serviceOffers` when the file
							// names are the same.
							queries.get(query).addAsBinaryRelevant(new File(offerDir.toString() + File.separator + relFile).toURI().toURL());
						} catch (MalformedURLException e) {
							logger.warn("No valid service URL for " + relFile + " could be constructed.", e);
						}
					}
					
					// remaining service offers must be irrelevant therefore
					for (URL offer : serviceOffers) {
						// Must run after all relevant files are added, because every offer not yet
						// marked relevant is marked irrelevant here.
						if (!queries.get(query).isBinaryRelevant(offer)) {
							queries.get(query).addAsBinaryIrrelevant(offer);
						}
					}
					
					// Stops at the first matching relevance folder.
					break;
				}
			}
		}
	}
	
	/**
	 * `n` must be positive; zero divides by zero. With 10 offers and n = 3, foldSize is 3 and
	 * overhang 1, so fold 1 gets 4 offers and folds 2 and 3 get 3 each.
	 */
	public Collection<TestCollection> nFold(int n, long randomSeed) {
		int foldSize = serviceOffers.size() / n;
		int overhang = serviceOffers.size() % n;
		// Offers are drawn from this copy without replacement, so folds never share an offer and
		// together hold every offer. Repeating a seed repeats the draws only if the copy has the
		// same order.
		LinkedList<URL> tmpOffers = new LinkedList<URL>(serviceOffers);
		HashSet<TestCollection> resultTCs = new HashSet<TestCollection>();
		Random rnd = new Random(randomSeed);
		
		for (int i = 0; i < n; i++) {
			TestCollection tc = new TestCollection();
			// The type and any graded judgements are not carried into the folds.
			tc.setName(this.name + " fold " + (i + 1));
			tc.setDescription("Automatically derived from " + this.name + ".");
			tc.setAuthors(this.authors);
			
			int mod = (i < overhang ? 1 : 0);
			for (int j = 0; j < foldSize + mod; j++) {
				int offerIndex = rnd.nextInt(tmpOffers.size());
				tc.addServiceOffer(tmpOffers.get(offerIndex));
				tmpOffers.remove(offerIndex);
			} 
			
			for (URL query : queries.keySet()) {
				RelevanceSet relSet = new RelevanceSet();
				
				Set<URL> binaryRelevants = new HashSet<URL>();
				Set<URL> binaryIrrelevants = new HashSet<URL>();
				
				Collection<URL> reducedOffers = tc.getServiceOffers();
				// Offers judged neither relevant nor irrelevant for the query are left out of the
				// fold's set.
				for (URL offer : reducedOffers) {
					if (this.queries.get(query).isBinaryRelevant(offer)) {
						binaryRelevants.add(offer);
					} else if (this.queries.get(query).isBinaryIrrelevant(offer)) {
						binaryIrrelevants.add(offer);
					}
				}
				
				for (URL offer : binaryRelevants) {
					relSet.addAsBinaryRelevant(offer);
				}
				
				for (URL offer : binaryIrrelevants) {
					relSet.addAsBinaryIrrelevant(offer);
				}
				
				// only add query if there is at least one relevant service offer
				if (!binaryRelevants.isEmpty()) {
					tc.addQuery(query, relSet);
				}
			}
			
			// ignore empty test collections
			if (!tc.queries.isEmpty()) {
				// The result may hold fewer than `n` folds, and as a hash set it does not keep
				// fold order.
				resultTCs.add(tc);
			}
		}
		
		return resultTCs;
	}
	
	/**
	 * Only binary judgements are written; graded judgements are not saved. Failures are logged,
	 * not thrown, so callers cannot tell whether the file was written.
	 */
	public void save(String fileName) {
		try {
			Document xml = null;
			Element tc = null;
			
			// initialize document
			xml = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			
			// create root node
			tc = xml.createElement("testcollection");
			xml.appendChild(tc);
			
			// Name is written only when set; authors, type and description start as empty strings
			// and are always written.
			if (this.name != null) {
				Element name = xml.createElement("name");
				name.appendChild(xml.createTextNode(this.name));
				tc.appendChild(name);
			}
			
			Element authors = xml.createElement("authors");
			authors.appendChild(xml.createTextNode(this.authors));
			tc.appendChild(authors);
			
			Element type = xml.createElement("type");
			type.appendChild(xml.createTextNode(this.type));
			tc.appendChild(type);
			
			Element description = xml.createElement("description");
			description.appendChild(xml.createTextNode(this.description));
			tc.appendChild(description);
			
			Element offers = xml.createElement("offers");
			tc.appendChild(offers);
			
			for (URL offerUrl : serviceOffers) {
				Element offer = xml.createElement("offer");
				offers.appendChild(offer);
				Element uri = xml.createElement("uri");
				uri.appendChild(xml.createTextNode(offerUrl.toString()));
				offer.appendChild(uri);
			}
			
			// store relevance tuples in sws-rat binary relevance set file format
			Element exports = xml.createElement("relevancegradeexport");
			tc.appendChild(exports);
			Element binSets = xml.createElement("binaryrelevanceset");
			exports.appendChild(binSets);
			
			for (Map.Entry<URL, RelevanceSet> entry : this.queries.entrySet()) {
				URL requestUrl = entry.getKey();
				RelevanceSet relSet = entry.getValue();
				Element request = xml.createElement("request");
				binSets.appendChild(request);
				
				// The request's `uri` is appended before `ratings`, so on reading back, the first
				// `uri` below the request is the request's own.
				Element reqUri = xml.createElement("uri");
				reqUri.appendChild(xml.createTextNode(requestUrl.toString()));
				request.appendChild(reqUri);
				Element ratings = xml.createElement("ratings");
				request.appendChild(ratings);
				
				for (URL offerUrl : relSet.getBinaryRelevants()) {
					Element offer = xml.createElement("offer");
					ratings.appendChild(offer);
					Element offerUri = xml.createElement("uri");
					offerUri.appendChild(xml.createTextNode(offerUrl.toString()));
					offer.appendChild(offerUri);
					Element relevant = xml.createElement("relevant");
					relevant.appendChild(xml.createTextNode("1"));
					offer.appendChild(relevant);
				}
				
				for (URL offerUrl : relSet.getBinaryIrrelevants()) {
					Element offer = xml.createElement("offer");
					ratings.appendChild(offer);
					Element offerUri = xml.createElement("uri");
					offerUri.appendChild(xml.createTextNode(offerUrl.toString()));
					offer.appendChild(offerUri);
					Element relevant = xml.createElement("relevant");
					relevant.appendChild(xml.createTextNode("0"));
					offer.appendChild(relevant);
				}
			}
			
			// create XML file from data
			try (FileOutputStream os = new FileOutputStream(new File(fileName))) { 
				Transformer transformer = TransformerFactory.newInstance().newTransformer();
				DOMSource source = new DOMSource(xml);
				StreamResult streamResult = new StreamResult(os);
				
				transformer.transform(source, streamResult);
			} catch (TransformerConfigurationException e) {
				logger.error("Unable to save test collection to " + fileName + ".", e);
			} catch (IOException e) {
				logger.error("Unable to save test collection to " + fileName + ".", e);
			} catch (TransformerException e) {
				logger.error("Unable to save evaluation test collection to " + fileName + ".", e);
			}
			
		} catch (ParserConfigurationException e) {
			logger.error("Unable to save test collection to " + fileName + ".", e);
		}
	}
	
	@Override
	public String toString() {
		// May return null if no name was set.
		return name;
	}
	
	/**
	 * Expects the input descriptor path and the output path as the first two arguments and
	 * rewrites the input in the format `save` produces; exits with status 1 if loading fails.
	 */
	public static void main(String[] args) {
		String input = args[0];
		String output = args[1];
		
		System.out.println("Load test collection from " + input);
		
		TestCollection tc = parse(input);
		if (tc == null) {
			System.err.println("Unable to load test collection from " + input);
			System.exit(1);
		}
		
		System.out.println("Save test collection to " + output);
		
		tc.save(output);
	}
}
