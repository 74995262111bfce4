/*
 * Basic element holding a 32-bit unsigned value in four big-endian bytes, so decoded values range
 * from 0 to 4294967295.
 */
package com.dordalio.base.appconn;

public class IELong extends BasicIE
{

	private final Long ieLong;

	public IELong(long ieLong)
	{
		super(BASIC_IE.LONG.getType());
		this.ieLong = ieLong;
	}

	IELong(byte[] value)
	{
		super(BASIC_IE.LONG.getType());
		// Fewer than four bytes gives 0; for example, 0x00 0x00 0x01 0x00 decodes to 256.
		if (value != null && value.length > 3)
		{
			long tmpIELong = 0;
			tmpIELong += (value[0] & 0x000000FF);
			tmpIELong <<= 8;

			tmpIELong += (value[1] & 0x000000FF);
			tmpIELong <<= 8;

			tmpIELong += (value[2] & 0x000000FF);
			tmpIELong <<= 8;

			tmpIELong += (value[3] & 0x000000FF);

			ieLong = tmpIELong;
		} else
		{
			ieLong = 0L;
		}
	}

	@Override
	public byte[] getValue()
	{
		byte[] bytes = new byte[4];
		// Only the low 32 bits of the long are written; any higher bits are lost.
		bytes[0] = (byte) (ieLong >> 24 & 0x00FF);
		bytes[1] = (byte) (ieLong >> 16 & 0x00FF);
		bytes[2] = (byte) (ieLong >> 8 & 0x00FF);
		bytes[3] = (byte) (ieLong & 0x00FF);

		return bytes;
	}

	@Override
	public String toXML()
	{
		return toXML(BASIC_IE.LONG, Long.toString(ieLong));
	}

	public Long getIELong()
	{
		return ieLong;
	}
}
