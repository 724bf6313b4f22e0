/*
 * Reads a packed image resource named by one character: an unsigned byte frame count, then one int
 * offset per frame, then the frame data. With a frame limit above 0, the constructor buffers the
 * data up to that limit's offset, and loadFrame decodes frames from memory, optionally through a
 * small usage-counted cache. With a limit of 0, readImage and nextFrame read frames in order from
 * the open stream, or from any position after seekFrame reopens the resource. close releases the
 * stream, so stream reads must come before it.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public class SpriteSheet {
	private char resourceId;
	private DataInputStream stream;
	public int frameCount;
	private int[] frameOffsets;
	private int frameLimit;
	private byte[] data;
	public Image image;
	private int frameIndex;
	private int cacheSize;
	private short[] cachedKeys;
	private int[] cachedUsage;
	private Image[] cachedImages;
	private byte[] cachedParams;
	private int cacheCursor;

	public SpriteSheet(char id, int limit, int cacheSize) {
	    this.frameCount = 0;
	    this.frameLimit = 0;
	    this.cacheSize = 128;
	    this.cacheCursor = 0;

	    this.resourceId = id;
	    this.frameLimit = limit;
	    this.frameIndex = 0;
	    try {
		this.stream = new DataInputStream("".getClass().getResourceAsStream("/" + this.resourceId));
		this.frameCount = this.stream.readUnsignedByte();
		this.frameOffsets = new int[frameCount];
		for (int i = 0; i < frameCount; i++) {
		    this.frameOffsets[i] = this.stream.readInt();
		}
		
	    } catch (Exception e) {}
	    this.cacheSize = cacheSize;
	    loadData();
	    // The stream now sits at the start of frame frameLimit, so sequential reads continue from
	    // there; with limit 0 that is frame 0.
	    this.frameIndex = this.frameLimit;
	}

	private void loadData() {
	    if (this.frameLimit <= 0) {
		return;
	    }
	    try {
		// Buffers bytes from the data start up to frame frameLimit's offset, so frameLimit must be
		// below frameCount; limit 72 buffers frames 0 to 71.
		this.data = new byte[frameOffsets[this.frameLimit]];
		this.stream.readFully(this.data);
	    } catch (Exception e) {}
	    if (this.cacheSize > 0) {
		this.cachedImages = new Image[this.cacheSize];
		this.cachedKeys = new short[this.cacheSize];
		this.cachedUsage = new int[this.cacheSize];
		this.cachedParams = new byte[this.cacheSize];
		clearCache();
	    }
	}

	public DataInputStream seekFrame(int index) {
	    closeStream(this.stream);
	    try {
		this.stream = new DataInputStream("".getClass().getResourceAsStream("/" + this.resourceId));
		// Skips the header (1 count byte plus 4 bytes per offset), then the frame's offset: 10
		// frames and offset 200 skip 241 bytes.
		this.stream.skipBytes((this.frameCount << 2) + 1 + this.frameOffsets[index]);
	    } catch (Exception e) {
		closeStream(this.stream);
	    }
	    this.frameIndex = index;
	    return this.stream;
	}

	public void close() {
	    closeStream(this.stream);
	    this.stream = null;
	}

	/**
	 * Accepts null and ignores close failures.
	 */
	public static void closeStream(DataInputStream stream) {
	    if (stream != null) {
		try {
		    stream.close();
		} catch (Exception e) {}
	    }
	}

	/**
	 * Advances the frame counter without reading, for callers that parse the frame themselves from
	 * the returned stream.
	 */
	public DataInputStream nextFrame() {
	    this.frameIndex += 1;
	    return this.stream;
	}

	public Image readImage() {
	    Image image = null;
	    try {
		// A frame's size is the gap to the next offset, so frameIndex + 1 must be below
		// frameCount. Otherwise the exception is swallowed and null is returned, though frameIndex
		// still advances.
		byte[] bytes = new byte[this.frameOffsets[this.frameIndex + 1] - this.frameOffsets[this.frameIndex]];
		this.stream.readFully(bytes);
		image = Image.createImage(bytes, 0, bytes.length);
		bytes = null;
	    } catch (Exception e) {}
	    this.frameIndex += 1;
	    return image;
	}

	private Image getCachedImage(int index, byte[] values, int variant) {
	    if (this.cacheSize > 0) {
		int i = 0;
		while (i < this.cacheSize) {
		    if (this.cachedKeys[i] == index) {
			// With no palette values, a cached entry for the frame matches whatever variant it was
			// built with.
			if ((values == null) || (this.cachedParams[i] == variant)) {
			    this.cachedUsage[i]++;
			    return this.cachedImages[i];
			}
		    }
		    i++;
		}
		// evict the first free slot, else the least used one
		int leastUsage = 99999;
		int slot = 0;
		i = 0;
		int candidate = this.cacheCursor;
		while (i < this.cacheSize) {
		    if (candidate >= this.cacheSize) {
			candidate = 0;
		    }
		    if (this.cachedKeys[candidate] == -1) {
			slot = candidate;
			break;
		    }
		    // A full cache with usage counts 3, 1, 2 from the start position evicts the slot
		    // holding 1; on ties the slot scanned first is kept as the choice.
		    if (this.cachedUsage[candidate] < leastUsage) {
			leastUsage = this.cachedUsage[candidate];
			slot = candidate;
		    }
		    i++;
		    candidate++;
		}
		this.cachedImages[slot] = createImage(index, values, variant);
		this.cachedUsage[slot] = 1;
		this.cachedKeys[slot] = (short) index;
		this.cachedParams[slot] = (byte) variant;
		return this.cachedImages[slot];
	    }
	    return createImage(index, values, variant);
	}

	public void clearCache() {
	    this.image = null;
	    for (int i = 0; i < this.cacheSize; i++) {
		this.cachedKeys[i] = -1;
		this.cachedUsage[i] = 0;
		this.cachedImages[i] = null;
		this.cachedParams[i] = -1;
	    }
	}

	public void loadFrame(int index) {
	    this.image = null;
	    this.image = getCachedImage(index, null, -1);
	}

	public Image createImage(int index, byte[] values, int variant) {
	    Image image = null;
	    try {
		int start = this.frameOffsets[index];
		int length = this.frameOffsets[index + 1] - this.frameOffsets[index];
		if (length == 0) {
		    return null;
		}
		if (values != null) {
		    // patch the palette chunk of the image data
		    int size = values[0] * 3 + 4;
		    // values[0] is the palette entry count, and the blocks follow it, each holding count *
		    // 3 RGB bytes plus the 4-byte chunk CRC. Offset 41 is past the 8-byte PNG signature,
		    // the 25-byte IHDR chunk, and the PLTE length and type. The bytes are overwritten in
		    // data, so the frame keeps this palette afterwards; 16 entries give size 52, and
		    // variant 2 copies from index 105.
		    System.arraycopy(values, variant * size + 1, this.data, start + 41, size);
		}
		image = Image.createImage(this.data, start, length);
	    } catch (Exception e) {}
	    return image;
	}

	public int getFrameHeight(int index) {
	    // The low byte of the PNG header's height. Frames at or past frameLimit are not in data, so
	    // they report 0.
	    if (index >= this.frameLimit) {
		return 0;
	    }
	    int i = this.frameOffsets[index];
	    // Heights above 255 wrap: a 300-pixel frame reports 44.
	    return 0xFF & this.data[(i + 23)];
	}
}
