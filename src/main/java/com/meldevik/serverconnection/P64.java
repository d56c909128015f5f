package com.meldevik.serverconnection;

import java.util.Arrays;

/**
 * A Base64-like encoding which is safe for URLs.  The alphabet is
 * a-z, A-Z, 0-9, '_' and '-', in that order, and no padding is used.
 * 
 * Data can be encoded and decoded all at once with the static methods,
 * or encoded as a stream with an instance of this class.
 *
 */
class P64 {
	
	/**
	 * Index is the 6-bit value, content the output character; the static block fills all 64 slots
	 * in alphabet order.
	 */
	private final static byte [] encodeAs = new byte [64];
	
	static {
		int i = 0;
		{
			byte c = 'a';
			while (c <= 'z')
				encodeAs[i++] = c++;
		}
		{
			byte c = 'A';
			while (c <= 'Z')
				encodeAs[i++] = c++;
		}
		{
			byte c = '0';
			while (c <= '9')
				encodeAs[i++] = c++;
		}
		// Legal for URLs and identifiers.
		encodeAs[i++] = '_';
		// Legal for URLs.
		// Not a legal identifier
		encodeAs[i++] = '-';
	}
	
	/**
	 * Map an encoded character back to its value from 0 to 63.
	 * Characters above 'z' give -1.
	 */
	private static byte getCharIndex(byte srcChar) {
		// The order of these tests depends on ASCII: '-' and '_' are checked first because '-' is
		// below '9' and '_' is between 'Z' and 'a'.
		if (srcChar == '_')
			return 62;
		if (srcChar == '-')
			return 63;
		// Any other byte below '9' that is not a digit gives a wrong value, not -1; only bytes
		// above 'z' are rejected.
		if (srcChar <= '9')
			return (byte) (52 + (srcChar - '0'));
		if (srcChar <= 'Z')
			return (byte) (26 + (srcChar - 'A'));
		if (srcChar <= 'z')
			return (byte) (srcChar - 'a');
		return -1;
	}
	
	/**
	 * Return the proper encoding, if it is within the valid
	 * range from 0 to 63;  Otherwise return '-'.
	 * 
	 * @param asInt	The number we want to encode.  This
	 * should generally be a value from 0 to 63.
	 * 
	 * @return This byte will definitely be listed in
	 * our encoding buffer.
	 */
	private byte getEncoding(int asInt) {
		if (asInt < 26)
			return (byte) ('a' + asInt);
		else if (asInt < 52)
			return (byte) ('A' + (asInt - 26));
		else if (asInt < 62)
			return (byte) ('0' + (asInt - 52));
		else return (asInt == 62 ? (byte)'_' : (byte)'-');
	}

	/**
	 * Take a bunch of bytes and encode them all using our
	 * special P64 encoding format.
	 * 
	 * This is similar to the standard Base64 encoding, 
	 * except that it uses a different alphabet and no padding.
	 * 
	 * @param source Encode this.
	 * @return The encoded results.  The size is one-third more 
	 * than the given source, rounded up.
	 */
	public static byte [] encode(byte [] source) {
		final int srcLength = source.length;
		int offset = 0;
		int x = 0;
		int resultIndex = 0;
		// Each full group of 3 source bytes becomes 4 characters, and a remainder of R bytes
		// becomes R + 1 characters. For 5 bytes, Q = 1 and R = 2, so the result is 4 + 3 = 7
		// characters.
		final int Q = srcLength / 3;
		final int R = srcLength % 3;
		int resultLength = 4 * Q;
		if (R > 0)
			resultLength += 1 + R;
		byte [] result = new byte [resultLength];
		for (int srcIndex = 0; srcIndex < srcLength; ++srcIndex) {
			// x holds the unencoded bits; each byte adds 8 bits and takes 6 off the top, so offset
			// counts 2, 4, 6 leftover bits and then resets when a group of 3 is done.
			x <<= 8;
			x |= source[srcIndex] & 0xFF;
			offset += 2;
			// Higher bits left in x are masked off, so x never has to be cleared between groups.
			int toEncode = (x >> offset) & 0x3F;
			result[resultIndex++] = encodeAs[toEncode];
			if (offset == 6) {
				toEncode = x & 0x3F;
				result [resultIndex++] = encodeAs[toEncode];
				offset = 0;
			}
		}
		if (R > 0) {
			// Shift the leftover 2 or 4 bits up to the top of a 6-bit value, zero-filling the
			// rest, e.g. 2 leftover bits are shifted left by 4.
			offset = 6 - offset;
			int toEncode = (x << offset) & 0x3F;
			result [resultIndex++] = encodeAs [toEncode];
		}
		return result;
	}

