package obrolio.common.config;

import org.w3c.dom.Element;

//A config item taken from a terminal element of the config xml



public class Item{
	public final String path;	//xpath
	public String validator;
	public String defaultValue;
	public String title;
	/**
	 * True when a major attribute is present, whatever its value.
	 */
	public boolean major;
	protected Element el;
	
	public Item(String path, Element el){
		this.path = path;
		this.el = el;		
	}
	

	/**
	 * Writes straight into the DOM element, so writeToFile saves it.
	 */
	public void setValue(String str){
		el.setTextContent(str);
	}
}
