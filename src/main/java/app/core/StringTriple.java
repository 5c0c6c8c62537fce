/*
 * Holds three strings that are set once in the constructor and then only read through getters.
 */
package app.core;

public final class StringTriple {
	private String first; 
	private String second;
	private String third;
	public StringTriple(String s1, String s2, String s3)
	{
		this.first = s1;
		this.second = s2;
		this.third = s3;
	}
	final public String getFirst() { return first; }
	final public String getThird() { return third; }
	final public String getSecond() { return second; }
}
