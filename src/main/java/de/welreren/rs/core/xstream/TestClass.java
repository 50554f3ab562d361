/*
 * Holds two optional strings and two optional AnotherTestClass references through plain accessors;
 * NullConverterTest sets blub and anOther and leaves bla and other null.
 */
package de.welreren.rs.core.xstream;

import java.io.Serializable;

public class TestClass implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	private String bla;
	private String blub;
	private AnotherTestClass other;
	private AnotherTestClass anOther;
	
	public String getBla() {
		return bla;
	}
	
	public void setBla(String aBla) {
		bla = aBla;
	}
	
	public String getBlub() {
		return blub;
	}
	
	public void setBlub(String aBlub) {
		blub = aBlub;
	}
	
	public AnotherTestClass getOther() {
		return other;
	}
	
	public void setOther(AnotherTestClass aOther) {
		other = aOther;
	}

	public AnotherTestClass getAnOther() {
		return anOther;
	}

	public void setAnOther(AnotherTestClass aAnOther) {
		anOther = aAnOther;
	}
	
}
