/*
 * Information element that either holds a single byte (type below 128) or, for higher types, a set
 * of child elements keyed by type code. The byte-array constructor parses a type-length-value
 * payload into children, and getValue writes them back in the same layout. The typed getters read
 * the child stored under each basic type. Because children are keyed by type, at most one child
 * per type is kept, and a later one replaces an earlier one.
 */
package com.dordalio.base.appconn;

import java.util.Date;
import java.util.HashMap;

public class CompositeIE implements IE
{

	protected final int type;
	protected final byte value;
	/**
	 * The iteration order of this HashMap sets the order of children in getValue and toXML, so
	 * that order is not insertion order.
	 */
	protected HashMap<Integer, IE> ieMap = new HashMap<Integer, IE>();

	public CompositeIE(int type, byte value, IE... ieArray)
	{
		this.type = type;
		// The byte is kept only for single-byte types; for higher types the content is carried by
		// the children.
		if (type < 128)
		{
			this.value = value;
		} else
		{
			this.value = 0;	
		}

		if (ieArray != null)
		{
			for (IE ie : ieArray)
			{
				if (ie != null)
				{
					ieMap.put(ie.getType(), ie);
				}
			}
		}
	}

	CompositeIE(int type, byte[] value)
	{
		this.type = type;
		if (type < 128)
		{
			if(value.length > 0)
			{
				this.value = value[0];
			}
			else
			{
				this.value = 0;
			}
		} 
		else
		{
			this.value = 0;
			int valueIndex = 0;
			while(valueIndex < value.length)
			{
				// Children with a type below 128 have no length byte and exactly one value byte.
				int tmpType = value[valueIndex] & 0x00FF;
				int tmpLength = 0;
				if(tmpType < 128)
				{
					tmpLength = 1;
					valueIndex += 1;
				}
				else
				{
					// A long-form type at the very end with no length byte stops parsing, and so
					// does a declared length longer than the remaining bytes; children parsed
					// before that point are kept.
					if (valueIndex + 1 >= value.length)
					{
						break;
					}
					tmpLength = value[valueIndex + 1] & 0x00FF;
					valueIndex += 2;	
				}
				if (tmpLength > value.length - valueIndex)
				{
					break;
				}
				byte[] tmpValue = new byte[tmpLength];
				System.arraycopy(value, valueIndex, tmpValue, 0, tmpLength);
				valueIndex += tmpLength;
				
				// Unknown types give null from getIE, and putIE skips null, so such children are
				// dropped.
				IE ie = getIE(tmpType, tmpValue);
				putIE(ie);
			}			
		}
	}

	@Override
	public int getType()
	{
		return type;
	}

	@Override
	public byte[] getValue()
	{
		if (type < 128)
		{
			byte[] valueArray = new byte[1];
			valueArray[0] = value;

			return valueArray;
		} else
		{
			byte[] tmpValue = new byte[256];
			int valueIndex = 0;
			int ieType;
			byte[] ieValue;
			for (IE ie : ieMap.values())
			{
				ieType = ie.getType();
				ieValue = ie.getValue();
				// Example: IEInteger 5 is written as D0 02 00 05, and IEByte 7 as 30 07.
				tmpValue[valueIndex] = (byte) ieType;
				if (ieType < 128)
				{
					tmpValue[valueIndex + 1] = ie.getValue()[0];
					valueIndex += 2;
				} else
				{
					tmpValue[valueIndex + 1] = (byte) ieValue.length;
					System.arraycopy(ieValue, 0, tmpValue, valueIndex + 2,
							ieValue.length);
					valueIndex += (2 + ieValue.length);
				}
			}

			byte[] valueArray = new byte[valueIndex];
			System.arraycopy(tmpValue, 0, valueArray, 0, valueIndex);

			return valueArray;
		}
	}

	@Override
	public String toXML()
	{
		String xml = "<compositeIE type=\"" + type + "\"";
		if (type < 128)
		{
			xml += " value=\"" + (value & 0x00FF) + "\"";
		}
		xml += ">" + IE.LINE_SEPARATOR;
		for (IE ie : ieMap.values())
		{
			xml += "\t" + ie.toXML();
		}
		xml += "</compositeIE>" + IE.LINE_SEPARATOR;

		return xml;
	}

	/**
	 * Maps a basic type code to its element class; any other code, including composite types,
	 * gives null.
	 */
	protected IE getIE(int type, byte[] value)
	{
		IE ie = null;
		if(type == BASIC_IE.BYTE.getType())
		{
			ie = new IEByte(value);
		}
		else if(type == BASIC_IE.INTEGER.getType())
		{
			ie = new IEInteger(value);
		}
		else if(type == BASIC_IE.LONG.getType())
		{
			ie = new IELong(value);
		}
		else if(type == BASIC_IE.BYTE_ARRAY.getType())
		{
			ie = new IEByteArray(value);
		}
		else if(type == BASIC_IE.DATE.getType())
		{
			ie = new IEDate(value);
		}
		else if(type == BASIC_IE.TIMESTAMP.getType())
		{
			ie = new IETimestamp(value);
		}
		
		return ie;
	}
	
	public byte getValueByte()
	{
		return value;
	}

	public void putIE(IE ie)
	{
		if (ie != null)
		{
			ieMap.put(ie.getType(), ie);
		}
	}

	public boolean containsIE(int ieType)
	{
		return ieMap.containsKey(ieType);
	}

	public IE getIE(int ieType)
	{
		return ieMap.get(ieType);
	}

	public void removeIE(int ieType){
		ieMap.remove(ieType);
	}
	
	/**
	 * Each typed getter returns null when no child of that basic type is present.
	 */
	public Byte getIEByte()
	{
		IEByte ieByte = (IEByte) ieMap.get(BASIC_IE.BYTE.getType());
		if (ieByte != null)
		{
			return ieByte.getIEByte();
		}
		return null;
	}

	public Integer getIEInteger()
	{
		IEInteger ieInteger = (IEInteger) ieMap.get(BASIC_IE.INTEGER.getType());
		if (ieInteger != null)
		{
			return ieInteger.getIEInteger();
		}
		return null;
	}

	public Long getIELong()
	{
		IELong ieLong = (IELong) ieMap.get(BASIC_IE.LONG.getType());
		if (ieLong != null)
		{
			return ieLong.getIELong();
		}
		return null;
	}

	public byte[] getIEByteArray()
	{
		IEByteArray ieByteArray = (IEByteArray) ieMap.get(BASIC_IE.BYTE_ARRAY.getType());
		if (ieByteArray != null)
		{
			return ieByteArray.getIEByteArray();
		}
		return null;
	}

	public String getString()
	{
		IEByteArray ieByteArray = (IEByteArray) ieMap.get(BASIC_IE.BYTE_ARRAY.getType());
		if (ieByteArray != null)
		{
			return ieByteArray.getString();
		}
		return null;
	}

	public Date getIEDate()
	{
		IEDate ieDate = (IEDate) ieMap.get(BASIC_IE.DATE.getType());
		if (ieDate != null)
		{
			return ieDate.getIEDate();
		}

		return null;
	}

	public Date getIETimestamp()
	{
		IETimestamp ieTimestamp =
				(IETimestamp) ieMap.get(BASIC_IE.TIMESTAMP.getType());
		if (ieTimestamp != null)
		{
			return ieTimestamp.getIETimestamp();
		}

		return null;
	}
}
