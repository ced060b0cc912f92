/*
 * Reads one character's skinned mesh, skeleton, animation clip and four DXT textures, either from
 * loose files in a folder or from the first pak that holds them, and turns them into plain arrays
 * and RGBA buffers for drawing and skinning. load opens a Source, then runs mesh, animation and
 * texture in that order, because animation sizes and pre-fills its frames from the boneCount and
 * bind pose that mesh stores in the shared Model. Pak entry lists are kept in a small text cache
 * per pak, tied to the pak's length and modification time. The column-major matrix helpers build
 * world and inverse bind matrices from the ten-float bone transforms.
 */
package com.solsarex.port;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads the Shenlong dragon: its skeletal mesh, its animation clip and its DXT textures,
 * either from a loose folder or from the game's paks.
 */
final class FzDragon {
	/**
	 * Asset paths below are relative to FOLDER and carry no extension; pack adds .uasset and
	 * .uexp.
	 */
	private static final String ANIMATION = "Animation/Default/Body/SRN001cs_body";

	/** Folder of the dragon's assets, on disk or inside the paks. */
	static final String FOLDER = "RED/Content/Chara/CMN/Common/Effect/Mesh/Shenglong/";

	/**
	 * Whether this asset's .uasset exists decides, in open, which folder or pak every asset is
	 * read from.
	 */
	private static final String MESH = "Mesh/SRN_body";

	/** Floats per local bone transform: a quaternion, a position and a scale. */
	static final int TRS = 10;

	/**
	 * The order here is the index of each texture in Model.textures.
	 */
	private static final String[] TEXTURES = {
		"Material/SRN_base",
		"Material/SRN_Sss",
		"Material/SRN_ilm",
		"Material/SRN_detail",
	};

	/**
	 * Only static members are used, so no instance is ever made.
	 */
	private FzDragon() {}

