/*
 * Loads an XML config, preferring a copy in the working directory with the same file name as the
 * classpath template and falling back to the template itself. The constructor reads the template's
 * root version first, then parses the local copy and throws ConfigMismatchException if the two
 * versions differ. Parsing walks the element tree depth-first, recording each leaf element under
 * its slash-joined path and building Items from conf attributes. Reads and edits go through that
 * path map straight into the DOM, which writeToFile serialises back to the local file.
 */
package obrolio.common.config;

import java.io.PrintStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class XMLConfigFile {
	static final Logger logger = LoggerFactory.getLogger(XMLConfigFile.class);
	/**
	 * allowed is the template's version and existing is the local file's version.
	 */
	public static class ConfigMismatchException extends Exception{
		private int allowed;
		private int existing;
		public ConfigMismatchException(int allowed, int existing){
			super();
			this.allowed = allowed;
			this.existing = existing;
		}
		public String toString(){
			return "Local version " + existing + " but needs to be " + allowed;
		}
	}

	
	/**
	 * Chain of elements from the root down to the element being walked; it is used only during
	 * walkElementNode.
	 */
	protected Stack<Element> stack;
	protected Path fileToRead;
	protected String fileName;
	/**
	 * Keys are leaf paths such as "/config/home", and values are the live elements, so edits reach
	 * what writeToFile writes.
	 */
	protected Map<String, Element> map;
	protected Element rootElement;
	
	/**
	 * May hold null entries for leaves without a conf attribute.
	 */
	protected List<Item> itemList;
	
	
	protected XMLConfigFile(String fileInClassPath) throws ConfigMismatchException{
		
		//fileName is the classpath location. fileToRead is under current folder.
		
		//read local xml from the current directory but refer to template from classpath.
		
		// if local exists, read it and compare the version with template.
		// if local doesn't exist, parse the template instead.
		this.fileName = fileInClassPath;
		// Only the file name is kept, so "conf/app.xml" is read locally as "./app.xml".
		Path temp = Paths.get(fileInClassPath);
		String filename = temp.getFileName().toString();
		Path parentFolder = Paths.get(".");
		fileToRead = Paths.get(parentFolder.toString(), filename);
		InputSource is = null;
		try {
			ClassLoader cl = XMLConfigFile.class.getClassLoader();
			URL url = cl.getResource(fileInClassPath);
			if (url ==null){
				logger.error("Error reading config file from classpath" + fileToRead );
				System.exit(-1);
			}
			
			// The template is parsed only for its version; parse later replaces rootElement and
			// builds the map.
			InputSource isTemplate = new InputSource(url.openStream());
			int verTemplate = parseVersion(isTemplate);
			
			if (Files.exists(fileToRead)){
				is = new InputSource(Files.newInputStream(fileToRead));
				int verLocal = parse(is);
				if (verLocal != verTemplate)
					throw new ConfigMismatchException(verTemplate, verLocal);
			}else{
				is = new InputSource(url.openStream());
				parse(is);
			}
		} catch (Exception ex) {
			// Other failures are only logged, so map and itemList stay null if parse never ran.
			if(ex instanceof ConfigMismatchException)
				throw (ConfigMismatchException)ex;
			logger.error("Error loading config file:" + fileInClassPath, ex);
		}
		logger.warn(fileToRead.toAbsolutePath().normalize().toString());
	}
	
	public boolean exists(){
		return Files.exists(fileToRead);
	}
	/**
	 * Serialises rootElement with default Transformer settings, overwriting the local file; any
	 * failure ends the process.
	 */
	public void writeToFile() {
		try {
			DOMSource source = new DOMSource(rootElement);
			PrintStream ps = new PrintStream( fileToRead.toFile() );
			StreamResult result = new StreamResult( ps );
			

			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			Transformer transformer = transformerFactory.newTransformer();
			transformer.transform( source, result );
			ps.close();
		} catch (Exception ex ) {
			logger.error("Error writing config file:" + fileToRead, ex);
			System.exit(-1);
		}
	}
	
	/**
	 * A missing or non-numeric version attribute makes Integer.parseInt throw, which the
	 * constructor catches.
	 */
	protected int parseVersion(InputSource is) throws Exception{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		//no external entities
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		DocumentBuilder builder = factory.newDocumentBuilder();
		Document doc = builder.parse(is);
		rootElement = doc.getDocumentElement();
		String versionStr = rootElement.getAttribute("version");
		return Integer.parseInt(versionStr);
	}
	
	/**
	 * Replaces stack, map and itemList on each call, so only the last parsed document is indexed.
	 */
	protected int parse(InputSource is) throws Exception{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		//no external entities
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		DocumentBuilder builder = factory.newDocumentBuilder();

		Document doc = builder.parse(is);
		
		rootElement = doc.getDocumentElement();
		String versionStr = rootElement.getAttribute("version");
		int ver = Integer.parseInt(versionStr);
		
		stack = new Stack<>();
		map = new HashMap<>();
		itemList = new LinkedList<>();
		
		
		
		walkElementNode(rootElement);
		return ver;
	}
	/**
	 * Pushes node, recurses into each child element, and treats a node with no element children as
	 * a leaf; for example, <config version="1"><home conf="dir">x</home></config> yields a DirItem
	 * at "/config/home".
	 */
	private void walkElementNode(Element node){
		stack.push(node);
		NodeList list = node.getChildNodes();
		
		boolean isTerminalElement = true;
		//if it has a child element, it is not a terminal element. It has only text nodes.
		for (int i=0; i<list.getLength(); i++) {
			Node childNode = list.item(i);
			if(childNode.getNodeType() == Node.ELEMENT_NODE){
				isTerminalElement = false;
				walkElementNode((Element)childNode);
			}
		}
		if(isTerminalElement){
			StringBuilder sb = new StringBuilder();
			// Stack iterates from bottom to top, so the path is built root first.
			for (Iterator<Element> it = stack.iterator(); it.hasNext();){
				Element el = it.next();
				sb.append("/").append(el.getNodeName());
			}
			
			//required attributes:
			NamedNodeMap nodeMap = node.getAttributes();
			// Only a conf attribute creates the item. default, title and major fill in that item,
			// and without conf they are ignored and a null goes into itemList.
			Item item = null;
			int length = nodeMap.getLength();
			for (int i = 0; i < length; i++) {
				Node attribNode = nodeMap.item(i);
				// Attributes that come before conf in nodeMap's order are skipped as well.
				if(item == null && !attribNode.getNodeName().equals("conf"))
					continue;
				
				switch(attribNode.getNodeName()){
					case "conf":
						switch(attribNode.getNodeValue()){
							case "dir":{
								item = new DirItem(sb.toString(), node);
								break;
							}
							default:
								item = new Item(sb.toString(), node);
						}
						break;
					case "default":
						item.defaultValue = attribNode.getNodeValue();
						break;
					case "title":
						item.title = attribNode.getNodeValue();
						break;
					// Presence alone sets major; the attribute's value is ignored.
					case "major":
						item.major = true;
						break;
				}
			}
			// Every leaf is mapped, even without conf; a sibling with the same path replaces the
			// earlier entry here, while itemList keeps both.
			map.put(sb.toString(), node);
			itemList.add(item);
		}
		stack.pop();
	}
	
	
	/**
	 * Returns the leaf's text, or null when the path was not recorded by parse.
	 */
	public synchronized String getNodeValue(String xpath){
		Element el = map.get(xpath);
		if(el != null)
			return el.getTextContent();
		return null;
	}
	/**
	 * The path must be one recorded by parse; otherwise el is null and setTextContent throws.
	 */
	public synchronized void setNodeValue(String xpath, String value){
		Element el = map.get(xpath);
		el.setTextContent(value);
	}
	
	
	/**
	 * Returns null for an unknown or empty value; otherwise the path is resolved against the
	 * working directory, so "../data" run from /app gives /data.
	 */
	public Path getAsPath(String item){
		String str = getNodeValue(item);
		if(str == null || str.isEmpty())
			return null;
		return Paths.get(str).toAbsolutePath().normalize();
	}
	
	/**
	 * Returns a new array, which may contain nulls from leaves without conf.
	 */
	public Item[] getItems(){
		return itemList.toArray(new Item[0]);
	}
 }
