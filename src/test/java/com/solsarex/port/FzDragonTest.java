/*
 * Builds a synthetic dragon as version 517 cooked packages through Asset: a skeletal mesh, an
 * animation and four DXT textures. The files are then written loose under FzDragon.FOLDER, or
 * packed into version 8 paks laid out as FzUe4 reads them. Each case passes the root to
 * FzDragon.load with a fresh cache folder and 4 as the last argument. check compares the Model
 * that comes back with the values the bytes were built to give. Each failing input must raise an
 * IOException whose message holds a given phrase.
 */
package com.solsarex.port;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.Deflater;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Job S1: the dragon read by FzDragon.load through FzUe4, from a loose folder and from paks. */
public class FzDragonTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void loadsTheLooseFolder() throws IOException {
		final File root = tmp.newFolder();
		loose(root, dragon("PF_DXT1"));
		check(FzDragon.load(root, tmp.newFolder(), 4));
	}

	@Test
	public void loadsThePaksAndTheirCache() throws IOException {
		final File root = tmp.newFolder();
		final Map<String, byte[]> other = new LinkedHashMap<>();
		other.put("RED/Content/Other.uasset", new byte[] {1, 2, 3});
		// a.pak holds only an unrelated entry, so the dragon can only come from b.pak, where only
		// the .ubulk is zlib-compressed.
		pak(root, "a.pak", other, null, false);
		final Map<String, byte[]> files = new LinkedHashMap<>();
		for (Map.Entry<String, byte[]> file : dragon("PF_DXT1").entrySet()) {
			files.put(FzDragon.FOLDER + file.getKey(), file.getValue());
		}
		final File pak = pak(root, "b.pak", files, FzDragon.FOLDER + "Material/SRN_ilm.ubulk", false);
		final File cache = tmp.newFolder();
		check(FzDragon.load(root, cache, 4));

		final File stored = new File(cache, "fz_shenlong_b.pak.txt");
		assertTrue(stored.isFile());
		// With the footer wiped but length and time kept, only the cached entries can find the dragon.
		final long time = pak.lastModified();
		try (RandomAccessFile file = new RandomAccessFile(pak, "rw")) {
			// The 221 bytes are the whole footer that pak writes: 16 leading zero bytes, the 45
			// bytes FzUe4 reads before the names, and five 32-byte method names (160).
			file.seek(file.length() - 221);
			file.write(new byte[221]);
		}
		pak.setLastModified(time);
		check(FzDragon.load(root, cache, 4));
	}

	@Test
	public void refusesWhatItCannotRead() throws IOException {
		final Map<String, byte[]> other = new LinkedHashMap<>();
		other.put("RED/Content/Other.uasset", new byte[] {1});
		File root = tmp.newFolder();
		pak(root, "a.pak", other, null, false);
		fails(root, "o Shenlong nao esta nos paks");

		root = tmp.newFolder();
		pak(root, "a.pak", other, null, true);
		fails(root, "indice do pak cifrado");

		root = tmp.newFolder();
		new File(root, "RED/Content/Paks").mkdirs();
		// With 300 zero bytes, every footer probe finds no magic.
		Files.write(new File(root, "RED/Content/Paks/a.pak").toPath(), new byte[300]);
		fails(root, "sem rodape de pak");

		root = tmp.newFolder();
		loose(root, dragon("PF_B8G8R8A8"));
		fails(root, "formato de textura PF_B8G8R8A8");
	}

	/**
	 * fail throws an AssertionError, not an IOException, so a load that succeeds is not swallowed
	 * here.
	 */
	private void fails(File root, String message) throws IOException {
		try {
			FzDragon.load(root, tmp.newFolder(), 4);
			fail(message);
		} catch (IOException expected) {
			assertTrue(expected.getMessage(), expected.getMessage().contains(message));
		}
	}

	private static void check(FzDragon.Model model) {
		assertEquals(3, model.vertexCount);
		assertArrayEquals(new short[] {0, 1, 2}, model.indices);
		// Scale 2 and offset (0, 0, 1) on the stored (1, 0, 0).
		assertEquals(2f, model.positions[3], 0f);
		// positions holds three floats per vertex, so indices 3 and 5 are the x and z of the
		// vertex stored as (1, 0, 0): 1 × 2 = 2 and 0 × 2 + 1 = 1.
		assertEquals(1f, model.positions[5], 0f);
		assertEquals(0x20, model.colors[4]);
		// Six frames over 0.2 s, looping from the notify at 0.1 s to the last frame.
		assertEquals(6, model.frames);
		// 6 frames / 0.2 s = 30 fps; the notify at 0.1 s × 30 gives loop start 3, and the last
		// frame is 5.
		assertEquals(30f, model.fps, 1e-3f);
		assertEquals(3, model.loopStart);
		assertEquals(5, model.loopEnd);
		// The second translation key from frame 2 on, the second rotation key from frame 4.
		assertEquals(1f, model.animation[FzDragon.TRS + 4], 0f);
		assertEquals(4f, model.animation[2 * FzDragon.TRS + 4], 0f);
		assertEquals(0f, model.animation[3 * FzDragon.TRS], 0f);
		assertEquals(0.8f, model.animation[4 * FzDragon.TRS + 3], 1e-6f);
		// Red from the 4x4 level of the base, green with alpha 200, blue from the .ubulk, white.
		assertEquals(4, model.textures[0].width);
		pixel(model.textures[0], 255, 0, 0, 255);
		pixel(model.textures[1], 0, 255, 0, 200);
		pixel(model.textures[2], 0, 0, 255, 255);
		pixel(model.textures[3], 255, 255, 255, 255);
	}

	private static void pixel(FzDragon.Texture texture, int... rgba) {
		for (int i = 0; i < 4; i++) {
			// Reads pixel 15, the last pixel of the first 4x4 level; with every block index 0, all
			// pixels share one colour.
			assertEquals(rgba[i], texture.rgba.get(15 * 4 + i) & 0xFF);
		}
	}

	/** The dragon's files by their path after the Shenglong folder. */
	private static Map<String, byte[]> dragon(String ilmFormat) {
		final Map<String, byte[]> files = new LinkedHashMap<>();
		Asset a = new Asset();
		a.bool("bHasVertexColors");
		a.name("None");
		a.b.put(new byte[34]).putInt(0).putInt(1).putLong(0).putInt(-1).putInt(1);
		a.floats(0, 0, 0, 1, 0, 0, 0, 1, 1, 1);
		a.b.putInt(0).putInt(1).putShort((short) 0).putInt(1);
		a.b.putInt(0).putInt(0).putInt(1).put(new byte[16]).putInt(0).putInt(1).putShort((short) 0).putInt(3);
		a.b.putInt(0).putInt(0).putInt(0).putInt(0).put(new byte[22]).put((byte) 0);
		a.b.putInt(2).putInt(3).putShort((short) 0).putShort((short) 1).putShort((short) 2);
		a.b.putInt(0).putInt(0).putInt(3).putInt(0).putInt(0).putInt(0).putInt(0).putShort((short) 0);
		a.b.putInt(1).putInt(1);
		a.floats(2, 2, 2, 0, 0, 1);
		a.b.putInt(28).putInt(3);
		for (int i = 0; i < 3; i++) {
			a.b.putInt(0).put((byte) 128).put((byte) 128).put((byte) 255).put((byte) 0);
			a.floats(i == 1 ? 1 : 0, i == 2 ? 1 : 0, 0, 0, 0);
		}
		a.b.putShort((short) 0).putInt(0).putInt(0).putInt(8).putInt(3);
		for (int i = 0; i < 3; i++) {
			a.b.putInt(0).putInt(255);
		}
		a.b.putShort((short) 0).putInt(0).putInt(1).putInt(4).putInt(3);
		a.b.putInt(0x10203040).putInt(0x10203040).putInt(0x10203040);
		a.save(files, "Mesh/SRN_body", "SkeletalMesh");

		a = new Asset();
		a.tag("NumFrames", "IntProperty", 4, null);
		a.b.putInt(6);
		a.tag("SequenceLength", "FloatProperty", 4, null);
		a.b.putFloat(0.2f);
		// The array's size is written as 0 here and patched at 948, once the struct's bytes are
		// known.
		final int size = a.tag("Notifies", "ArrayProperty", 0, "StructProperty");
		final int start = a.b.position();
		a.b.putInt(1);
		// This is the element tag that structs reads from version 500 on: name, type, size, index,
		// inner name and 16 zero bytes make the 48 bytes it skips, followed by the 0 byte for no
		// guid.
		a.tag("Notifies", "StructProperty", 0, "AnimNotifyEvent");
		a.tag("NotifyName", "NameProperty", 8, null);
		a.name("LoopStart");
		a.tag("LinkValue", "FloatProperty", 4, null);
		a.b.putFloat(0.1f);
		a.name("None");
		// The size runs from the element count to the struct's None, which is the span that
		// Package.properties jumps over after the tag.
		a.b.putInt(size, a.b.position() - start);
		// Ends the export's tagged properties; the bytes after it are read by FzDragon, not by
		// Package.properties.
		a.name("None");
		a.b.put(new byte[22]).putInt(1).putInt(0x00010001);
		a.b.putInt(4).putInt(0).putInt(2).putInt(28).putInt(2).putInt(0).putInt(0).putInt(1).putInt(0);
		a.name("None");
		a.b.putInt(0).putInt(56);
		a.floats(1, 2, 3, 4, 5, 6);
		a.b.putInt(0x0200);
		a.floats(0, 0, 0, 0.6f, 0, 0);
		a.b.putInt(0x0400);
		a.save(files, "Animation/Default/Body/SRN001cs_body", "AnimSequence");

		// Colours 565: red, green, blue and white, each a 4x4 block of index 0.
		texture(files, "Material/SRN_base", "PF_DXT1", 0xF800, false);
		texture(files, "Material/SRN_Sss", "PF_DXT5", 0x07E0, false);
		texture(files, "Material/SRN_ilm", ilmFormat, 0x001F, true);
		texture(files, "Material/SRN_detail", "PF_DXT1", 0xFFFF, false);
		return files;
	}

	private static void texture(Map<String, byte[]> files, String name, String format, int color, boolean streamed) {
		final Asset a = new Asset();
		// After the size and index come the IntPoint name and 16 zero bytes, the 24 bytes that
		// Package.properties skips for structs from version 441.
		a.tag("ImportedSize", "StructProperty", 8, "IntPoint");
		a.b.putLong(-1);
		a.name("None");
		a.b.put(new byte[8]).putInt(1).put(new byte[24]);
		a.fstring(format);
		final boolean alpha = format.equals("PF_DXT5");
		final int size = alpha ? 16 : 8;
		// The base starts with an 8x8 level, over the limit of 4.
		final boolean big = name.endsWith("base");
		a.b.putInt(0).putInt(big ? 2 : 1);
		if (big) {
			a.b.putInt(1).putInt(0).putInt(32).putInt(32).putLong(0).put(new byte[32]).putInt(8).putInt(8);
		}
		final ByteBuffer block = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
		if (alpha) {
			// A DXT5 block starts with 8 alpha bytes: alpha0 at 200 and all indices 0, so every
			// pixel gets alpha 200.
			block.put((byte) 200).put(new byte[7]);
		}
		// color0 is the 565 colour, color1 is 0 and all 16 indices are 0, so each pixel takes
		// color0.
		block.putShort((short) color).putShort((short) 0).putInt(0);
		if (streamed) {
			// The level lies at 60 in the .ubulk, across its first two 64-byte blocks in the pak,
			// stored as 60 less the package's bulk start.
			a.b.putInt(1).putInt(0x100).putInt(size).putInt(size).putLong(60 - Asset.BULK);
			// 60 + 8 = 68 bytes, so the compressed entry splits into one 64-byte block and one
			// 4-byte block.
			final byte[] bulk = new byte[60 + size];
			System.arraycopy(block.array(), 0, bulk, 60, size);
			files.put(name + ".ubulk", bulk);
		} else {
			a.b.putInt(1).putInt(0).putInt(size).putInt(size).putLong(0).put(block.array());
		}
		a.b.putInt(4).putInt(4);
		a.save(files, name, "Texture2D");
	}

	private static void loose(File root, Map<String, byte[]> files) throws IOException {
		for (Map.Entry<String, byte[]> file : files.entrySet()) {
			final File target = new File(root, FzDragon.FOLDER + file.getKey());
			target.getParentFile().mkdirs();
			Files.write(target.toPath(), file.getValue());
		}
	}

	/**
	 * A version 8 pak under RED/Content/Paks, its footer naming Zlib among five methods. The
	 * entry named zlib is compressed in 64-byte blocks; the others are stored.
	 */
	private static File pak(File root, String name, Map<String, byte[]> files, String zlib, boolean encrypted)
		throws IOException {
		// Both buffers have a fixed size, 64 KiB for the data and 16 KiB for the index; larger
		// input overflows them.
		final ByteBuffer data = ByteBuffer.allocate(1 << 16).order(ByteOrder.LITTLE_ENDIAN);
		final ByteBuffer index = ByteBuffer.allocate(1 << 14).order(ByteOrder.LITTLE_ENDIAN);
		Asset.fstring(index, "../../../");
		index.putInt(files.size());
		for (Map.Entry<String, byte[]> file : files.entrySet()) {
			final byte[] bytes = file.getValue();
			final List<byte[]> blocks = new ArrayList<>();
			if (file.getKey().equals(zlib)) {
				// Each 64-byte slice is deflated on its own and finished, so every block is a
				// complete zlib stream that pakRead can inflate after a reset.
				for (int at = 0; at < bytes.length; at += 64) {
					final Deflater deflater = new Deflater();
					deflater.setInput(Arrays.copyOfRange(bytes, at, Math.min(bytes.length, at + 64)));
					deflater.finish();
					final byte[] out = new byte[200];
					blocks.add(Arrays.copyOf(out, deflater.deflate(out)));
					deflater.end();
				}
			} else {
				blocks.add(bytes);
			}
			// The index offset points at the repeated record, which pakRead passes over by
			// headerSize.
			final long offset = data.position();
			Asset.fstring(index, file.getKey());
			record(index, offset, bytes.length, zlib != null && file.getKey().equals(zlib) ? blocks : null);
			// The copy before the data has offset 0; only its length matters to the reader.
			record(data, 0, bytes.length, zlib != null && file.getKey().equals(zlib) ? blocks : null);
			for (byte[] block : blocks) {
				data.put(block);
			}
		}
		final int indexSize = index.position();
		final long indexOffset = data.position();
		data.put(index.array(), 0, indexSize);
		data.put(new byte[16]).put((byte) (encrypted ? 1 : 0)).putInt(0x5A6F12E1).putInt(8);
		data.putLong(indexOffset).putLong(indexSize).put(new byte[20]);
		// "Zlib" plus 28 zeros fills the first 32-byte slot, and four empty slots follow;
		// compressed entries store method 1, which maps to methods[0].
		data.put("Zlib".getBytes()).put(new byte[28 + 4 * 32]);
		final File pak = new File(root, "RED/Content/Paks/" + name);
		pak.getParentFile().mkdirs();
		Files.write(pak.toPath(), Arrays.copyOf(data.array(), data.position()));
		return pak;
	}

	/** An entry's record, in the index and again before its data; compressed blocks count from its start. */
	private static void record(ByteBuffer b, long offset, int usize, List<byte[]> blocks) {
		// This is the record length as FzUe4.index measures it: 24 + 4 + 20, then the count and 16
		// bytes per block when compressed, then the flags and block size; a stored entry gives 53.
		final int header = 8 * 3 + 4 + 20 + (blocks == null ? 0 : 4 + 16 * blocks.size()) + 1 + 4;
		long size = 0;
		for (byte[] block : blocks == null ? new ArrayList<byte[]>() : blocks) {
			size += block.length;
		}
		b.putLong(offset).putLong(blocks == null ? usize : size).putLong(usize).putInt(blocks == null ? 0 : 1);
		b.put(new byte[20]);
		if (blocks != null) {
			b.putInt(blocks.size());
			// Block positions count from the entry's offset and start just after this header.
			long at = header;
			for (byte[] block : blocks) {
				b.putLong(at).putLong(at + block.length);
				at += block.length;
			}
		}
		b.put((byte) 0).putInt(blocks == null ? 0 : 64);
	}

	/** A cooked package of version 517 with one export, its serial data written into b. */
	private static final class Asset {
		static final long BULK = 100;

		final ByteBuffer b = ByteBuffer.allocate(1 << 12).order(ByteOrder.LITTLE_ENDIAN);
		final List<String> names = new ArrayList<>();

		static void fstring(ByteBuffer b, String s) {
			b.putInt(s.length() + 1).put(s.getBytes()).put((byte) 0);
		}

		void fstring(String s) {
			fstring(b, s);
		}

		void name(String name) {
			name(b, name);
		}

		/**
		 * Registers the name once, then writes its index with number 0, which Package.name returns
		 * unchanged.
		 */
		void name(ByteBuffer to, String name) {
			if (!names.contains(name)) {
				names.add(name);
			}
			to.putInt(names.indexOf(name)).putInt(0);
		}

		void floats(float... values) {
			for (float value : values) {
				b.putFloat(value);
			}
		}

		/** A property tag; returns where its size is, to set later when size is 0. */
		int tag(String name, String type, int size, String inner) {
			name(name);
			name(type);
			final int at = b.position();
			b.putInt(size).putInt(0);
			if (inner != null) {
				name(inner);
			}
			if ("StructProperty".equals(type)) {
				b.put(new byte[16]);
			}
			// 0 means no property guid, a byte read from version 503.
			b.put((byte) 0);
			return at;
		}

		void bool(String name) {
			name(name);
			name("BoolProperty");
			b.putLong(0).put((byte) 1).put((byte) 0);
		}

		void save(Map<String, byte[]> files, String path, String className) {
			final ByteBuffer h = ByteBuffer.allocate(1 << 12).order(ByteOrder.LITTLE_ENDIAN);
			// Tag, legacy -7, the extra int that any legacy other than -4 implies, version 517,
			// one more int, then a count of 0 custom versions.
			h.putInt(0x9E2A83C1).putInt(-7).putInt(864).putInt(517).putInt(0).putInt(0);
			final int total = h.position();
			// The total header size, patched later to the .uasset's length.
			h.putInt(0);
			fstring(h, "None");
			h.putInt(0x80000000);
			final int tables = h.position();
			// Name, export and import counts with their offsets (patched later), the fields this
			// version skips, and the first 4 of the 20 skipped bytes.
			h.putLong(0).putLong(0).putLong(0).putLong(0).putInt(0).putLong(0).putInt(0).putInt(0);
			// The rest of those 20 bytes, then a generation count of 0.
			h.put(new byte[16]).putInt(0);
			h.put(new byte[10]).putInt(0).put(new byte[10]).putInt(0);
			// Five ints, where the second is the compression flag that must be 0 and the fourth is
			// an extra-string count of 0, then bulkStart.
			h.putInt(0).putInt(0).putInt(0).putInt(0).putInt(0).putLong(BULK);
			h.put(new byte[16]);
			final ByteBuffer tail = ByteBuffer.allocate(1 << 10).order(ByteOrder.LITTLE_ENDIAN);
			final int importAt = h.position();
			name(tail, "/Script/Engine");
			name(tail, "Class");
			// The import is 28 bytes, and its object name at offset 20 is what Package reads as
			// the class.
			tail.putInt(0);
			name(tail, className);
			final int exportAt = importAt + tail.position();
			// Class -1 resolves to imports[0]; then come the 12 bytes skipped from version 508 and
			// the object name.
			tail.putInt(-1).putLong(0).putInt(0);
			name(tail, "Export");
			tail.putInt(0).putLong(b.position());
			final int serialAt = tail.position();
			// The serial offset, patched later, then the 32 + 28 bytes that version 517 skips.
			tail.putLong(0).put(new byte[32 + 28]);
			final int nameAt = importAt + tail.position();
			for (String name : names) {
				fstring(tail, name);
				tail.putInt(0);
			}
			h.put(tail.array(), 0, tail.position());
			h.putInt(total, h.position());
			h.putInt(tables, names.size()).putInt(tables + 4, nameAt).putInt(tables + 16, 1).putInt(tables + 20, exportAt);
			h.putInt(tables + 24, 1).putInt(tables + 28, importAt);
			// The serial offset is the .uasset's length, where the .uexp starts once Package joins
			// the two files.
			h.putLong(importAt + serialAt, h.position());
			files.put(path + ".uasset", Arrays.copyOf(h.array(), h.position()));
			b.putInt(0x9E2A83C1);
			files.put(path + ".uexp", Arrays.copyOf(b.array(), b.position()));
		}
	}
}