	/** Samples the animation sequence into one set of bone transforms a frame. */
	private static void animation(Source source, Model model) throws IOException {
		// Needs mesh to have run first: boneCount and bind must already be set on the model.
		final FzUe4.Package tree = pack(source, ANIMATION);
		final FzUe4.Reader r = tree.export("AnimSequence");
		final Map<String, Object> properties = tree.properties(r);
		final Object frames = properties.get("NumFrames");
		final Object length = properties.get("SequenceLength");
		// A missing or zero frame count is rejected, so every array and the loop range below have
		// at least one frame.
		if (!(frames instanceof Integer) || (Integer) frames < 1) {
			throw new IOException("animacao sem quadros");
		}
		model.frames = (Integer) frames;
		if (length instanceof Float && (Float) length > 0f) {
			// For example, 120 frames over 2.0 seconds gives 60; without a positive length the
			// Model default of 60 stays.
			model.fps = model.frames / (Float) length;
		}

		// The loop range comes from the LoopStart and LoopEnd notifies; by default it is
		// the whole clip.
		model.loopStart = 0;
		model.loopEnd = model.frames - 1;
		final Object notifies = properties.get("Notifies");
		if (notifies instanceof List) {
			for (Object entry : (List<?>) notifies) {
				@SuppressWarnings("unchecked")
				final Map<String, Object> notify = (Map<String, Object>) entry;
				final Object name = notify.get("NotifyName");
				final Object at = notify.get("LinkValue");
				if (at instanceof Float) {
					// A notify time in seconds becomes a frame, clamped to the clip: at 60 fps,
					// 1.5 s gives frame 90, which a 60-frame clip clamps to 59.
					final int frame = Math.max(0, Math.min(model.frames - 1, Math.round(((Float) at) * model.fps)));
					if ("LoopStart".equals(name)) {
						model.loopStart = frame;
					} else if ("LoopEnd".equals(name)) {
						model.loopEnd = frame;
					}
				}
			}
		}
		// An empty or inverted range, such as LoopEnd found before LoopStart, falls back to the
		// whole clip.
		if (model.loopEnd <= model.loopStart) {
			model.loopStart = 0;
			model.loopEnd = model.frames - 1;
		}

		r.skip(22);
		// Any value but 1 after the skipped bytes ends the load with an IOException.
		if (r.i32() != 1) {
			throw new IOException("animacao sem os dados comprimidos");
		}
		final int rotationFormat = r.u8();
		final int translationFormat = r.u8();
		final int scaleFormat = r.u8();
		r.u8();
		// Only this one combination is accepted; the key loop below reads every key of every part
		// as three floats.
		if (rotationFormat != 1 || translationFormat != 0 || scaleFormat != 1) {
			throw new IOException("formato de animacao " + rotationFormat + "/" + translationFormat + "/" + scaleFormat);
		}
		// Four ints per track: translation data offset and key count, then rotation data offset
		// and key count.
		final int trackOffsetCount = r.i32();
		final int[] trackOffsets = new int[trackOffsetCount];
		for (int i = 0; i < trackOffsetCount; i++) {
			trackOffsets[i] = r.i32();
		}
		// Two ints per track, data offset and key count, used for scale only.
		final int scaleCount = r.i32();
		final int[] scaleOffsets = new int[scaleCount];
		for (int i = 0; i < scaleCount; i++) {
			scaleOffsets[i] = r.i32();
		}
		// Scale keys are applied only when this mode is 2.
		final int trackMode = r.i32();
		final int trackCount = r.i32();
		final int[] trackBones = new int[trackCount];
		for (int i = 0; i < trackCount; i++) {
			trackBones[i] = r.i32();
		}
		// Reads past the property block that follows; the result is not needed, only the reader's
		// new position.
		tree.properties(r);

		r.i32();
		// stream is the byte length of all key data, which starts at base; every track offset is
		// relative to base.
		final int stream = r.i32();
		final int base = r.p;
		// Every track needs four entries in trackOffsets (translation data and count, then
		// rotation data and count), so trackCount * 4 must not exceed trackOffsetCount.
		if (stream <= 0 || base + stream > tree.d.length || trackCount * 4 > trackOffsetCount) {
			throw new IOException("fluxo da animacao");
		}
		// Key frame numbers are one byte each up to 255 frames and two little-endian bytes above
		// that, so a 300-frame clip uses 16-bit stamps.
		final boolean bigFrames = model.frames > 255;
		// Laid out frame by frame, then bone by bone, TRS floats each; copying the bind pose into
		// every frame leaves bones and parts without keys at rest.
		model.animation = new float[model.frames * model.boneCount * TRS];
		for (int frame = 0; frame < model.frames; frame++) {
			System.arraycopy(model.bind, 0, model.animation, frame * model.boneCount * TRS, model.bind.length);
		}

		final FzUe4.Reader key = new FzUe4.Reader(tree.d, 0);
		for (int track = 0; track < trackCount; track++) {
			final int bone = trackBones[track];
			// Tracks naming a bone outside the skeleton are ignored.
			if (bone < 0 || bone >= model.boneCount) {
				continue;
			}
			// Part 0 is rotation, part 1 translation, part 2 scale, matching the float slots 0-3,
			// 4-6 and 7-9 written below.
			for (int part = 0; part < 3; part++) {
				int data, times;
				if (part == 0) {
					data = trackOffsets[track * 4 + 2];
					times = trackOffsets[track * 4 + 3];
				} else if (part == 1) {
					data = trackOffsets[track * 4];
					times = trackOffsets[track * 4 + 1];
				} else if (trackMode != 2 || scaleCount < (track + 1) * 2) {
					continue;
				} else {
					data = scaleOffsets[track * 2];
					times = scaleOffsets[track * 2 + 1];
					if (data < 0) {
						continue;
					}
				}
				// Tracks with no keys, or whose keys would run past the end of the stream, keep
				// the bind values.
				if (times < 1 || data < 0 || data + times * 12 > stream) {
					continue;
				}
				// The key frame numbers follow the keys, aligned to four bytes.
				int stamp = data + times * 12;
				// Rounded up to four bytes relative to the stream start: data 2 with 3 keys ends
				// at 38 and the stamps begin at 40.
				stamp = ((stamp + 3) & ~3) + base;

				int stamped = 0;
				// Keys are stepped, not interpolated: with key frames 0, 10 and 20, frames 0-9 use
				// key 0 and 10-19 key 1, and a single key holds for the whole clip.
				for (int frame = 0; frame < model.frames; frame++) {
					while (stamped + 1 < times && keyFrame(tree.d, stamp, stamped + 1, bigFrames) <= frame) {
						stamped++;
					}
					key.p = base + data + stamped * 12;
					final float x = key.f32();
					final float y = key.f32();
					final float z = key.f32();
					// Slot of this bone in this frame; for bone 2 of 30 at frame 1 it is (30 + 2)
					// * 10 = 320.
					final int at = (frame * model.boneCount + bone) * TRS;
					if (part == 0) {
						// Only x, y and z of the unit quaternion are stored; w is rebuilt.
						final float w = 1f - x * x - y * y - z * z;
						model.animation[at] = x;
						model.animation[at + 1] = y;
						model.animation[at + 2] = z;
						model.animation[at + 3] = w > 0 ? (float) Math.sqrt(w) : 0f;
					} else if (part == 1) {
						model.animation[at + 4] = x;
						model.animation[at + 5] = y;
						model.animation[at + 6] = z;
					} else {
						model.animation[at + 7] = x;
						model.animation[at + 8] = y;
						model.animation[at + 9] = z;
					}
				}
			}
		}
	}

	private static File cacheFile(File pak, File cache) {
		// One cache file per pak file name, inside the cache folder.
		return new File(cache, "fz_shenlong_" + pak.getName() + ".txt");
	}

