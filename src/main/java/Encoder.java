/**
 * Base64 text encoder: init, then update with data, then finish and read getResult.
 */
public class Encoder {
  /**
   * Holds three input bytes of a group as 24 bits while count goes 0 to 2, after which emit writes
   * four characters and both are cleared.
   */
  private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
  private StringBuffer out;
  private int bits;
  private int count;

  public void init() {
    out = new StringBuffer();
    bits = 0;
    count = 0;
  }

  public void update(byte[] data) {
    for (int i = 0; i < data.length; i++) {
      // The & 255 keeps a negative byte from sign-extending into the higher bits.
      bits = bits << 8 | (data[i] & 255);
      count++;
      if (count == 3) {
        emit(4);
        bits = 0;
        count = 0;
      }
    }
  }

  public void finish() {
    if (count > 0) {
      // With one byte left, pad is 2: bits shift 16 left, emit writes two characters, then "=="
      // follows.
      int pad = 3 - count;
      bits <<= 8 * pad;
      emit(4 - pad);
      for (int i = 0; i < pad; i++) {
        out.append('=');
      }
      bits = 0;
      count = 0;
    }
  }

  private void emit(int chars) {
    for (int i = 0; i < chars; i++) {
      // Character i takes the six bits starting at bit 18 - 6i, from the top of the 24-bit group
      // down.
      out.append(ALPHABET.charAt(bits >> (18 - 6 * i) & 63));
    }
  }

  public String getResult() {
    return out.toString();
  }
}
