/*
 * Date-and-time element encoded as eight bytes: the packed-decimal year (two bytes), month, day,
 * hour, minute and second, then a raw day-of-week byte. Decoding starts from the current time in
 * the default calendar, clears the milliseconds and overwrites the other fields. Input shorter
 * than eight bytes gives the cleared calendar's base time. The day-of-week byte is written but
 * ignored when decoding.
 */
package com.dordalio.base.appconn;

import java.util.Calendar;
import java.util.Date;

public class IETimestamp extends BasicIE
{

	private final Date ieTimestamp;

	public IETimestamp(Date ieTimestamp)
	{
		super(BASIC_IE.TIMESTAMP.getType());
		if (ieTimestamp != null)
		{
			this.ieTimestamp = ieTimestamp;
		} else
		{
			Calendar calendar = Calendar.getInstance();
			calendar.clear();

			this.ieTimestamp = calendar.getTime();
		}

	}

	IETimestamp(byte[] value)
	{
		super(BASIC_IE.TIMESTAMP.getType());
		if (value != null && value.length > 7)
		{
			Calendar calendar = Calendar.getInstance();
			calendar.clear(Calendar.MILLISECOND);

			int year = (value[0] >> 4) & 0x000F;
			year *= 10;
			year += (value[0] & 0x000F);

			year *= 10;
			year += (value[1] >> 4) & 0x000F;
			year *= 10;
			year += (value[1] & 0x000F);

			int month = (value[2] >> 4) & 0x000F;
			month *= 10;
			month += (value[2] & 0x000F);

			int day = (value[3] >> 4) & 0x000F;
			day *= 10;
			day += (value[3] & 0x000F);

			// Example: hour byte 0x15 gives 1*10+5 = 15, which is set as HOUR_OF_DAY, so it is a
			// 24-hour value.
			int hour = (value[4] >> 4) & 0x000F;
			hour *= 10;
			hour += (value[4] & 0x000F);

			int minute = (value[5] >> 4) & 0x000F;
			minute *= 10;
			minute += (value[5] & 0x000F);

			int second = (value[6] >> 4) & 0x000F;
			second *= 10;
			second += (value[6] & 0x000F);

			calendar.set(Calendar.YEAR, year);
			// Calendar months start at 0, so month byte 0x12 becomes 11.
			calendar.set(Calendar.MONTH, month - 1);
			calendar.set(Calendar.DAY_OF_MONTH, day);
			calendar.set(Calendar.HOUR_OF_DAY, hour);
			calendar.set(Calendar.MINUTE, minute);
			calendar.set(Calendar.SECOND, second);

			ieTimestamp = calendar.getTime();
		} else
		{
			Calendar calendar = Calendar.getInstance();
			calendar.clear();

			ieTimestamp = calendar.getTime();
		}
	}

	@Override
	public byte[] getValue()
	{
		byte[] value = new byte[8];

		Calendar calendar = Calendar.getInstance();
		calendar.setTime(ieTimestamp);

		int year = calendar.get(Calendar.YEAR);
		// Each field's digits are written from the least significant end; the year keeps only its
		// last four digits, split across bytes 0 and 1.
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

		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		value[4] = (byte) (hour % 10 & 0x000F);
		hour /= 10;
		value[4] += ((hour % 10 & 0x000F) << 4);

		int minute = calendar.get(Calendar.MINUTE);
		value[5] = (byte) (minute % 10 & 0x000F);
		minute /= 10;
		value[5] += ((minute % 10 & 0x000F) << 4);

		int second = calendar.get(Calendar.SECOND);
		value[6] = (byte) (second % 10 & 0x000F);
		second /= 10;
		value[6] += ((second % 10 & 0x000F) << 4);

		// Calendar.DAY_OF_WEEK is stored as a plain byte, from 1 for Sunday through 7 for
		// Saturday.
		value[7] = (byte) calendar.get(Calendar.DAY_OF_WEEK);

		return value;
	}

	@Override
	public String toXML()
	{
		// Renders as yyyy-mm-dd hh:mm:ss in the default time zone.
		return toXML(BASIC_IE.TIMESTAMP, String.format("%1$tF %1$tT", ieTimestamp));
	}

	public Date getIETimestamp()
	{
		return ieTimestamp;
	}
}