	/**
	 * Returns null when the cache is missing, was written for a pak of another length or
	 * modification time, or cannot be parsed, so open scans the pak again.
	 */
	private static List<FzUe4.Entry> cached(File pak, File cache) {
		final File file = cacheFile(pak, cache);
		if (!file.isFile()) {
			return null;
		}
		final List<FzUe4.Entry> entries = new ArrayList<>();
		try (BufferedReader in = new BufferedReader(new FileReader(file))) {
			final String header = in.readLine();
			if (header == null || !header.equals(pak.length() + " " + pak.lastModified())) {
				return null;
			}
			for (String line; (line = in.readLine()) != null; ) {
				// Each line is name, offset, size, usize, method, blockSize and headerSize, then
				// any number of block values, all tab separated, as store writes them.
				final String[] field = line.split("\t");
				final FzUe4.Entry entry = new FzUe4.Entry();
				entry.name = field[0];
				entry.offset = Long.parseLong(field[1]);
				entry.size = Long.parseLong(field[2]);
				entry.usize = Long.parseLong(field[3]);
				entry.method = Integer.parseInt(field[4]);
				entry.blockSize = Integer.parseInt(field[5]);
				entry.headerSize = Integer.parseInt(field[6]);
				// A line with exactly seven fields gives an empty block array.
				entry.blocks = new long[field.length - 7];
				for (int i = 7; i < field.length; i++) {
					entry.blocks[i - 7] = Long.parseLong(field[i]);
				}
				entries.add(entry);
			}
			return entries;
		} catch (IOException | RuntimeException failed) {
			return null;
		}
	}

	/**
	 * A DXT1 or DXT5 image taken down to RGBA8.
	 */
	private static ByteBuffer decode(byte[] data, int at, int width, int height, boolean alpha) {
		// Four bytes a pixel, in red, green, blue, alpha order; at walks the blocks row of blocks
		// by row of blocks, 16 bytes each with alpha and 8 without.
		final byte[] out = new byte[width * height * 4];
		final int[] palette = new int[4];
		final int[] alphas = new int[8];
		for (int y = 0; y < height; y += 4) {
			for (int x = 0; x < width; x += 4) {
				long alphaBits = 0;
				if (alpha) {
					// Eight bytes of interpolated alpha: two end values and forty-eight
					// bits of sixteen three-bit indices.
					final int a0 = data[at] & 0xFF;
					final int a1 = data[at + 1] & 0xFF;
					alphas[0] = a0;
					alphas[1] = a1;
					// With a0 above a1 there are six values between them, e.g. 255 and 0 give
					// alphas[2] = 6 * 255 / 7 = 218; otherwise four between them plus 0 and 255.
					if (a0 > a1) {
						for (int i = 1; i < 7; i++) {
							alphas[i + 1] = ((7 - i) * a0 + i * a1) / 7;
						}
					} else {
						for (int i = 1; i < 5; i++) {
							alphas[i + 1] = ((5 - i) * a0 + i * a1) / 5;
						}
						alphas[6] = 0;
						alphas[7] = 255;
					}
					for (int i = 0; i < 6; i++) {
						// Six bytes form a 48-bit little-endian field; pixel i takes bits 3i to
						// 3i+2.
						alphaBits |= (long) (data[at + 2 + i] & 0xFF) << (8 * i);
					}
					at += 8;
				}

				// The colours: two taken down from 565 and two between them, by whether
				// the first outranks the second. DXT5 always uses the interpolated ones.
				final int color0 = (data[at] & 0xFF) | ((data[at + 1] & 0xFF) << 8);
				final int color1 = (data[at + 2] & 0xFF) | ((data[at + 3] & 0xFF) << 8);
				final int indices = (data[at + 4] & 0xFF) | ((data[at + 5] & 0xFF) << 8)
					| ((data[at + 6] & 0xFF) << 16) | ((data[at + 7] & 0xFF) << 24);
				at += 8;
				// In three-colour mode the third colour is the midpoint and the fourth is black
				// and fully transparent.
				final boolean four = alpha || color0 > color1;
				palette[0] = rgb565(color0);
				palette[1] = rgb565(color1);
				// Interpolates the red, green and blue bytes of the packed colours one at a time;
				// at channel 0 the slots are assigned, which clears the previous block's values.
				for (int channel = 0; channel <= 16; channel += 8) {
					final int c0 = (palette[0] >> channel) & 0xFF;
					final int c1 = (palette[1] >> channel) & 0xFF;
					final int c2 = four ? (2 * c0 + c1) / 3 : (c0 + c1) / 2;
					final int c3 = four ? (c0 + 2 * c1) / 3 : 0;
					if (channel == 0) {
						palette[2] = c2;
						palette[3] = c3;
					} else {
						palette[2] |= c2 << channel;
						palette[3] |= c3 << channel;
					}
				}

				for (int i = 0; i < 16; i++) {
					// Pixel i lies in column i & 3 and row i >> 2 of the block, so i = 6 is at x +
					// 2, y + 1.
					final int px = x + (i & 3);
					final int py = y + (i >> 2);
					// Blocks on the right or bottom edge of an image whose size is not a multiple
					// of four lose the pixels past the edge.
					if (px >= width || py >= height) {
						continue;
					}
					final int index = (indices >> (i * 2)) & 3;
					final int color = palette[index];
					final int o = (py * width + px) * 4;
					out[o] = (byte) color;
					out[o + 1] = (byte) (color >> 8);
					out[o + 2] = (byte) (color >> 16);
					out[o + 3] = (byte) (alpha ? alphas[(int) (alphaBits >> (i * 3)) & 7] : (four || index != 3 ? 255 : 0));
				}
			}
		}
		// A direct buffer in native order, with its position put back to 0 after the copy so
		// readers start at the first pixel.
		final ByteBuffer rgba = ByteBuffer.allocateDirect(out.length).order(ByteOrder.nativeOrder());
		((Buffer) rgba.put(out)).position(0);
		return rgba;
	}

