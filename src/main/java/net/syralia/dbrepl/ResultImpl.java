package net.syralia.dbrepl;

import net.syralia.appproto.Result;

import org.w3c.dom.Document;

/**
 * Result holding an XML document.
 */
public class ResultImpl implements Result {
	
	
	// Instance variables
	protected Document document = null;
	
	
	/**
	 * Stores the reference given; getDocument returns that same object.
	 */
	public ResultImpl(Document document) {
		this.document = document;
	}
	
	
	// Result implementation
	public Document getDocument() { return this.document; }
	

}
