/*
 * Basic element holding raw bytes; it can be built from a String or read as one using the platform
 * default charset.
 */
package com.dordalio.base.appconn;

public class IEByteArray extends BasicIE
{

	private final byte[] ieByteArray;

	public IEByteArray(byte[] ieByteArray)
	{
		super(BASIC_IE.BYTE_ARRAY.getType());
		this.ieByteArray = ieByteArray;
	}

	public IEByteArray(String string)
	{
		super(BASIC_IE.BYTE_ARRAY.getType());
		if (string != null)
		{
			ieByteArray = string.getBytes();
		} else
		{
			// A null string becomes an empty array.
			ieByteArray = new byte[0];
		}
	}

	@Override
	public byte[] getValue()
	{
		// Returns the stored array itself, so changes to it alter this element.
		return ieByteArray;
	}

	@Override
	public String toXML()
	{
		return toXML(BASIC_IE.BYTE_ARRAY, new String(ieByteArray));
	}

	public byte[] getIEByteArray()
	{
		return ieByteArray;
	}

	public String getString()
	{
		return new String(ieByteArray);
	}
}
