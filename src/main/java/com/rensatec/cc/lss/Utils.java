package com.rensatec.cc.lss;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Framing helpers for native messaging: the 4-byte length is in native byte order.
 */
public class Utils {

	/**
	 * Lee el largo de un mensaje desde sus 4 bytes.
	 */
	public static int getInt(byte[] bytes) {
		return ByteBuffer.wrap(bytes).order(ByteOrder.nativeOrder()).getInt();
	}

	/**
	 * Retorna los 4 bytes que preceden a un mensaje de largo length.
	 */
	public static byte[] getBytes(int length) {
		return ByteBuffer.allocate(4).order(ByteOrder.nativeOrder()).putInt(length).array();
	}

	/**
	 * Escapes every character above 0x7F as a JSON \\uXXXX sequence, so the text is pure ASCII.
	 */
	public static String unicodeSpecialCharacters(String text) {
		StringBuilder escaped = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
			if (c > 0x7F)
				escaped.append(String.format("\\u%04x", (int) c));
			else
				escaped.append(c);
		}
		return escaped.toString();
	}

}