	/**
	 * Decode bytes which were encoded with encode().
	 * 
	 * @param source Decode this.
	 * @return The decoded bytes.
	 */
	public static byte [] decode(byte [] source) {
		int length = source.length;
		if (length == 0)
			return new byte [0];
		
		int destIndex = 0;
		// The decoded output is never longer than the input, so the buffer is trimmed at the end.
		byte [] result = new byte [length];
		// The first character gives the top 6 bits of the first output byte.
		int currentOctet = getCharIndex(source[0]) << 2;
		int bitsLeftInOctet = 6;
		for (int sourceIndex = 1; sourceIndex < length; ++sourceIndex) {
			int nextOctet = getCharIndex(source[sourceIndex]);
			bitsLeftInOctet -= 2;
			// Each later character adds 2, 4 and then 6 bits to finish one output byte, with the
			// rest carried into currentOctet.
			result[destIndex++] = (byte) (currentOctet | (nextOctet >> bitsLeftInOctet));
			currentOctet = (byte) (nextOctet << (8 - bitsLeftInOctet));
			// After three characters a group is complete, so the next character starts a new byte.
			// Skipping past the end here means a trailing padding character is never turned into
			// an extra byte.
			if (bitsLeftInOctet == 0 && ++sourceIndex < length) {
				currentOctet = getCharIndex(source[sourceIndex]) << 2;
				bitsLeftInOctet = 6;
			}
		}
		return Arrays.copyOf(result, destIndex);
	}
	
	/**
	 * The position in our triplet -- the position of the next byte to 
	 * be sent.
	 * 
	 *  0 -> We are looking for a byte to start the next triplet.  
	 *   1 -> We are ready for the second of three bytes.
	 *   2 -> We are ready for the third of three bytes.
	 *   -1 -> We have finished the task and called flush().  No
	 *   further action will be allowed.
	 */
	private int position;

	/**
	 * The value of the bytes seen so far for the current piece
	 * we are working on.
	 */
	private int inProgress;
	
	/**
	 * Where to put the results.  This array must be long enough 
	 * to contain all of the results for the bytes seen.
	 */
	private final byte [] outputBuffer;
	
	/**
	 * The next location in our result buffer to receive new
	 * bytes for our output stream.
	 */
	private int outputIndex;

	/**
	 * 
	 * @return The index just past the data we've encoded so far.
	 */
	public int getLength() {
		return outputIndex;
	}
	
	/**
	 * Write the given byte to our output buffer and advance accordingly.
	 * 
	 * @param toAdd  Write this byte to our output.
	 */
	private void addByte(byte toAdd) {
		// Masking keeps negative bytes from carrying sign bits into inProgress.
		int toAddAsInt = toAdd&0xFF;
		switch (position) {
		case 0:
			inProgress = toAddAsInt;
			// Stream encoding writes the same characters as encode(), one or two at a time, so the
			// output length is available before flush() is called.
			outputBuffer [outputIndex++] = getEncoding(inProgress>>2 & 0x3F);
			position = 1;
			break;
		case 1:
			inProgress <<= 8;
			inProgress |= toAddAsInt;
			outputBuffer [outputIndex++] = getEncoding(inProgress>>4 & 0x3F);
			position = 2;
			break;
		case 2:
			inProgress <<= 8;
			inProgress |= toAddAsInt;
			outputBuffer [outputIndex++] = getEncoding(inProgress>>6 & 0x3F);
			outputBuffer [outputIndex++] = getEncoding(inProgress    & 0x3F);
			position = 0;
			break;
		}
	}
	
	/**
	 * Finish any work we may have left hanging.
	 * Call this only when you're done with the given stream.
	 * After calling flush(), further bytes are ignored.
	 */
	public void flush() {
		switch (position) {
		case 1:
			// One byte is left over: its low 2 bits become the top of the final character.
			outputBuffer [outputIndex++] = getEncoding(inProgress<<4 & 0x3F);
			break;
		case 2:
			// Two bytes are left over: their low 4 bits become the top of the final character.
			outputBuffer [outputIndex++] = getEncoding(inProgress<<2 & 0x3F);
			break;
		}
		// Because no case handles -1, addByte() after flush() writes nothing.
		position = -1;
	}

	/**
	 * Write the given bytes to our output buffer and advance accordingly.
	 * 
	 * @param toAdd  Append bytes from this array to the current output buffer.
	 * @param startIndex The first byte to append.
	 * @param length The number of bytes to append.
	 */
	public void addBytes(byte [] toAdd, int startIndex, int length) {
		while (length > 0) {
			// No bounds check here; the caller has to size outputBuffer for about 4/3 of all bytes
			// added.
			addByte(toAdd[startIndex]);
			++startIndex;
			--length;
		}
	}

	/**
	 * Begin the process of encoding some bytes as a stream.
	 * 
	 * @param buffer Write the results over the given byte array.
	 * Make sure the encoded version will fit.  No data before
	 * the startIndex will be touched.
	 * @param startIndex use this location in the given buffer
	 * to begin writing.
	 */
	public P64(byte [] buffer, int startIndex) {
		outputBuffer = buffer;
		outputIndex = startIndex;
	}
}
