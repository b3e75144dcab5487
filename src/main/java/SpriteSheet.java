/*
 * Parses a tagged binary sprite format into frame images, per-frame rectangles, hitboxes and point
 * lists. A header gives the frame count, default size and header tags; each frame then brings its
 * own offsets and tags and, unless the sheet is tiled, its own compressed image data. That data is
 * rebuilt into a full PNG around an optional shared chunk and decoded. In tiled mode one image is
 * decoded and later cut into frames. drawFrame and getFrameRect take 1-based frame numbers whose
 * sign selects horizontal mirroring.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {
    private static final byte[] PNG_SIGNATURE = {-119, 80, 78, 71, 13, 10, 26, 10};
    private static final byte[] PNG_END_CHUNK = {0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
    public int frameCount = 0;
    public Image[] images = null;
    /**
     * Holds {0, 0, width, height}; it serves frames without their own rectangle and gives the
     * reference width for mirroring.
     */
    public short[] defaultRect = null;
    /**
     * One entry per frame, {left, top, width, height}, or null when the frame uses defaultRect.
     */
    public short[][] frameRects = null;
    /**
     * Created only once some frame has a hitbox; each entry is that frame's own box, or else the
     * header's.
     */
    public short[][] frameHitBoxes = null;
    public byte[][] extraData = null;
    public byte[] extraTags = null;
    public short[][] pointPairs = null;
    public short[][][] framePoints = (short[][][]) null;
    /**
     * Tile width and height, set only for a tiled sheet and cleared to null once the frames are
     * cut.
     */
    public short[] tileSize = null;
    
    public SpriteSheet(InputStream in) throws IOException {
        DataInputStream data_input = new DataInputStream(in);
        this.frameCount = data_input.readUnsignedByte();
        this.defaultRect = new short[] { 0, 0, (short)data_input.readUnsignedShort(), (short)data_input.readUnsignedShort() };
        int tagCount = data_input.readUnsignedByte();
        short[] main_hitbox = null;
        byte[] shared_chunk = null;
        for (int t = 0; t < tagCount; ++t) {
            byte tag;
            // A negative tag byte is followed by a two-byte length, any other by a one-byte
            // length; tags -1, 1 and 3 read their own fields and ignore len.
            int len = ((tag = (byte)in.read()) < 0) ? data_input.readUnsignedShort() : data_input.readUnsignedByte();
            switch (tag) {
                case -1: {
                    // Tag -1: a count, then for each entry a tag byte and a length-prefixed
                    // payload; a zero length stores null.
                    this.extraTags = new byte[data_input.readUnsignedByte()];
                    this.extraData = new byte[this.extraTags.length][];
                    for (int et = 0; et < this.extraTags.length; ++et) {
                        this.extraTags[et] = (byte)data_input.readUnsignedByte();
                        int edl;
                        if ((edl = data_input.readUnsignedByte()) > 0) {
                            this.extraData[et] = new byte[edl];
                            data_input.readFully(this.extraData[et], 0, this.extraData[et].length);
                        }
                        else {
                            this.extraData[et] = null;
                        }
                    }
                    continue;
                }
                case -2: {
                    // Tag -2: raw bytes inserted into every frame's PNG right after its header
                    // chunk.
                    shared_chunk = new byte[len];
                    data_input.readFully(shared_chunk, 0, shared_chunk.length);
                    continue;
                }
                case 1: {
                    main_hitbox = new short[] { (short)data_input.readUnsignedByte(), (short)data_input.readUnsignedByte(), (short)data_input.readUnsignedByte(), (short)data_input.readUnsignedByte() };
                    continue;
                }
                case 2: {
                    // Tag 2: len/2 byte pairs, so a len of 6 gives three points.
                    this.pointPairs = new short[len / 2][2];
                    for (int pp = 0; pp < this.pointPairs.length; ++pp) {
                        this.pointPairs[pp][0] = (short)data_input.readUnsignedByte();
                        this.pointPairs[pp][1] = (short)data_input.readUnsignedByte();
                    }
                    continue;
                }
                case 3: {
                    (this.tileSize = new short[2])[0] = (short)data_input.readUnsignedByte();
                    this.tileSize[1] = (short)data_input.readUnsignedByte();
                    continue;
                }
                case 5: {
                    // Tag 5 reads nothing beyond its length field.
                    continue;
                }
                default: {
                    data_input.skipBytes(len);
                    continue;
                }
            }
        }
        this.images = new Image[this.frameCount];
        this.frameRects = new short[this.frameCount][];
        for (int i = 0; i < this.frameRects.length; ++i) {
            this.frameRects[i] = null;
        }
        for (int frameIndex = 0; frameIndex < this.frameCount; ++frameIndex) {
            // Per-frame offsets; a rectangle is created only when either offset is nonzero.
            short left = (short)data_input.readUnsignedByte();
            short top = (short)data_input.readUnsignedByte();
            if ((left | top) != 0x0) {
                this.frameRects[frameIndex] = new short[] { left, top, 0, 0 };
            }
            short[] frame_hitbox = null;
            for (int frameTagCount = data_input.readUnsignedByte(), v = 0; v < frameTagCount; ++v) {
                byte frameTag;
                int len2 = ((frameTag = (byte)in.read()) < 0) ? data_input.readUnsignedShort() : data_input.readUnsignedByte();
                switch (frameTag) {
                    case 1: {
                        // A frame's own hitbox takes priority over the header hitbox.
                        frame_hitbox = new short[] { (short)data_input.readUnsignedByte(), (short)data_input.readUnsignedByte(), (short)data_input.readUnsignedByte(), (short)data_input.readUnsignedByte() };
                        continue;
                    }
                    case 2: {
                        short[][] pp2 = new short[len2 / 2][2];
                        for (int pp3 = 0; pp3 < pp2.length; ++pp3) {
                            pp2[pp3][0] = (short)data_input.readUnsignedByte();
                            pp2[pp3][1] = (short)data_input.readUnsignedByte();
                        }
                        if (this.framePoints == null) {
                            this.framePoints = new short[this.frameCount][][];
                            for (int pp4 = 0; pp4 < this.framePoints.length; ++pp4) {
                                this.framePoints[frameIndex] = null;
                            }
                        }
                        this.framePoints[frameIndex] = pp2;
                        continue;
                    }
                    case 4: {
                        // Sets width and height and creates an offset-free rectangle if none
                        // exists; for non-tiled sheets both are later replaced by the decoded
                        // image size.
                        short frw = (short)data_input.readUnsignedByte();
                        short frh = (short)data_input.readUnsignedByte();
                        if (this.frameRects[frameIndex] == null) {
                            this.frameRects[frameIndex] = new short[] { 0, 0, frw, frh };
                            continue;
                        }
                        this.frameRects[frameIndex][2] = frw;
                        this.frameRects[frameIndex][3] = frh;
                        continue;
                    }
                    default: {
                        data_input.skipBytes(len2);
                        continue;
                    }
                }
            }
            if (frame_hitbox != null || main_hitbox != null) {
                if (this.frameHitBoxes == null) {
                    this.frameHitBoxes = new short[this.frameCount][];
                    for (int fhb = 0; fhb < this.frameCount; ++fhb) {
                        this.frameHitBoxes[fhb] = null;
                    }
                }
                this.frameHitBoxes[frameIndex] = ((frame_hitbox != null) ? frame_hitbox : main_hitbox);
            }
            // In tiled mode only the first frame carries image data
            if (this.tileSize != null && frameIndex != 0) {
                continue;
            }
            // Rebuild a complete PNG: signature, 25-byte IHDR chunk, optional shared chunk, remaining data, IEND
            int png_data_len = data_input.readInt();
            byte[] png_data = new byte[png_data_len + PNG_SIGNATURE.length + PNG_END_CHUNK.length + ((shared_chunk != null) ? shared_chunk.length : 0)];
            System.arraycopy(PNG_SIGNATURE, 0, png_data, 0, PNG_SIGNATURE.length);
            int offset = PNG_SIGNATURE.length;
            data_input.readFully(png_data, offset, 25);
            offset += 25;
            if (shared_chunk != null) {
                System.arraycopy(shared_chunk, 0, png_data, offset, shared_chunk.length);
                offset += shared_chunk.length;
            }
            data_input.readFully(png_data, offset, png_data_len - 25);
            System.arraycopy(PNG_END_CHUNK, 0, png_data, offset + (png_data_len - 25), PNG_END_CHUNK.length);
            this.images[frameIndex] = Image.createImage(png_data, 0, png_data.length);
            // A frame with no offsets whose image matches the default size keeps a null rectangle;
            // any other frame gets its width and height from the decoded image.
            if (this.tileSize == null && (this.frameRects[frameIndex] != null || this.images[frameIndex].getWidth() != this.defaultRect[2] || this.images[frameIndex].getHeight() != this.defaultRect[3])) {
                if (this.frameRects[frameIndex] == null) {
                    this.frameRects[frameIndex] = new short[] { 0, 0, (short)this.images[frameIndex].getWidth(), (short)this.images[frameIndex].getHeight() };
                }
                else {
                    this.frameRects[frameIndex][2] = (short)this.images[frameIndex].getWidth();
                    this.frameRects[frameIndex][3] = (short)this.images[frameIndex].getHeight();
                }
            }
        }
        // Cut the individual frames out of the single tiled image
        if (this.tileSize != null) {
            // Tiles run row by row. A 64-pixel-wide atlas with 16-pixel tiles holds four per row,
            // so frame 5 is cut at (16,16). Every frame needs a rectangle from offsets or tag 4
            // here, because its size is read from frameRects.
            Image atlas = this.images[0];
            for (int si = 0; si < this.frameCount; ++si) {
                int wid = atlas.getWidth() / this.tileSize[0];
                int rx = si % wid * this.tileSize[0];
                int ry = si / wid * this.tileSize[1];
                this.images[si] = Image.createImage(atlas, rx, ry, this.frameRects[si][2], this.frameRects[si][3], 0);
            }
            // Clearing tileSize sends drawFrame down the per-frame image path.
            this.tileSize = null;
        }
    }
    
    public final short[] getFrameRect(int index) {
        // Frame 0 gets a new all-zero rectangle; otherwise the sign is ignored, so 3 and -3 both
        // read index 2. The stored array itself is returned, so callers should not change it.
        if (index == 0) {
            return new short[4];
        }
        if (index < 0) {
            index = -index;
        }
        --index;
        short[] cr;
        if (this.frameRects != null && (cr = this.frameRects[index]) != null) {
            return cr;
        }
        return this.defaultRect;
    }
    
    public final void drawFrame(Graphics g, int sx, int sy, int frame, int trans) {
        // Frame 0 draws nothing; any other frame is drawn at sx,sy moved by its rectangle's
        // offsets.
        if (frame == 0) {
            return;
        }
        short[] cr = this.getFrameRect(frame);
        // A negative frame number draws the frame mirrored
        if (frame < 0) {
            // In MIDP, transform 2 is TRANS_MIRROR and 0 is TRANS_NONE, so a negative frame
            // toggles mirroring; other transforms pass through unchanged.
            if (trans == 2) {
                trans = 0;
            }
            else if (trans == 0) {
                trans = 2;
            }
            frame = -frame - 1;
        }
        else {
            --frame;
        }
        if (this.tileSize == null) {
            if (trans != 0) {
                // When mirrored, the frame is placed so its right margin becomes its left one:
                // with default width 32, left 4 and width 20, x is sx + 8. Anchor 0 means
                // top-left.
                g.drawRegion(this.images[frame], 0, 0, cr[2], cr[3], trans, sx + (this.defaultRect[2] - (cr[0] + cr[2])), sy + cr[1], 0);
            }
            else {
                g.drawImage(this.images[frame], sx + cr[0], sy + cr[1], 0);
            }
            return;
        }
        // Finds the tile with the same row-by-row layout used when cutting frames, then draws that
        // region of the atlas.
        int wid = this.images[0].getWidth() / this.tileSize[0];
        int x = frame % wid * this.tileSize[0];
        int y = frame / wid * this.tileSize[1];
        int ftrans = 0;
        int fx;
        if (trans != 0) {
            fx = sx + (this.defaultRect[2] - (cr[0] + cr[2]));
            ftrans = trans;
        }
        else {
            fx = sx + cr[0];
        }
        g.drawRegion(this.images[0], x, y, cr[2], cr[3], ftrans, fx, sy + cr[1], 0);
    }
}
