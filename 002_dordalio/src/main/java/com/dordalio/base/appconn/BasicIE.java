/*
 * Base for the fixed-type information elements: it stores the type code given by the subclass and
 * renders one self-closing XML line.
 */
package com.dordalio.base.appconn;

abstract class BasicIE implements IE
{

	private final int type;

	protected BasicIE(int type)
	{
		this.type = type;
	}

	public int getType()
	{
		return type;
	}

	public abstract byte[] getValue();

	protected String toXML(BASIC_IE basicIE, String value)
	{
		StringBuilder builder = new StringBuilder();
		builder.append("<basicIE type=\"").append(basicIE.getName());
		builder.append("\" value=\"").append(value);
		builder.append("\"/>").append(LINE_SEPARATOR);

		return builder.toString();
	}
}
