package com.dalledor.apps.iform.core.util;

/**
 * A character-oriented Base64 encoder for byte arrays in Java
 *
 */

public class Base64CoderHelper {

  /*
   * ALPHABET MAPPINGS:
   * 
   * Index Char Index Char Index Char Index Char 0....A..16....Q..32....g..48....w 1....B..17....R..33....h..49....x 2....C..18....S..34....i..50....y 3....D..19....T..35....j..51....z 4....E..20....U..36....k..52....0 5....F..21....V..37....l..53....1 6....G..22....W..38....m..54....2 7....H..23....X..39....n..55....3 8....I..24....Y..40....o..56....4
   * 9....J..25....Z..41....p..57....5 10...K..26....a..42....q..58....6 11...L..27....b..43....r..59....7 12...M..28....c..44....s..60....8 13...N..29....d..45....t..61....9 14...O..30....e..46....u..62....+ 15...P..31....f..47....v..63....
   * / 
   */
  private static char[] buildAlphabetArray()
  {
    char[] map1 = new char[64];
    int i = 0;
    for (char c = 'A'; c <= 'Z'; c++)
      map1[i++] = c;
    for (char c = 'a'; c <= 'z'; c++)
      map1[i++] = c;
    for (char c = '0'; c <= '9'; c++)
      map1[i++] = c;
    map1[i++] = '+';
    map1[i++] = '/';
    return map1;
  }
  static private char[] map1 = buildAlphabetArray();

  private static byte[] buildReverseAlphabetArray()
  {
    // Covers 7-bit characters only. Any entry not in the alphabet stays -1.
    byte[] map2 = new byte[128];
    for (int i = 0; i < map2.length; i++)
      map2[i] = (byte) -1;
    for (int i = 0; i < 64; i++)
      map2[map1[i]] = (byte) i;
    return map2;
  }
  static private byte[] map2 = buildReverseAlphabetArray();

  /**
   * Encodes a byte array into base64 characters.
   * <p>
   * 
   * @param in
   *          The byte array to convert into BASE64
   * @return The BASE64 encoded character array.
   */
  public static char[] encode(byte[] in)
  {
    // in must not be null. The whole array is encoded.
    return encode(in, in.length);
  }


  /**
   * Encodes a byte array into base64 characters.
   * <p>
   * 
   * @param in
   *          The byte array to convert into BASE64
   * @param iLen
   *          The length of byte array used for conversion
   * @return The BASE64 encoded character array.
   */
  public static char[] encode(byte[] in, int iLen)
  {
    // For iLen = 4, oDataLen = (16 + 2) / 3 = 6 and the output holds ((4 + 2) / 3) * 4 = 8 chars,
    // so the last two are '='.
    int oDataLen = (iLen * 4 + 2) / 3; // output length without padding
    char[] out = new char[((iLen + 2) / 3) * 4]; // output including padding
    int ip = 0;
    int op = 0;

    while (ip < iLen) {
      // Masking with 0xff turns a signed byte into 0..255 before shifting. Bytes past iLen read as
      // 0, so iLen must not exceed in.length.
      int i0 = in[ip++] & 0xff;
      int i1 = ip < iLen ? in[ip++] & 0xff : 0;
      int i2 = ip < iLen ? in[ip++] & 0xff : 0;
      int o0 = i0 >>> 2;
      int o1 = ((i0 & 3) << 4) | (i1 >>> 4);
      int o2 = ((i1 & 0xf) << 2) | (i2 >>> 6);
      int o3 = i2 & 0x3F;

      out[op++] = map1[o0];
      out[op++] = map1[o1];
      // Positions from oDataLen onward hold only zero fill bits, so they become '=' padding.
      out[op] = op < oDataLen ? map1[o2] : '=';
      op++;
      out[op] = op < oDataLen ? map1[o3] : '=';
      op++;
    }
    return out;
  }
}