	/** The inverse of a column-major affine matrix, written column-major. */
	static void invertRigid(float[] matrix, int t, float[] bones, int b) {
		// The 3x3 part is inverted by cofactors; a singular one gives zeros.
		final float m00 = matrix[t],      m01 = matrix[t + 4],  m02 = matrix[t + 8];
		final float m10 = matrix[t + 1],  m11 = matrix[t + 5],  m12 = matrix[t + 9];
		final float m20 = matrix[t + 2],  m21 = matrix[t + 6],  m22 = matrix[t + 10];
		// cRC is entry (R, C) of the adjugate, so the inverse entry iRC below is cRC divided by
		// the determinant.
		final float c00 = m11 * m22 - m12 * m21, c01 = m02 * m21 - m01 * m22, c02 = m01 * m12 - m02 * m11;
		final float c10 = m12 * m20 - m10 * m22, c11 = m00 * m22 - m02 * m20, c12 = m02 * m10 - m00 * m12;
		final float c20 = m10 * m21 - m11 * m20, c21 = m01 * m20 - m00 * m21, c22 = m00 * m11 - m01 * m10;
		final float det = m00 * c00 + m01 * c10 + m02 * c20;
		// Below this threshold every inverse entry, and so the translation, becomes zero.
		final float d = Math.abs(det) < 1e-20f ? 0f : 1f / det;
		final float i00 = c00 * d, i01 = c01 * d, i02 = c02 * d;
		final float i10 = c10 * d, i11 = c11 * d, i12 = c12 * d;
		final float i20 = c20 * d, i21 = c21 * d, i22 = c22 * d;
		final float tx = matrix[t + 12], ty = matrix[t + 13], tz = matrix[t + 14];
		bones[b]       = i00; bones[b + 1]   = i10; bones[b + 2]   = i20; bones[b + 3]   = 0;
		bones[b + 4]   = i01; bones[b + 5]   = i11; bones[b + 6]   = i21; bones[b + 7]   = 0;
		bones[b + 8]   = i02; bones[b + 9]   = i12; bones[b + 10]  = i22; bones[b + 11]  = 0;
		// The translation is the negated inverse times the old one: identity axes with translation
		// (5, 0, 0) give (-5, 0, 0).
		bones[b + 12]  = -(i00 * tx + i01 * ty + i02 * tz);
		bones[b + 13]  = -(i10 * tx + i11 * ty + i12 * tz);
		bones[b + 14]  = -(i20 * tx + i21 * ty + i22 * tz);
		bones[b + 15]  = 1;
	}

	/**
	 * Reads entry key of the stamp table at at: an unsigned byte, or two little-endian bytes when
	 * shorts is set.
	 */
	private static int keyFrame(byte[] data, int at, int key, boolean shorts) {
		return shorts ? (data[at + key * 2] & 0xFF) | ((data[at + key * 2 + 1] & 0xFF) << 8) : data[at + key] & 0xFF;
	}

	/** Everything needed to draw and animate the dragon. */
	static Model load(File root, File cache, int textureMax) throws IOException {
		// textureMax is the largest width and height accepted for any texture level.
		final Source source = open(root, cache);
		try {
			final Model model = new Model();
			// mesh must come before animation, which reads the bone count and rest pose it sets.
			mesh(source, model);
			animation(source, model);
			model.textures = new Texture[TEXTURES.length];
			for (int i = 0; i < TEXTURES.length; i++) {
				model.textures[i] = texture(source, TEXTURES[i], textureMax);
			}
			return model;
		} catch (RuntimeException failed) {
			throw new IOException(failed);
		} finally {
			// Closed on success too; the model only holds copies and direct buffers, not the
			// source.
			source.close();
		}
	}

