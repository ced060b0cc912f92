package com.solsarex.port;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Just enough of Unreal Engine 4's files for FzDragon: the index and entries of a pak, and the
 * names, exports and tagged properties of a cooked package split into .uasset and .uexp.
 */
final class FzUe4 {
	private static final int PAK_MAGIC = 0x5A6F12E1;

	private static final int PACKAGE_TAG = 0x9E2A83C1;

	private FzUe4() {}

	/**
	 * The entries whose full path, mount point included, holds filter. Block positions come out
	 * absolute in the pak, and method as 0 stored, 1 zlib or 2 any other compression.
	 */
	static List<Entry> pakEntries(File pak, String filter) throws IOException {
		try (RandomAccessFile file = new RandomAccessFile(pak, "r")) {
			// The footer ends the file with its magic 44 bytes from the end, or, from version 8,
			// before four or five 32-byte compression method names. One byte before the magic
			// tells, from version 4, whether the index is encrypted.
			for (int names = 0; names <= 160; names += names == 0 ? 128 : 32) {
				final long at = file.length() - 44 - names;
				if (at < 1) {
					continue;
				}
				final Reader footer = new Reader(read(file, at - 1, 45 + names), 0);
				final boolean encrypted = footer.u8() != 0;
				if (footer.i32() != PAK_MAGIC) {
					continue;
				}
				final int version = footer.i32();
				final long indexOffset = footer.i64();
				final long indexSize = footer.i64();
				footer.skip(20);
				if (version >= 10 || (version >= 8) != (names > 0)) {
					throw new IOException(pak.getName() + ": versao de pak " + version + " nao suportada");
				}
				if (version >= 4 && encrypted) {
					throw new IOException(pak.getName() + ": indice do pak cifrado");
				}
				final String[] methods = new String[names / 32];
				for (int i = 0; i < methods.length; i++) {
					methods[i] = new String(footer.d, footer.p + i * 32, 32, StandardCharsets.US_ASCII).trim();
				}
				try {
					return index(new Reader(read(file, indexOffset, (int) indexSize), 0), version, methods, filter);
				} catch (RuntimeException failed) {
					throw new IOException(pak.getName() + ": indice do pak ilegivel", failed);
				}
			}
		}
		throw new IOException(pak.getName() + ": sem rodape de pak");
	}

	private static List<Entry> index(Reader r, int version, String[] methods, String filter) throws IOException {
		final String mount = r.fstring();
		final List<Entry> found = new ArrayList<>();
		for (int count = r.i32(); count > 0; count--) {
			final Entry entry = new Entry();
			entry.name = mount + r.fstring();
			// The same record is written again before the entry's data, so its length is the
			// header to pass over there.
			final int start = r.p;
			entry.offset = r.i64();
			entry.size = r.i64();
			entry.usize = r.i64();
			final int method = r.i32();
			if (version < 8) {
				// Up to version 7 the method is a set of flags, with zlib as 1.
				entry.method = method == 0 ? 0 : (method & 1) != 0 ? 1 : 2;
			} else {
				// From version 8 it is 1 + the index of a name in the footer.
				entry.method = method == 0 ? 0 : "Zlib".equalsIgnoreCase(methods[method - 1]) ? 1 : 2;
			}
			if (version <= 1) {
				r.skip(8);
			}
			r.skip(20);
			entry.blocks = new long[0];
			int flags = 0;
			if (version >= 3) {
				if (method != 0) {
					entry.blocks = new long[r.i32() * 2];
					for (int i = 0; i < entry.blocks.length; i++) {
						// From version 5 a block's start and end count from the entry's offset.
						entry.blocks[i] = r.i64() + (version >= 5 ? entry.offset : 0);
					}
				}
				flags = r.u8();
				entry.blockSize = r.i32();
			}
			entry.headerSize = r.p - start;
			if (entry.name.contains(filter)) {
				if ((flags & 1) != 0) {
					throw new IOException(entry.name + ": cifrado");
				}
				found.add(entry);
			}
		}
		return found;
	}

