/*
 * Scrambles ASCII strings with a repeating key taken from the base string. encode XORs each byte,
 * and decode XORs again, which restores the input when the same base is set.
 */
package com.syvavex.base.model;

import java.io.UnsupportedEncodingException;

public class Decoder
{

	private byte[] base = null;
	
	public void setStringBase(String stringBase)
	{
		clear();
		
		// A null base, or one of two characters or fewer, leaves base null, so encode and decode
		// then only convert between text and bytes.
		if ((stringBase != null) && (stringBase.length() > 2))
		{
			try {
				base = stringBase.getBytes("US-ASCII");
			}
			catch(UnsupportedEncodingException e)
			{
				throw new RuntimeException(e);
			}
		}
	}
	
	public void clear()
	{
		base = null;
	}

	
	// XORs the data with the base bytes, walking the base backwards cyclically
	public byte[] encode(String value)
	{
		byte[] data = null;
		try {
			data = value.getBytes("US-ASCII");
		}
		catch(UnsupportedEncodingException e)
		{
			throw new RuntimeException(e);
		}
		
		if (base != null)
		{
			int cnt = base.length;
			
			for(int i = 0; i < data.length; i++)
			{
				// With a three-byte base, bytes 0, 1 and 2 use base[2], base[1] and base[0]; cnt
				// then resets, and byte 3 uses base[2] again.
				data[i] = (byte)(data[i] ^ base[--cnt]);
				
				if (cnt == 0)
					cnt = base.length;
			}
		}

		return data;
	}
	
	public String decode(byte[] data)
	{
		if (base != null)
		{
			int cnt = base.length;
			
			for(int i = 0; i < data.length; i++)
			{
				// Works in place, so the caller's array is changed.
				data[i] = (byte)(data[i] ^ base[--cnt]);
				
				if (cnt == 0)
					cnt = base.length;
			}
		}

		try {
			return new String(data, "US-ASCII");
		}
		catch(UnsupportedEncodingException e)
		{
			throw new RuntimeException(e);
		}
	}	
	

	
}
