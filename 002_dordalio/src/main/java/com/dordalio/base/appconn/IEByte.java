/*
 * Basic element holding one byte, encoded as that single byte.
 */
package com.dordalio.base.appconn;

public class IEByte extends BasicIE
{

	private final Byte ieByte;

	public IEByte(byte ieByte)
	{
		super(BASIC_IE.BYTE.getType());
		this.ieByte = ieByte;
	}

	IEByte(byte[] value)
	{
		super(BASIC_IE.BYTE.getType());
		// Null or empty input gives 0.
		if (value != null && value.length > 0)
		{
			ieByte = value[0];
		} else
		{
			ieByte = 0;
		}
	}

	@Override
	public byte[] getValue()
	{
		byte[] value = new byte[1];
		value[0] = ieByte;

		return value;
	}

	@Override
	public String toXML()
	{
		// Printed unsigned, so byte -1 appears as 255.
		return toXML(BASIC_IE.BYTE, Integer.toString(ieByte & 0x00FF));
	}

	public Byte getIEByte()
	{
		return ieByte;
	}
}
