/*
 * Turns a serial key string into a SerialKeyFieldsDescriptor. Line breaks are stripped, then the
 * text is Base64-decoded, zlib-inflated and split on '|', and five fields are taken from the
 * pieces. Any failure yields null.
 */
package com.torrovel.confluence.plugins.mockups;

import java.io.ByteArrayOutputStream;
import java.util.Date;
import java.util.zip.Inflater;

import org.apache.commons.codec.binary.Base64;

public class TorrovelKeyGenerator {
	
	public static SerialKeyFieldsDescriptor decriptKey(String key) {
		SerialKeyFieldsDescriptor desc;
		
		if(key == null || key.length() == 0)
			return null;
		

		key = key.replaceAll("\n", "");
		key = key.replaceAll("\r", "");
		
		Base64 decoder = new Base64();
		
		try {			
			byte[] decoded = decoder.decode(key.getBytes());
			Inflater decompressor = new Inflater();
			decompressor.setInput(decoded);
			
			// Decompress the bytes
			ByteArrayOutputStream bos = new ByteArrayOutputStream(decoded.length);
			byte[] buf = new byte[1024];
			int count = 1;
			
			// The count > 0 test ends the loop when inflate makes no progress, such as on
			// truncated input, instead of spinning forever.
			while (!decompressor.finished() && count > 0) {
				count = decompressor.inflate(buf);
				bos.write(buf, 0, count);
			}
			bos.close();
			
			String intermediate = bos.toString();
			
			String parts[] = intermediate.split("\\|");
			Date date = new Date();
			// The third field is read as epoch milliseconds.
			date.setTime(Long.parseLong(parts[2]));
					
			// The first digits-then-underscore run is removed before parsing, so "3_25" gives 25.
			// Fewer than five fields throws, and the exception is caught below.
			int num = Integer.parseInt(parts[4].replaceFirst("\\d+_", ""));		
		
			desc = new SerialKeyFieldsDescriptor(
					parts[0], parts[1], date, parts[3], num);		
		} catch(Exception ex) {
			System.out.println(ex.toString());
			desc = null;
		}
		
		return desc;
	}
	
	/**
	 * Removes spaces and '|' characters, then lowercases, so "Big | Co" becomes "bigco".
	 */
	public static String cleanCompanyName(String name) {
		return name.replaceAll("[ |]", "").toLowerCase();
	}
}
