/*
 * Wraps an input stream so that its final byte never reaches the reader: each bulk read holds back
 * the last byte it fetched and emits it first on the next read.
 */
package com.ibm.openactivities.client.common.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class LastCharacterRemoverFilterInputStream extends FilterInputStream {
  private boolean firstTime = true;
  private int lastCharacter;
  public LastCharacterRemoverFilterInputStream(InputStream in) {
    super(in);
  }  

  public int read(byte[] a) throws IOException {
    return read(a, 0, a.length);
  }

  public  int read(byte[] a, int offset, int length) throws IOException {
    if ((offset < 0) || (offset > a.length) || (length < 0) ||
        ((offset + length) > a.length) || ((offset + length) < 0)) {
        throw new IndexOutOfBoundsException();
    } else if (length == 0) {
        return 0;
    }
    // The first read has no held byte to emit, so it returns one byte fewer than it fetched.
    if (firstTime) {
      byte[] b = new byte[length];
      int actualLength = super.read(b, 0, length);
      if (actualLength == -1)
        return -1;
      lastCharacter = b[actualLength - 1];
      System.arraycopy(b, 0, a, offset, actualLength - 1);
      firstTime = false;
      return actualLength - 1;
    } else {
      byte[] b = new byte[length];
      int actualLength = super.read(b, 0, length);
      if (actualLength == -1)
        return -1;
      // E.g. for abcd, reading 3 gives ab and holds c; the next read fetches d, returns c and
      // holds d, and the read after that returns -1, so d is dropped.
      System.arraycopy(b, 0, a, offset + 1, actualLength - 1);
      a[offset] = (byte) lastCharacter;
      lastCharacter = b[actualLength - 1];
      return actualLength;
    }
  }
}