	/** size bytes of the entry's uncompressed data from offset; only the blocks needed are inflated. */
	static byte[] pakRead(RandomAccessFile file, Entry entry, long offset, int size) throws IOException {
		if (offset < 0 || size < 0 || offset + size > entry.usize) {
			throw new IOException(entry.name + ": leitura fora da entrada");
		}
		if (entry.method == 0) {
			return read(file, entry.offset + entry.headerSize + offset, size);
		}
		if (entry.method != 1 || entry.blockSize < 1) {
			throw new IOException(entry.name + ": compressao nao suportada");
		}
		final byte[] out = new byte[size];
		final byte[] block = new byte[entry.blockSize];
		final Inflater inflater = new Inflater();
		try {
			for (long at = offset; at < offset + size; ) {
				final int index = (int) (at / entry.blockSize);
				final long start = (long) index * entry.blockSize;
				final int length = (int) Math.min(entry.blockSize, entry.usize - start);
				final long from = entry.blocks[index * 2];
				inflater.reset();
				inflater.setInput(read(file, from, (int) (entry.blocks[index * 2 + 1] - from)));
				for (int done = 0; done < length; ) {
					final int inflated = inflater.inflate(block, done, length - done);
					if (inflated == 0) {
						throw new IOException(entry.name + ": bloco zlib curto");
					}
					done += inflated;
				}
				final int count = (int) Math.min(start + length - at, offset + size - at);
				System.arraycopy(block, (int) (at - start), out, (int) (at - offset), count);
				at += count;
			}
		} catch (DataFormatException failed) {
			throw new IOException(entry.name + ": bloco zlib", failed);
		} finally {
			inflater.end();
		}
		return out;
	}

	private static byte[] read(RandomAccessFile file, long at, int size) throws IOException {
		final byte[] data = new byte[size];
		file.seek(at);
		file.readFully(data);
		return data;
	}

	/** One file of a pak, as its index holds it. */
	static final class Entry {
		String name;
		long offset;
		long size;
		long usize;
		int method;
		int blockSize;
		int headerSize;
		// The start and end of each compressed block, in pairs.
		long[] blocks;
	}

	/** Little-endian reads from p onward. */
	static final class Reader {
		final byte[] d;
		int p;

		Reader(byte[] data, int position) {
			d = data;
			p = position;
		}

		int u8() {
			return d[p++] & 0xFF;
		}

		int u16() {
			return u8() | (u8() << 8);
		}

		int i32() {
			return u16() | (u16() << 16);
		}

		long i64() {
			return (i32() & 0xFFFFFFFFL) | ((long) i32() << 32);
		}

		float f32() {
			return Float.intBitsToFloat(i32());
		}

		/** A length with its terminating zero, then Latin-1 bytes, or UTF-16 when negative. */
		String fstring() {
			final int length = i32();
			if (length < 0) {
				p -= length * 2;
				return new String(d, p + length * 2, -length * 2 - 2, StandardCharsets.UTF_16LE);
			}
			p += length;
			return length == 0 ? "" : new String(d, p - length, length - 1, StandardCharsets.ISO_8859_1);
		}

		void skip(int n) {
			p += n;
		}

		/** Passes over a count, then that many elements. */
		void skipArray(int elementSize) {
			skip(i32() * elementSize);
		}
	}

	/** A cooked package: the .uasset's summary and tables, with the .uexp's exports after them. */
	static final class Package {
		// The .uasset and the .uexp joined, since export offsets count from the .uasset's start.
		final byte[] d;
		// Added to a stored bulk offset, it gives the position in the .ubulk file.
		final long bulkStart;
		private final int version;
		private final String[] names;
		private final String[] exportClass;
		private final long[] exportOffset;

