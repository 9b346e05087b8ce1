package com.ralrito.ionport.util;

import javax.xml.bind.DatatypeConverter;

public class Transforms {

  // Encodes to Base64; when pad is false the trailing
  // '=' padding is stripped.
  public static String transformBinaryToBase64(byte[] src, boolean pad) {

    StringBuffer encoded = new StringBuffer(DatatypeConverter.printBase64Binary(src));

    // remove excess padding chars from Base64 encoding
    while (!pad && encoded.length() > 0 && encoded.charAt(encoded.length()-1) == '=') {
      // For example, a single zero byte encodes as AA== padded and AA unpadded.
      encoded.setLength(encoded.length()-1);
    }

    return encoded.toString();

  }

  public static byte[] transformBase64ToBinary(String src) {

    // pad out the base64 string to conform to RFC4648

    StringBuffer padded = new StringBuffer(src);
    // Restores stripped padding: length 2 gets two '=' and length 3 gets one, so AA becomes AA==.
    while (padded.length() % 4 != 0) {
      padded.append('=');
    }

    return DatatypeConverter.parseBase64Binary(padded.toString());

  }

}
