/*
 * Holds two optional strings, spam and egg, through plain accessors; AnotherTestClassConverter
 * writes and reads both fields in that order.
 */
package de.welreren.rs.core.xstream;

import java.io.Serializable;

public class AnotherTestClass implements Serializable {
	
	private static final long serialVersionUID = 1L;
	private String spam;
	private String egg;
	
	public String getSpam() {
		return spam;
	}
	
	public void setSpam(String aSpam) {
		spam = aSpam;
	}
	
	public String getEgg() {
		return egg;
	}
	
	public void setEgg(String aEgg) {
		egg = aEgg;
	}
	
}