		Package(byte[] uasset, byte[] uexp) throws IOException {
			d = Arrays.copyOf(uasset, uasset.length + uexp.length);
			System.arraycopy(uexp, 0, d, uasset.length, uexp.length);
			final Reader r = new Reader(d, 0);
			try {
				if (r.i32() != PACKAGE_TAG) {
					throw new IOException("pacote sem assinatura");
				}
				final int legacy = r.i32();
				if (legacy != -4) {
					r.i32();
				}
				version = r.i32();
				r.i32();
				// Custom versions: a key and a number, a guid with a number and a name, or a guid
				// and a number, by the legacy version.
				final int customs = legacy <= -2 ? r.i32() : 0;
				for (int i = 0; i < customs; i++) {
					if (legacy == -2) {
						r.skip(8);
					} else if (legacy >= -5) {
						r.skip(20);
						r.fstring();
					} else {
						r.skip(20);
					}
				}
				r.i32();
				r.fstring();
				final int flags = r.i32();
				final int nameCount = r.i32();
				final int nameOffset = r.i32();
				// The localization id is left out of packages filtered for the game.
				if (version >= 516 && (flags & 0x80000000) == 0) {
					r.fstring();
				}
				if (version >= 459) {
					r.skip(8);
				}
				final int exportCount = r.i32();
				final int exportAt = r.i32();
				final int importCount = r.i32();
				final int importAt = r.i32();
				r.skip(4);
				if (version >= 384) {
					r.skip(8);
				}
				if (version >= 510) {
					r.skip(4);
				}
				// Thumbnails, the guid and the generations.
				r.skip(20);
				r.skipArray(8);
				// The engine versions it was saved by and is compatible with.
				r.skip(10);
				r.fstring();
				if (version >= 444) {
					r.skip(10);
					r.fstring();
				}
				r.i32();
				if (r.i32() != 0) {
					throw new IOException("pacote comprimido");
				}
				r.i32();
				for (int extra = r.i32(); extra > 0; extra--) {
					r.fstring();
				}
				if (legacy > -7) {
					r.i32();
				}
				r.i32();
				bulkStart = r.i64();

				names = new String[nameCount];
				r.p = nameOffset;
				for (int i = 0; i < nameCount; i++) {
					names[i] = r.fstring();
					if (version >= 504) {
						r.skip(4);
					}
				}
				// An import is two names, an outer and its object name.
				final String[] imports = new String[importCount];
				for (int i = 0; i < importCount; i++) {
					r.p = importAt + i * 28 + 20;
					imports[i] = name(r);
				}
				exportClass = new String[exportCount];
				exportOffset = new long[exportCount];
				final int[] classes = new int[exportCount];
				final String[] objects = new String[exportCount];
				r.p = exportAt;
				for (int i = 0; i < exportCount; i++) {
					// The class, super, template (from version 508) and outer indexes, the name
					// and the flags, then the serial size and offset.
					classes[i] = r.i32();
					r.skip(version >= 508 ? 12 : 8);
					objects[i] = name(r);
					r.skip(4);
					if (version >= 511) {
						r.skip(8);
						exportOffset[i] = r.i64();
					} else {
						r.skip(4);
						exportOffset[i] = r.i32();
					}
					r.skip(32);
					r.skip((version >= 365 ? 4 : 0) + (version >= 485 ? 4 : 0) + (version >= 507 ? 20 : 0));
				}
				// A class is an import (negative) or another export (positive).
				for (int i = 0; i < exportCount; i++) {
					final int c = classes[i];
					exportClass[i] = c < 0 ? imports[-c - 1] : c > 0 ? objects[c - 1] : null;
				}
			} catch (RuntimeException failed) {
				throw new IOException("pacote ilegivel", failed);
			}
		}

		/** A reader at the serial data of the first export of that class. */
		Reader export(String className) throws IOException {
			for (int i = 0; i < exportClass.length; i++) {
				if (className.equals(exportClass[i])) {
					return new Reader(d, (int) exportOffset[i]);
				}
			}
			throw new IOException("pacote sem " + className);
		}

		private String name(Reader r) {
			final String name = names[r.i32()];
			final int number = r.i32();
			return number == 0 ? name : name + "_" + (number - 1);
		}

		/**
		 * The tagged properties up to None, the reader left after them. Ints, floats, bools,
		 * names and arrays of structs are kept; any other value is passed over by its size.
		 */
		Map<String, Object> properties(Reader r) {
			final Map<String, Object> properties = new HashMap<>();
			for (String name; !(name = name(r)).equals("None"); ) {
				final String type = name(r);
				final int size = r.i32();
				r.i32();
				Object value = null;
				String inner = null;
				switch (type) {
					case "StructProperty":
						r.skip(version >= 441 ? 24 : 8);
						break;
					case "BoolProperty":
						value = r.u8() != 0;
						break;
					case "ByteProperty":
					case "EnumProperty":
					case "ArrayProperty":
					case "SetProperty":
						inner = name(r);
						break;
					case "MapProperty":
						r.skip(16);
						break;
					default:
						break;
				}
				if (version >= 503 && r.u8() != 0) {
					r.skip(16);
				}
				final int end = r.p + size;
				if (type.equals("IntProperty")) {
					value = r.i32();
				} else if (type.equals("FloatProperty")) {
					value = r.f32();
				} else if (type.equals("NameProperty")) {
					value = name(r);
				} else if (type.equals("ArrayProperty") && "StructProperty".equals(inner)) {
					value = structs(r);
				}
				r.p = end;
				if (value != null) {
					properties.put(name, value);
				}
			}
			return properties;
		}

		/** An array of structs, each its own tagged properties, or null for structs saved natively. */
		private List<Map<String, Object>> structs(Reader r) {
			final int count = r.i32();
			// From version 500 one tag for the elements comes first, naming their struct.
			if (version >= 500) {
				r.skip(48);
				if (version >= 503 && r.u8() != 0) {
					r.skip(16);
				}
			}
			final List<Map<String, Object>> list = new ArrayList<>();
			try {
				for (int i = 0; i < count; i++) {
					list.add(properties(r));
				}
			} catch (RuntimeException nativeStruct) {
				// Structs with their own serializer, such as vectors, have no tags to read.
				return null;
			}
			return list;
		}
	}
}