	/**
	 * trs[t..t+3] is the quaternion x, y, z, w, t+4..t+6 the position and t+7..t+9 the scale; each
	 * rotation column is scaled by its axis, so identity rotation with scale 2 gives a diagonal of
	 * 2.
	 */
	static void localMatrix(float[] trs, int t, float[] matrix, int m) {
		// A unit quaternion, a position and a scale to a column-major matrix.
		final float x = trs[t], y = trs[t + 1];
		final float z = trs[t + 2], w = trs[t + 3];
		final float sx = trs[t + 7], sy = trs[t + 8], sz = trs[t + 9];
		final float xx = x * x, yy = y * y, zz = z * z;
		final float xy = x * y, xz = x * z, yz = y * z;
		final float wx = w * x, wy = w * y, wz = w * z;
		matrix[m] = (1 - 2 * (yy + zz)) * sx;
		matrix[m + 1] = 2 * (xy + wz) * sx;
		matrix[m + 2] = 2 * (xz - wy) * sx;
		matrix[m + 3] = 0;
		matrix[m + 4] = 2 * (xy - wz) * sy;
		matrix[m + 5] = (1 - 2 * (xx + zz)) * sy;
		matrix[m + 6] = 2 * (yz + wx) * sy;
		matrix[m + 7] = 0;
		matrix[m + 8] = 2 * (xz + wy) * sz;
		matrix[m + 9] = 2 * (yz - wx) * sz;
		matrix[m + 10] = (1 - 2 * (xx + yy)) * sz;
		matrix[m + 11] = 0;
		matrix[m + 12] = trs[t + 4];
		matrix[m + 13] = trs[t + 5];
		matrix[m + 14] = trs[t + 6];
		matrix[m + 15] = 1;
	}

