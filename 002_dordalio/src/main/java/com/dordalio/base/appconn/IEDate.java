/*
 * Calendar date element encoded as four packed-decimal bytes: two for the year's four digits, one
 * for the month and one for the day, with each nibble one decimal digit. Decoding uses the default
 * calendar and time zone with the time of day zeroed. Missing or short input gives the cleared
 * calendar's base time.
 */
package com.dordalio.base.appconn;

import java.util.Calendar;
import java.util.Date;

public class IEDate extends BasicIE
{

	private final Date ieDate;

	public IEDate(Date ieDate)
	{
		super(BASIC_IE.DATE.getType());
		if (ieDate != null)
		{
			this.ieDate = ieDate;
		} else
		{
			Calendar calendar = Calendar.getInstance();
			calendar.clear();

			this.ieDate = calendar.getTime();
		}

	}

	IEDate(byte[] value)
	{
		super(BASIC_IE.DATE.getType());
		if (value != null && value.length > 3)
		{
			Calendar calendar = Calendar.getInstance();
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.clear(Calendar.MINUTE);
			calendar.clear(Calendar.SECOND);
			calendar.clear(Calendar.MILLISECOND);

			int year = (value[0] >> 4) & 0x000F;
			year *= 10;
			year += (value[0] & 0x000F);

			year *= 10;
			year += (value[1] >> 4) & 0x000F;
			year *= 10;
			year += (value[1] & 0x000F);

			// Example: month byte 0x09 gives 0*10+9 = 9, which is stored as Calendar month 8
			// because Calendar months start at 0.
			int month = (value[2] >> 4) & 0x000F;
			month *= 10;
			month += (value[2] & 0x000F);

			int day = (value[3] >> 4) & 0x000F;
			day *= 10;
			day += (value[3] & 0x000F);

			calendar.set(Calendar.YEAR, year);
			calendar.set(Calendar.MONTH, month - 1);
			calendar.set(Calendar.DAY_OF_MONTH, day);

			ieDate = calendar.getTime();
		} else
		{
			Calendar calendar = Calendar.getInstance();
			calendar.clear();

			ieDate = calendar.getTime();
		}
	}

	@Override
	public byte[] getValue()
	{
		byte[] value = new byte[4];

		Calendar calendar = Calendar.getInstance();
		calendar.setTime(ieDate);

		int year = calendar.get(Calendar.YEAR);
		// Digits are taken from the least significant end: the year's last two digits go to byte 1
		// and its first two to byte 0, so only four digits survive.
		value[1] = (byte) (year % 10 & 0x000F);
		year /= 10;
		value[1] += ((year % 10 & 0x000F) << 4);
		year /= 10;
		value[0] = (byte) (year % 10 & 0x000F);
		year /= 10;
		value[0] += ((year % 10 & 0x000F) << 4);

		int month = calendar.get(Calendar.MONTH) + 1;
		value[2] = (byte) (month % 10 & 0x000F);
		month /= 10;
		value[2] += ((month % 10 & 0x000F) << 4);

		int day = calendar.get(Calendar.DAY_OF_MONTH);
		value[3] = (byte) (day % 10 & 0x000F);
		day /= 10;
		value[3] += ((day % 10 & 0x000F) << 4);

		return value;
	}

	@Override
	public String toXML()
	{
		return toXML(BASIC_IE.DATE, String.format("%tF", ieDate));
	}

	public Date getIEDate()
	{
		return ieDate;
	}
}
