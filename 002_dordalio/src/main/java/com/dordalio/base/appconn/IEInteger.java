/*
 * Basic element holding a 16-bit unsigned value in two big-endian bytes.
 */
package com.dordalio.base.appconn;

public class IEInteger extends BasicIE
{

	private final Integer ieInteger;

	public IEInteger(int ieInteger)
	{
		super(BASIC_IE.INTEGER.getType());
		this.ieInteger = ieInteger;
	}

	IEInteger(byte[] value)
	{
		super(BASIC_IE.INTEGER.getType());
		if (value != null && value.length > 1)
		{
			// Example: 0x01 0x2C decodes to 300; fewer than two bytes gives 0.
			int tmpIEInteger = value[0] & 0x000000FF;
			tmpIEInteger <<= 8;

			tmpIEInteger += value[1] & 0x000000FF;

			ieInteger = tmpIEInteger;
		} else
		{
			ieInteger = 0;
		}
	}

	@Override
	public byte[] getValue()
	{
		byte[] value = new byte[2];
		// Only the low 16 bits are written: 70000 encodes as 0x11 0x70 and decodes back as 4464.
		value[0] = (byte) (ieInteger >> 8 & 0x00FF);
		value[1] = (byte) (ieInteger & 0x00FF);

		return value;
	}

	@Override
	public String toXML()
	{
		return toXML(BASIC_IE.INTEGER, Integer.toString(ieInteger));
	}

	public Integer getIEInteger()
	{
		return ieInteger;
	}
}