	/** The skeleton, the rest pose and the first section of the first LOD, with up to
	 *  eight bone influences a vertex. */
	private static void mesh(Source source, Model model) throws IOException {
		// Reads the export front to back; each skip passes fields this loader does not use, so
		// their sizes must match the data exactly.
		final FzUe4.Package tree = pack(source, MESH);
		final FzUe4.Reader r = tree.export("SkeletalMesh");
		final Map<String, Object> properties = tree.properties(r);
		r.skip(34);
		r.skipArray(36);

		model.boneCount = r.i32();
		model.parent = new int[model.boneCount];
		// Each bone entry has eight skipped bytes and then its parent index.
		for (int bone = 0; bone < model.boneCount; bone++) {
			r.skip(8);
			model.parent[bone] = r.i32();
		}
		if (r.i32() != model.boneCount) {
			throw new IOException("pose do esqueleto");
		}
		// TRS floats a bone, the same layout as one animation frame.
		model.bind = new float[model.boneCount * TRS];
		for (int i = 0; i < model.bind.length; i++) {
			model.bind[i] = r.f32();
		}
		r.skipArray(12);

		// At least one LOD is required; only the first is read.
		if (r.i32() < 1) {
			throw new IOException("sem LOD");
		}
		r.skip(2);
		int vertices = 0, drawVertices = 0, drawIndices = 0, triangles = 0, material = 0;
		int[] local = null;
		final int sections = r.i32();
		// Every section's vertex count is summed for the checks below, but only section 0 is kept
		// for drawing.
		for (int section = 0; section < sections; section++) {
			r.skip(4);
			final int firstIndex = r.i32();
			final int numTriangles = r.i32();
			r.skip(16);
			final int sectionMaterial = r.i32();
			final int localBones = r.i32();
			final int[] map = new int[localBones];
			for (int i = 0; i < localBones; i++) {
				map[i] = r.u16();
			}
			final int numVertices = r.i32();
			r.i32();
			r.skipArray(1);
			r.skipArray(1);
			r.skipArray(1);
			r.skip(16 + 2 + 4);
			vertices += numVertices;
			if (section == 0) {
				drawVertices = numVertices;
				drawIndices = firstIndex;
				triangles = numTriangles;
				material = sectionMaterial;
				local = map;
			}
		}
		// Rejects a mesh with no section, a first section using another material, or more vertices
		// than 16-bit indices can reach.
		if (local == null || material != 0 || drawVertices > 65535) {
			throw new IOException("malha que o launcher nao desenha");
		}
		r.u8();

		final int indexSize = r.i32();
		final int indices = r.i32();
		// Only 16-bit indices are read, and section 0's triangles must lie within the buffer.
		if (indexSize != 2 || drawIndices + triangles * 3 > indices) {
			throw new IOException("indices");
		}
		model.indices = new short[triangles * 3];
		for (int i = 0; i < model.indices.length; i++) {
			// Read in place without moving r; drawIndices 30 starts at r.p + 60. The whole buffer
			// is skipped afterwards.
			final int o = r.p + (drawIndices + i) * 2;
			model.indices[i] = (short) ((tree.d[o] & 0xFF) | ((tree.d[o + 1] & 0xFF) << 8));
		}
		r.skip(indexSize * indices);
		r.skipArray(2);
		r.i32();
		// The vertex buffer must cover every section, not just the drawn one.
		if (r.i32() != vertices) {
			throw new IOException("vertices");
		}
		r.skipArray(2);
		r.skipArray(4);
		r.i32();
		r.i32();
		r.skip(2);
		final int streams = r.i32();
		final boolean fullPrecision = r.i32() != 0;
		final float[] scale = {r.f32(), r.f32(), r.f32()};
		final float[] origin = {r.f32(), r.f32(), r.f32()};
		final int stride = r.i32();
		final int count = r.i32();
		// Each vertex is 20 bytes (4 skipped, 4 of normal, 12 of position) plus 8 a UV stream, so
		// two streams give 36.
		if (!fullPrecision || streams < 1 || stride != 20 + 8 * streams || count != vertices) {
			throw new IOException("formato dos vertices");
		}

		model.vertexCount = drawVertices;
		model.positions = new float[drawVertices * 3];
		model.normals = new float[drawVertices * 3];
		model.uv0 = new float[drawVertices * 2];
		model.uv1 = new float[drawVertices * 2];
		final FzUe4.Reader v = new FzUe4.Reader(tree.d, r.p);
		for (int i = 0; i < drawVertices; i++) {
			// Each vertex starts at its own stride; the first four bytes are passed over.
			v.p = r.p + i * stride + 4;
			for (int axis = 0; axis < 3; axis++) {
				// A byte of 0 maps to -1, 255 to 1 and 128 to about 0.004.
				model.normals[i * 3 + axis] = v.u8() / 127.5f - 1f;
			}
			v.p += 1;
			for (int axis = 0; axis < 3; axis++) {
				// Each component is multiplied by scale and offset by origin.
				model.positions[i * 3 + axis] = origin[axis] + v.f32() * scale[axis];
			}
			model.uv0[i * 2] = v.f32();
			model.uv0[i * 2 + 1] = v.f32();
			// With one stream uv1 stays all zeros.
			if (streams > 1) {
				model.uv1[i * 2] = v.f32();
				model.uv1[i * 2 + 1] = v.f32();
			}
		}
		r.skip(stride * count);

		r.skip(2);
		// Eight influences when the flag is set, four otherwise; each vertex then takes twice that
		// many bytes.
		final int influences = r.i32() != 0 ? 8 : 4;
		r.i32();
		final int width = r.i32();
		final int weights = r.i32();
		if (width != influences * 2 || weights != vertices) {
			throw new IOException("pesos");
		}
		// Always eight slots a vertex; with four influences slots 4-7 stay at index 0, weight 0.
		model.boneIndex = new byte[drawVertices * 8];
		model.boneWeight = new byte[drawVertices * 8];
		for (int i = 0; i < drawVertices; i++) {
			// Each vertex holds its section-local bone indices, then as many weights.
			final int o = r.p + i * width;
			for (int k = 0; k < influences; k++) {
				final byte weight = tree.d[o + influences + k];
				if (weight != 0) {
					// The section's bone map turns the stored local index into a skeleton bone;
					// zero-weight slots are left empty.
					model.boneIndex[i * 8 + k] = (byte) local[tree.d[o + k] & 0xFF];
					model.boneWeight[i * 8 + k] = weight;
				}
			}
		}
		r.skip(width * weights);
		model.colors = new byte[drawVertices * 4];
		// Opaque white, kept when the mesh has no colours or they cannot be read.
		Arrays.fill(model.colors, (byte) 0xFF);
		if (Boolean.TRUE.equals(properties.get("bHasVertexColors"))) {
			r.skip(2);
			r.i32();
			if (r.i32() > 0) {
				final int colorStride = r.i32();
				final int colorCount = r.i32();
				// Colours are copied only at four bytes each, and vertices beyond colorCount stay
				// white.
				for (int i = 0; i < drawVertices && i < colorCount && colorStride == 4; i++) {
					// Stored as BGRA, swapped to RGBA.
					final int c = r.p + i * 4;
					model.colors[i * 4] = tree.d[c + 2];
					model.colors[i * 4 + 1] = tree.d[c + 1];
					model.colors[i * 4 + 2] = tree.d[c];
					model.colors[i * 4 + 3] = tree.d[c + 3];
				}
			}
		}

		// Inverse bind matrices from the rest pose.
		final float[] world = new float[model.boneCount * 16];
		// Needs the parent array and bind pose already read; each world matrix is then inverted
		// into inverseBind.
		worldMatrices(model, model.bind, world, new float[16]);
		model.inverseBind = new float[model.boneCount * 16];
		for (int bone = 0; bone < model.boneCount; bone++) {
			invertRigid(world, bone * 16, model.inverseBind, bone * 16);
		}
	}

	/**
	 * Multiplies two column-major 4x4 matrices, left times right; each column of right is read
	 * before its column of out is written, so out may share right's range but must not overlap
	 * left.
	 */
	static void multiply(float[] left, int l, float[] right, int r, float[] out, int o) {
		for (int column = 0; column < 4; column++) {
			final int c = column * 4 + r;
			final float x = right[c], y = right[c + 1], z = right[c + 2], w = right[c + 3];
			out[o + column * 4] = left[l] * x + left[l + 4] * y + left[l + 8] * z + left[l + 12] * w;
			out[o + column * 4 + 1] = left[l + 1] * x + left[l + 5] * y + left[l + 9] * z + left[l + 13] * w;
			out[o + column * 4 + 2] = left[l + 2] * x + left[l + 6] * y + left[l + 10] * z + left[l + 14] * w;
			out[o + column * 4 + 3] = left[l + 3] * x + left[l + 7] * y + left[l + 11] * z + left[l + 15] * w;
		}
	}

