/*
 * Holds sprite animation data read from two binary streams: loadBounds reads 66 region records
 * (image index, source x, source y, width, height) and loadData flattens 45 frames of parts and
 * primitives into one short array, with frameIndex giving each frame's start. loadFrame and
 * unloadFrame reference-count the 19 images a frame's regions use, loading an image on first
 * reference and dropping it at zero. drawFrame draws one part's primitives, each clipped to its
 * region, with offsets found through a static one-entry cache. A pool of 10 FramePlayer effects is
 * started, advanced, drawn and stopped by frame index. Both load methods must run before any
 * lookup.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSet {
	/**
	 * Each entry is the offset in frameData of that frame's part count.
	 */
	private short[] frameIndex;
	private short[] frameData;
	private short[][] bounds;
	private Image[] images;
	/**
	 * Per image, the number of primitive references from loaded frames; the image is kept while
	 * this is above zero.
	 */
	private byte[] refCounts;
	private FramePlayer[] effects = new FramePlayer[10];
	private boolean[] loaded;
	/**
	 * Static, so shared by every instance and keyed by frame and part only; -1 means nothing
	 * cached yet.
	 */
	private static int cachedFrame = -1;
	private static int cachedPart = -1;
	private static int cachedOffset = -1;

	public SpriteSet() {
		images = new Image[19];
		refCounts = new byte[19];
		loaded = new boolean[45];
		for (int i = 0; i < 10; i++) {
			effects[i] = new FramePlayer(this);
		}

		for (int i = 0; i < 19; i++) {
			refCounts[i] = 0;
		}

		for (int i = 0; i < 45; i++) {
			loaded[i] = false;
		}
	}

	public final boolean loadBounds(InputStream is) {
		try {
			// 66 records of 10 bytes, 660 in all, read however many reads the stream needs.
			byte[] buf = ResourceLoader.readAll(is);

			bounds = new short[66][5];

			int p = 0;
			for (int i = 0; i < 66; i++) {
				// Each field is little-endian: bytes 0x34, 0x12 give 0x1234, and bytes 0xFF, 0xFF
				// give -1 after the cast.
				bounds[i][0] = (short) (buf[p] & 0xFF | (buf[p + 1] & 0xFF) << 8);
				p += 2;
				bounds[i][1] = (short) (buf[p] & 0xFF | (buf[p + 1] & 0xFF) << 8);
				p += 2;
				bounds[i][2] = (short) (buf[p] & 0xFF | (buf[p + 1] & 0xFF) << 8);
				p += 2;
				bounds[i][3] = (short) (buf[p] & 0xFF | (buf[p + 1] & 0xFF) << 8);
				p += 2;
				bounds[i][4] = (short) (buf[p] & 0xFF | (buf[p + 1] & 0xFF) << 8);
				p += 2;
			}

			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public final boolean loadData(InputStream is) {
		try {
			byte[] buf = ResourceLoader.readAll(is);

			frameIndex = new short[45];
			// Per frame the layout is partCount, then per part a duration, a prim count and triples
			// of index, dx, dy.
			Vector v = new Vector(buf.length);

			int p = 0;
			for (int f = 0; f < 45; f++) {
				// Records where this frame's part count will sit once the vector is copied to
				// frameData.
				frameIndex[f] = (short) v.size();

				short partCount = (short) (buf[p] & 0xFF | (buf[p + 1] & 0xFF) << 8);
				v.addElement(new Short(partCount));
				p += 2;

				for (int part = 0; part < partCount; part++) {
					short duration = (short) (buf[p] & 0xFF | (buf[p + 1] & 0xFF) << 8);
					v.addElement(new Short(duration));
                    p += 2;

                    short primCount = (short) (buf[p] & 0xFF | (buf[p + 1] & 0xFF) << 8);
                    v.addElement(new Short(primCount));
                    p += 2;

                    for (int k = 0; k < primCount; k++) {
                    	short regionIndex = (short) (buf[p] & 0xFF | (buf[p + 1] & 0xFF) << 8);
                    	v.addElement(new Short(regionIndex));
                    	p += 2;

                    	short ox = (short) (buf[p] & 0xFF | (buf[p + 1] & 0xFF) << 8);
                    	v.addElement(new Short(ox));
                    	p += 2;

                    	short oy = (short) (buf[p] & 0xFF | (buf[p + 1] & 0xFF) << 8);
                    	v.addElement(new Short(oy));
                    	p += 2;
                    }
				}
			}

			// Copies the boxed values into a flat array that findOffset walks by index.
			frameData = new short[v.size()];
			for (int i = 0; i < frameData.length; i++) {
				frameData[i] = ((Short) v.elementAt(i)).shortValue();
			}

			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public final boolean loadFrame(ResourceLoader resLoader, int frame) {
		return loadFrame(resLoader, frame, false);
	}

	public final boolean loadFrame(ResourceLoader resLoader, int frame, boolean tempOnly) {
		if (frame < 0 || frame >= frameIndex.length)
			return false;

		short partCount = frameData[frameIndex[frame]];
		for (int p = 0; p < partCount; p++) {
			// Every primitive with a valid image adds one reference, even when an image repeats
			// within the frame; unloadFrame removes the same number.
			for (int k = 0; k < getPartSize(this, frame, p); k++) {
				short imageIndex = getImageIndex(getPartIndex(this, frame, p, k));
				if (imageIndex > -1) {
					// Only the first reference loads the image, looked up through
					// ResourceLoader.spriteImageIds.
					if (refCounts[imageIndex] <= 0) {
						images[imageIndex] = resLoader.loadImage(ResourceLoader.spriteImageIds[imageIndex]);
						System.gc();
					}
					refCounts[imageIndex]++;
				}
			}
		}

		// Once set, a later tempOnly load does not clear the flag; only unloadFrame clears it.
		if (!loaded[frame]) {
			loaded[frame] = !tempOnly;
		}

		return true;
	}

	public final boolean unloadFrame(int frame) {
		System.gc();

		if (frame < 0 || frame >= frameIndex.length)
			return false;

		for (int p = 0; p < frameData[frameIndex[frame]]; p++) {
			for (int k = 0; k < getPartSize(this, frame, p); k++) {
				short imageIndex = getImageIndex(getPartIndex(this, frame, p, k));
				// The guard keeps counts from going below zero when a frame is unloaded more often
				// than loaded.
				if (imageIndex > -1 && refCounts[imageIndex] > 0) {
					refCounts[imageIndex]--;
					if (refCounts[imageIndex] <= 0) {
						images[imageIndex] = null;
					}
				}
			}
		}

		System.gc();

		loaded[frame] = false;
		return true;
	}

	/**
	 * The new player is outside the pool, so updateEffects, drawEffect and stopEffects never touch
	 * it.
	 */
	public final FramePlayer newEffect() {
		return new FramePlayer(this);
	}

	public final void drawFrame(Graphics g, int frame, int part, int x, int y) {
		drawFrame(g, frame, part, x, y, true);
	}

	/**
	 * Expects the frame's images to be loaded through loadFrame, since each primitive draws from
	 * images by region.
	 */
	public final void drawFrame(Graphics g, int frame, int part, int x, int y, boolean keepClip) {
		int savedClipX = g.getClipX();
		int savedClipY = g.getClipY();
		int savedClipW = g.getClipWidth();
		int savedClipH = g.getClipHeight();

		short primCount = getPartSize(this, frame, part);
		for (int k = 0; k < primCount; k++) {
			short regionIndex = getPartIndex(this, frame, part, k);
			short imageIndex = getImageIndex(regionIndex);

			// The image is shifted so the region's source corner lands at x + dx: region source x
			// 32, dx 4 and x 100 draw the image at 72, with the clip below starting at 104.
			int drawX = x - getSourceX(regionIndex) + getPartDx(this, frame, part, k);
			int drawY = y - getSourceY(regionIndex) + getPartDy(this, frame, part, k);

			g.setClip(x + getPartDx(this, frame, part, k), y + getPartDy(this, frame, part, k),
					getWidth(regionIndex), getHeight(regionIndex));

			// Intersecting with the caller's clip keeps each primitive inside the area set before
			// the call.
			if (keepClip) {
				g.clipRect(savedClipX, savedClipY, savedClipW, savedClipH);
			}

			g.drawImage(images[imageIndex], drawX, drawY, Graphics.TOP | Graphics.LEFT);
		}

		// Restores the caller's clip, which each primitive replaced.
		g.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
	}

	public final short getPartCount(int frame) {
		if (frame >= 0 && frame < frameIndex.length) {
			return frameData[frameIndex[frame]];
		} else {
			return -1;
		}
	}

	// Walks to the given part of a frame; the last lookup is cached.
	private static final int findOffset(SpriteSet sprites, int frame, int part) {
		// Repeated getters for the same part, as in the drawing loops, reuse the stored offset
		// instead of walking again.
		if (cachedFrame != frame || cachedPart != part) {
			// Skips the frame's part count and the first part's duration to reach its prim count.
			int p = sprites.frameIndex[frame] + 1 + 1;
			for (int i = part - 1; i >= 0; i--) {
				// Each part takes 2 shorts of duration and count plus 3 per primitive: a part with 2
				// prims moves p by 8.
				p += sprites.frameData[p] * 3 + 2;
			}

			cachedFrame = frame;
			cachedPart = part;
			cachedOffset = p;
		}

		return cachedOffset;
	}

	public static final short getPartDuration(SpriteSet sprites, int frame, int part) {
		// A part's duration sits just before its prim count.
		return sprites.frameData[findOffset(sprites, frame, part) - 1];
	}

	public static final short getPartSize(SpriteSet sprites, int frame, int part) {
		return sprites.frameData[findOffset(sprites, frame, part)];
	}

	public static final short getPartIndex(SpriteSet sprites, int frame, int part, int k) {
		// Primitive k's triple starts one past the prim count, three shorts per primitive.
		return sprites.frameData[findOffset(sprites, frame, part) + 1 + 3 * k];
	}

	public static final short getPartDx(SpriteSet sprites, int frame, int part, int k) {
		return sprites.frameData[findOffset(sprites, frame, part) + 2 + 3 * k];
	}

	public static final short getPartDy(SpriteSet sprites, int frame, int part, int k) {
		return sprites.frameData[findOffset(sprites, frame, part) + 3 + 3 * k];
	}

	public final short getImageIndex(int idx) {
		if (idx >= 0 && idx < bounds.length) {
			return bounds[idx][0];
		} else {
			return -1;
		}
	}

	public final short getSourceX(int idx) {
		if (idx >= 0 && idx < bounds.length) {
			return bounds[idx][1];
		} else {
			return -1;
		}
	}

	public final short getSourceY(int idx) {
		if (idx >= 0 && idx < bounds.length) {
			return bounds[idx][2];
		} else {
			return -1;
		}
	}

	public final short getWidth(int idx) {
		if (idx >= 0 && idx < bounds.length) {
			return bounds[idx][3];
		} else {
			return -1;
		}
	}

	public final short getHeight(int idx) {
		if (idx >= 0 && idx < bounds.length) {
			return bounds[idx][4];
		} else {
			return -1;
		}
	}

	public final int measureWidth(int frame, int part) {
		short minX = 9999;
		int maxRight = -9999;

		short primCount = getPartSize(this, frame, part);
		for (int k = 0; k < primCount; k++) {
			short idx = getPartIndex(this, frame, part, k);

			short dx = getPartDx(this, frame, part, k);
			int right = dx + getWidth(idx);

			if (dx < minX) {
				minX = dx;
			}

			if (right > maxRight) {
				maxRight = right;
			}
		}

		// Width spans from the leftmost dx to the furthest right edge: dx 0 width 10 and dx 5
		// width 20 give 25 - 0 = 25; a part with no primitives gives -19998.
		return maxRight - minX;
	}

	public final int measureHeight(int frame, int part) {
		short minY = 9999;
		int maxBottom = -9999;

		short primCount = getPartSize(this, frame, part);
		for (int k = 0; k < primCount; k++) {
			short idx = getPartIndex(this, frame, part, k);

			short dy = getPartDy(this, frame, part, k);
			int bottom = dy + getHeight(idx);

			if (dy < minY) {
				minY = dy;
			}

			if (bottom > maxBottom) {
				maxBottom = bottom;
			}
		}

		return maxBottom - minY;
	}

	public final boolean startEffect(int frame, boolean restart, boolean loop) {
		int freeSlot = -1;

		for (int i = 0; i < 10; i++) {
			if (FramePlayer.isPlaying(effects[i])) {
				// An effect already playing this frame counts as started; it is not restarted and
				// its loop setting is not changed.
				if (FramePlayer.getSequenceIndex(effects[i]) == frame) {
					return true;
				}
			} else if (freeSlot < 0) {
				freeSlot = i;
			}
		}

		// All 10 players busy, so the effect is not started.
		if (freeSlot < 0)
			return false;

		FramePlayer.setSequence(effects[freeSlot], frame, restart, loop);
		FramePlayer.setReversed(effects[freeSlot], false);
		return true;
	}

	public final void updateEffects(long deltaTime) {
		for (int i = 0; i < 10; i++) {
			if (effects[i] != null) {
				// Advances every pooled player, whether or not it is playing.
				FramePlayer.advanceTime(effects[i], deltaTime);
			}
		}
	}

	public final boolean drawEffect(Graphics g, int frame, int x, int y) {
		for (int i = 0; i < 10; i++) {
			// Draws the first player whose sequence matches, regardless of its playing state.
			if (effects[i] != null && FramePlayer.getSequenceIndex(effects[i]) == frame) {
				FramePlayer.paintAt(effects[i], g, x, y);
				return true;
			}
		}

		return false;
	}

	public final void stopEffects() {
		for (int i = 0; i < 10; i++) {
			FramePlayer.setPlaying(effects[i], false);
		}
	}
}
