/*
 * Pairs a MIME type with a character encoding that defaults to UTF-8; the two-argument constructor
 * may set the encoding to null.
 */
package com.telbetra.web;

import java.nio.charset.StandardCharsets;

public class ContentType {

	public String contentType;
	public String encoding = StandardCharsets.UTF_8.toString();
	
	public ContentType(String contentType) {
		
		this.contentType = contentType;
	}
	
	public ContentType(String contentType, String encoding) {
		
		this.contentType = contentType;
		this.encoding = encoding;
	}
}
