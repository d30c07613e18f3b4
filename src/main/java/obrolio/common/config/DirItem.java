/*
 * Marks a config leaf whose conf attribute is dir; otherwise behaves like Item.
 */
package obrolio.common.config;

import org.w3c.dom.Element;

public class DirItem extends Item{

	public DirItem(String xpath, Element el) {
		super(xpath, el);
	}

}
