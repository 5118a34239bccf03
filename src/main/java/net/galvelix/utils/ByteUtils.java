package net.galvelix.utils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ByteUtils {

	/**
	 * Every piece between separators, empty ones included, and the piece after the last separator
	 * (empty if the data ends with one), like String.split(regex, -1). Client adds length + 1 per
	 * piece, so no byte may be lost or gained.
	 */
	public static List<byte[]> split(byte[] data, byte separator) {
		// Example: "a\nb\n" split on '\n' gives "a", "b", ""; empty data gives one empty piece.
		// Piece lengths plus separators always add up to data.length.
		List<byte[]> list = new ArrayList<byte[]>();
		int start = 0;
		for (int i = 0; i < data.length; i++) {
			if (data[i] == separator) {
				list.add(Arrays.copyOfRange(data, start, i));
				start = i + 1;
			}
		}
		list.add(Arrays.copyOfRange(data, start, data.length));
		return list;
	}

	public static boolean startWith(byte[] data, byte[] prefix) {
		// Null or shorter data never matches; an empty prefix matches any non-null data.
		if (data == null || prefix == null || data.length < prefix.length) {
			return false;
		}
		for (int i = 0; i < prefix.length; i++) {
			if (data[i] != prefix[i]) {
				return false;
			}
		}
		return true;
	}

	public static boolean startWith(byte[] data, String prefix) {
		return prefix != null && startWith(data, prefix.getBytes(StandardCharsets.UTF_8));
	}

	public static byte[] addBytes(byte[] a, byte[] b) {
		// Neither array may be null.
		byte[] r = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}
}