	private static Source open(File root, File cache) throws IOException {
		// Loose files are tried first, then the paks in name order.
		final File folder = new File(root, FOLDER);
		// A loose mesh file wins over any pak.
		if (new File(folder, MESH + ".uasset").isFile()) {
			return new Loose(folder);
		}
		// listFiles gives null when the folder is missing or cannot be read.
		final File[] paks = new File(root, "RED/Content/Paks").listFiles((dir, name) -> name.endsWith(".pak"));
		if (paks == null) {
			throw new IOException("sem paks em " + root);
		}
		// Sorted by path, so the first pak in name order holding the mesh is used.
		Arrays.sort(paks);
		for (File pak : paks) {
			List<FzUe4.Entry> entries = cached(pak, cache);
			if (entries == null) {
				// A pak without a valid cache is scanned and its entries stored for next time.
				entries = FzUe4.pakEntries(pak, "/Effect/Mesh/Shenglong/");
				store(pak, cache, entries);
			}
			final Pak candidate = new Pak(pak, entries);
			// All assets are then read from this one pak; paks without the mesh are closed before
			// the next is tried.
			if (candidate.has(MESH + ".uasset")) {
				return candidate;
			}
			candidate.close();
		}
		throw new IOException("o Shenlong nao esta nos paks");
	}

	private static FzUe4.Package pack(Source source, String asset) throws IOException {
		// Each asset is a header file and a data file with the same base name.
		return new FzUe4.Package(source.read(asset + ".uasset"), source.read(asset + ".uexp"));
	}

	private static int rgb565(int color) {
		// Widens each field with rounding: 5-bit 31 gives 255 and 16 gives 132. Red goes in the
		// low byte, then green, then blue, matching decode's byte order.
		final int red = ((color >> 11) * 255 + 15) / 31;
		final int green = (((color >> 5) & 63) * 255 + 31) / 63;
		final int blue = ((color & 31) * 255 + 15) / 31;
		return red | (green << 8) | (blue << 16);
	}

	private static void store(File pak, File cache, List<FzUe4.Entry> entries) {
		try (FileWriter out = new FileWriter(cacheFile(pak, cache))) {
			// The header line is the pak's length and modification time; cached compares it to
			// decide whether the lines below still hold.
			out.write(pak.length() + " " + pak.lastModified() + "\n");
			for (FzUe4.Entry entry : entries) {
				final StringBuilder line = new StringBuilder(entry.name).append('\t')
					.append(entry.offset).append('\t').append(entry.size).append('\t')
					.append(entry.usize).append('\t').append(entry.method).append('\t')
					.append(entry.blockSize).append('\t').append(entry.headerSize);
				for (long block : entry.blocks) {
					line.append('\t').append(block);
				}
				out.write(line.append('\n').toString());
			}
		} catch (IOException ignored) {
			// Simply discovered again next time.
		}
	}

	/** One compressed texture, taken from the first level that fits within the limit. */
	private static Texture texture(Source source, String asset, int limit) throws IOException {
		final FzUe4.Package tree = pack(source, asset);
		final FzUe4.Reader r = tree.export("Texture2D");
		tree.properties(r);
		r.skip(8);
		// Any value but 1 here ends the load with an IOException.
		if (r.i32() != 1) {
			throw new IOException("textura nao cozida");
		}
		r.skip(24);
		final String format = r.fstring();
		// DXT5 decodes with alpha, DXT1 without; any other format is rejected.
		final boolean alpha = format.equals("PF_DXT5");
		if (!alpha && !format.equals("PF_DXT1")) {
			throw new IOException("formato de textura " + format);
		}
		r.i32();
		final int mips = r.i32();
		for (int mip = 0; mip < mips; mip++) {
			r.i32();
			final int flags = r.i32();
			final int size = r.i32();
			r.i32();
			final long offset = r.i64();
			// Where the level's bytes start when they are stored inline.
			final int inline = r.p;
			// With bit 0x100 set the bytes come from the .ubulk file; otherwise they follow inline
			// and are skipped to reach the width and height.
			final boolean streamed = (flags & 0x100) != 0;
			if (!streamed) {
				r.skip(size);
			}
			final int width = r.i32();
			final int height = r.i32();
			// Levels larger than the limit in either direction are passed over, e.g. a 2048 level
			// under a 1024 limit.
			if (width > limit || height > limit) {
				continue;
			}
			// Rounded up to whole blocks: 6 by 6 is 2 by 2 blocks, 64 bytes in DXT5 and 32 in
			// DXT1.
			final int blocks = ((width + 3) / 4) * ((height + 3) / 4);
			final int expected = blocks * (alpha ? 16 : 8);
			if (size != expected) {
				throw new IOException("tamanho do nivel da textura");
			}
			// The bulk offset is relative to the package's bulk start.
			final byte[] data = streamed ? source.read(asset + ".ubulk", offset + tree.bulkStart, size) : tree.d;
			final Texture texture = new Texture();
			texture.width = width;
			texture.height = height;
			texture.rgba = decode(data, streamed ? 0 : inline, width, height, alpha);
			return texture;
		}
		throw new IOException("textura sem nivel pequeno");
	}

