package com.ixlator.android.cmpnsclient.data;

/**
 * Stand-in for the CMPNS push client's message attribute (com.ixlator.android.cmpnsclient.data.Attribute):
 * a name and a value.
 */
public class Attribute {

	private final String name;
	private final String value;

	public Attribute(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	@Override
	public String toString() {
		return name + "=" + value;
	}
}
