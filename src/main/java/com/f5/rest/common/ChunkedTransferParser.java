/*
 * Decodes an HTTP chunked body held in a ByteBuffer, in place. parse is called on the buffered
 * bytes and, while framing is incomplete, returns a byte count instead of 0. Once the zero-size
 * line is reached, a second pass copies each chunk's data down over the size lines and CRLFs, so
 * only the payload lies between the start position and the new limit. getChunkSize and hexValue
 * read one CRLF-terminated hex size line, and expandBuffer opens more room in a buffer.
 */
package com.f5.rest.common;

import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * Handles decoding a chunked transfer
 */
public class ChunkedTransferParser {
  /**
   * @return true if transfer is chunked encoding
   */
  public static boolean isChunkedTransfer(RestOperation op) {
    String transferEncoding = op.getTransferEncoding();
    // Exact, case-sensitive match; a missing header gives false.
    return (transferEncoding != null) && transferEncoding.equals("chunked");
  }

  /**
   * Parses the buffer and returns how many bytes this is expecting to parse. Sets the buffer limit to it shows the chunk data.
   * @param buffer buffer to parse
   * @return the number of bytes expected to consume in the next iteration of parsing
   * @throws Exception
   */
  public static int parse(ByteBuffer buffer) throws Exception {
    // Saved because the compaction pass rewinds to it; bytes before the start are never touched.
    int startPosition = buffer.position();
    int chunkSize;

    try {
      // Each pass reads a size line, skips that many data bytes and checks the CRLF after them; a
      // size of 0 ends the loop. Example: "5\r\nhello\r\n0\r\n" reads 5, skips "hello", checks
      // CRLF, then reads 0.
      while ((chunkSize = getChunkSize(buffer)) != 0) {
        // If the buffer's remaining area has fewer bytes than the chunk, more data is needed
        if (buffer.remaining() <= chunkSize) {
          // A nonzero return means the whole chunk is not buffered yet; an incomplete size line
          // ends up in the catch, which returns the limit instead.
          return chunkSize;
        }
        buffer.position(buffer.position() + chunkSize);

        // check validity of the buffer, this assumes the last two bytes of any chunk are the terminating line sequence
        if (buffer.remaining() <= 2) {
          // Even a complete CRLF with nothing after it returns here, because the next size line is
          // still needed.
          return chunkSize;
        }
        // The short-circuit means a byte other than CR fails before the LF is read.
        if (buffer.get() != '\r' || buffer.get() != '\n') {
          throw new IOException("Invalid chunk suffix");
        }
      }
    } catch (BufferUnderflowException e) {
      // Incomplete chunk header, more data is needed
      return buffer.limit();
    }

    // The end-of-chunks marker was found, so remove the framing (i.e. size and newline info).
    // The chunk data is copied over the framing from a duplicate of the buffer.
    ByteBuffer oldBuffer = buffer.duplicate();
    // The duplicate shares content but has its own position, so it reads ahead while buffer writes
    // behind it; writes never pass reads because each chunk drops its size line.
    oldBuffer.position(startPosition);
    buffer.position(startPosition);

    // The first pass already proved the framing, so this pass only re-reads sizes, copies data
    // bytes and skips each CRLF.
    while ((chunkSize = getChunkSize(oldBuffer)) != 0 && oldBuffer.hasRemaining()) {
      for (int idx = 0; idx < chunkSize; idx++) {
        buffer.put(oldBuffer.get());
      }
      oldBuffer.get(); // Skip past '\r'
      oldBuffer.get(); // Skip past '\n'
    }
    // The limit now marks the end of the decoded payload, and 0 reports the body complete.
    buffer.limit(buffer.position());
    return 0; // Done with buffer
  }

  private static int getChunkSize(ByteBuffer buffer) throws Exception {
    int value = 0;
    while (true) {
      char ch = (char) buffer.get();
      // A CR not followed by LF consumes that byte, then falls through to hexValue, which throws;
      // running out of bytes raises BufferUnderflowException instead.
      if (ch == '\r' && buffer.get() == '\n') { // Check for end of chunk size
        return value;
      }

      // Each digit shifts the value four bits: "1A" gives 1, then 16 + 10 = 26.
      value = (value << 4) + hexValue(ch);
    }
  }

  private static int hexValue(char ch) throws Exception {
    if (ch >= '0' && ch <= '9') {
      return ch - '0';
    } else if (ch >= 'A' && ch <= 'F') {
      return (ch - 'A') + 10;
    } else if (ch >= 'a' && ch <= 'f') {
      return (ch - 'a') + 10;
    }
    // Any other character, such as a space or ';', ends parsing with this exception.
    throw new IOException(String.format("Invalid chunk size: %s", ch));

  }

  /**
   * Expands the buffer and copies the existing data in.
   * @param op RestOperation, used to generate the new buffer
   * @param buffer existing buffer
   * @param expandedSize size of the buffer to be created
   */
  public static void expandBuffer(RestOperation op, ByteBuffer buffer, int expandedSize) {
    // Position moves to the old limit so later reads append after the existing data, and the limit
    // is then raised to expandedSize.
    buffer.position(buffer.limit());
    if (buffer.capacity() < expandedSize) {
      ByteBuffer oldBuffer = buffer;
      oldBuffer.position(0);
      buffer = op.getBuffer(expandedSize);
      buffer.put(oldBuffer);
    }
    buffer.limit(expandedSize);
  }
}
