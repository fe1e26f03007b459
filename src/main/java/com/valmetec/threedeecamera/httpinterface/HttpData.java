package com.valmetec.threedeecamera.httpinterface;

import java.util.Hashtable;

/**
 * Content, cookies and headers of an HTTP response.
 * 
 */
public class HttpData {
	public String			content;
	/**
	 * Raw Hashtables, so keys and values carry no declared type.
	 */
	public Hashtable		cookies		= new Hashtable();
	public Hashtable		headers		= new Hashtable();
}
