/*
 * Contract for protocol information elements: a numeric type code, the encoded value bytes, and an
 * XML rendering.
 */
package com.dordalio.base.appconn;

public interface IE
{
	enum BASIC_IE
	{

		/**
		 * Codes below 128 carry one value byte with no length; the rest are length-prefixed.
		 */
		BYTE(0x30, "byte"),
		INTEGER(0xD0, "integer"),
		LONG(0xD1, "long"),
		BYTE_ARRAY(0xD2, "byteArray"),
		DATE(0xD3, "date"),
		TIMESTAMP(0xD4, "timestamp");
		private final int type;
		private final String name;

		private BASIC_IE(int type, String name)
		{
			this.type = type;
			this.name = name;
		}

		public int getType()
		{
			return type;
		}

		public String getName()
		{
			return name;
		}
	}
	static final String LINE_SEPARATOR = "\r\n";

	int getType();

	byte[] getValue();

	String toXML();
}
