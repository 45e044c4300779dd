/*
 * Converts sizes between bytes, kilobytes and megabytes using powers of 1024; the nested class
 * names the input unit and the method names the output unit.
 */
package com.f5.rest.common;

/**
 * Byte helper that is intended to help the developer limit unit interpretation errors through a more structured
 * conversion design.
 */
public class ByteUnit {

	public final static int KILO = 1024;
	public final static int MEGA = 1024 * 1024;

	public static class MEGABYTES {

		public static long toBytes(long mBytes) {
			return mBytes * MEGA;
		}

		public static long toKBytes(long mBytes) {
			return mBytes * KILO;
		}

		public static long toMBytes(long mBytes) {
			return mBytes;
		}

	}

	public static class KILOBYTES {

		public static long toBytes(long kBytes) {
			return kBytes * KILO;
		}

		public static long toKBytes(long kBytes) {
			return kBytes;
		}

		public static long toMBytes(long kBytes) {
			// Integer division truncates, so 1500 kilobytes gives 1 megabyte and 1023 gives 0.
			return kBytes / KILO;
		}

	}

	public static class BYTES {

		public static long toBytes(long bytes) {
			return bytes;
		}

		public static long toKBytes(long bytes) {
			return bytes / KILO;
		}

		public static long toMBytes(long bytes) {
			return bytes / MEGA;
		}

	}

}
