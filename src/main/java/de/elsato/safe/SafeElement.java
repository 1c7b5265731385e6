/*
 * Holds one safe entry: a title and its content, both set once by the constructor.
 */
package de.elsato.safe;

public class SafeElement {
	
	private String title;
	private String content;
	
	public SafeElement(String title, String content) {
		this.title = title;
		this.content = content;
	}
	
	public String getTitle() {
		return title;
	}
	
	public String getContent() {
		return content;
	}
}