	/**
	 * Reads the transforms from index 0, such as the bind pose or the first frame of a clip.
	 */
	static void worldMatrices(Model model, float[] trs, float[] matrices, float[] scratch) {
		worldMatrices(model, trs, 0, matrices, scratch);
	}

	/**
	 * World matrices from the local transforms at trs[t]; a bone whose parent does not
	 * come before it is treated as a root.
	 */
	static void worldMatrices(Model model, float[] trs, int t, float[] matrices, float[] scratch) {
		// A parent earlier in the list already has its world matrix, so one pass suffices; scratch
		// holds the 16 floats of the local matrix.
		for (int bone = 0; bone < model.boneCount; bone++) {
			final int parent = model.parent[bone];
			if (parent >= 0 && parent < bone) {
				localMatrix(trs, t + bone * TRS, scratch, 0);
				multiply(matrices, parent * 16, scratch, 0, matrices, bone * 16);
			} else {
				localMatrix(trs, t + bone * TRS, matrices, bone * 16);
			}
		}
	}

	/**
	 * Gives whole assets or byte ranges of one by the name after the folder; close releases any
	 * open file.
	 */
	private interface Source {
		byte[] read(String name) throws IOException;

		byte[] read(String name, long offset, int size) throws IOException;

		void close();
	}

	/** The dragon's mesh, skeleton, animation and textures. */
	static final class Model {
		// Already cut down to the submesh that is drawn, indices and all.
		short[] indices;
		int vertexCount;

		float[] positions;
		float[] normals;
		float[] uv0;
		float[] uv1;
		byte[] colors;
		byte[] boneIndex;
		byte[] boneWeight;
		float[] inverseBind;
		/**
		 * Parent bone index for each bone, as read from the mesh.
		 */
		int[] parent;

		// The clip, each frame every bone's transform as a quaternion, a position and
		// a scale.
		float[] animation;
		/**
		 * Key data is sampled once for every frame, so animation holds frames * boneCount * TRS
		 * floats.
		 */
		int frames;
		int loopStart;
		int loopEnd;
		/**
		 * Kept when the clip has no positive length.
		 */
		float fps = 60;
		int boneCount;

		// The local rest pose, copied into every frame before the tracks are applied.
		float[] bind;

		Texture[] textures;
	}

	/**
	 * One decoded texture level, width * height * 4 bytes of RGBA.
	 */
	static final class Texture {
		int width;
		int height;
		ByteBuffer rgba;
	}

	/** A pak, with every entry found by its path after the folder. */
	private static final class Pak implements Source {
		private final RandomAccessFile file;
		private final Map<String, FzUe4.Entry> entries = new HashMap<>();

		/**
		 * Opens the pak for reading and keys each entry by the path after "/Shenglong/"; entries
		 * without that segment are dropped.
		 */
		Pak(File pak, List<FzUe4.Entry> found) throws IOException {
			file = new RandomAccessFile(pak, "r");
			for (FzUe4.Entry entry : found) {
				final int at = entry.name.indexOf("/Shenglong/");
				if (at >= 0) {
					entries.put(entry.name.substring(at + "/Shenglong/".length()), entry);
				}
			}
		}

		boolean has(String name) {
			return entries.containsKey(name);
		}

		@Override
		public byte[] read(String name) throws IOException {
			final FzUe4.Entry entry = entries.get(name);
			if (entry == null) {
				throw new IOException("falta no pak: " + name);
			}
			// The whole asset, sized by its uncompressed length.
			return FzUe4.pakRead(file, entry, 0, (int) entry.usize);
		}

		@Override
		public byte[] read(String name, long offset, int size) throws IOException {
			final FzUe4.Entry entry = entries.get(name);
			if (entry == null) {
				throw new IOException("falta no pak: " + name);
			}
			return FzUe4.pakRead(file, entry, offset, size);
		}

		@Override
		public void close() {
			try {
				file.close();
			} catch (IOException ignored) {
				// Closing merely is not worth failing over.
			}
		}
	}

	/** The assets read in place from a loose folder. */
	private static final class Loose implements Source {
		private final File folder;

		Loose(File folder) {
			this.folder = folder;
		}

		@Override
		public byte[] read(String name) throws IOException {
			// The whole file, from offset 0 to its current length.
			return read(name, 0, (int) new File(folder, name).length());
		}

		@Override
		public byte[] read(String name, long offset, int size) throws IOException {
			final byte[] buffer = new byte[size];
			try (RandomAccessFile file = new RandomAccessFile(new File(folder, name), "r")) {
				file.seek(offset);
				file.readFully(buffer);
			}
			return buffer;
		}

		@Override
		public void close() {}
	}
}
