/*
 * Reads a packed animation resource and keeps, for each animation, its frame lists and the part,
 * edge, vertex, point, hit box, shape, sprite and key tables that follow them. loadAnimations
 * reads the stream front to back in one pass. It reads the header counts and an animation offset
 * table, then each animation record: records whose index was requested become new Animation
 * objects, and the rest are skipped by offset. It then reads a frame offset table and the frame
 * records. A frame is loaded only if a loaded animation names it, which is tracked in a bit set
 * filled by markUsedFrames, while findFrame looks frames up in the static frames table.
 */
import java.io.DataInputStream;

public final class Animation
{
    /**
     * Length of frameIds, anchorIds, frameParts and frameLinks, which are all indexed by the same
     * frame slot.
     */
    public short frameCount;
    protected short[] frameIds;
    private short[][] frameParts;
    /**
     * For each frame slot, extra frame ids whose frames must also be loaded whenever this
     * animation is loaded.
     */
    protected short[][] frameLinks;
    private short partCount;
    protected int[] partIds;
    private short edgeCount;
    /**
     * Two bytes per edge, so its length is edgeCount shifted left by one.
     */
    protected byte[] edgeEndpoints;
    protected byte[] edgeKinds;
    /**
     * Holds edgeCount + 1 entries; pointOffsets below likewise holds pointCount + 1.
     */
    protected short[] edgeOffsets;
    private short vertexCount;
    protected int[] vertexIds;
    private short pointCount;
    private byte[] pointTypes;
    protected byte[] pointFlags;
    protected short[] pointOffsets;
    private short hitCount;
    protected short[] hitBoxes;
    private short shapeCount;
    private short spriteCount;
    protected short[] shapeData;
    protected short[] spriteData;
    private short keyCount;
    private byte[] keyData;
    /**
     * Index into the static frames table for each frame slot; the loader sets it equal to
     * frameIds.
     */
    protected short[] anchorIds;
    protected short[] frameOffsets;
    /**
     * Shared frame table that findFrame reads; loadAnimations returns its array without storing it
     * here.
     */
    public static Frame[] frames;
    
    /**
     * Scans frameIds for the first slot equal to itemId and maps that slot through anchorIds to a
     * frame in the static table. For example, with frameIds {7, 12} and itemId 12, idx stops at 1.
     * The id must be present, because the scan otherwise ends at frameCount.
     */
    protected final Frame findFrame(final int itemId) {
        int idx;
        for (idx = 0; idx < this.frameCount && this.frameIds[idx] != itemId; ++idx) {}
        return Animation.frames[this.anchorIds[idx]];
    }
    
    /**
     * Sets one bit per referenced frame id in a bit set of longs: word id / 64, bit id % 64. Id
     * 130, for example, sets bit 2 of word 2. Both direct frame ids and linked ones are marked, so
     * bits must hold at least (largest id / 64) + 1 words.
     */
    private void markUsedFrames(final long[] bits) {
        for (int i = 0; i < this.frameIds.length; ++i) {
            bits[this.frameIds[i] / 64] |= 1L << this.frameIds[i] % 64;
            for (int j = 0; j < this.frameLinks[i].length; ++j) {
                bits[this.frameLinks[i][j] / 64] |= 1L << this.frameLinks[i][j] % 64;
            }
        }
    }
    
    /**
     * Fills out[k] for each index k listed in anims and loads only the frames those animations use
     * into frames, which is allocated when null. Any exception is printed and swallowed, so the
     * returned array may be only partly filled.
     */
    public static Frame[] loadAnimations(final String resName, final int[] anims, final Animation[] out, Frame[] frames) {
        try {
            final DataInputStream in = Resources.openStream(resName);
            final short animCount = in.readShort();
            final short frameCount = in.readShort();
            if (frames == null) {
                frames = new Frame[frameCount];
            }
            // One bit per frame slot. The extra word covers lengths that are not a multiple of 64.
            final long[] frameMask = new long[frames.length / 64 + 1];
            // animCount + 1 start positions, so the byte length of record k is aniOffset[k + 1] -
            // aniOffset[k].
            final int[] aniOffset = new int[animCount + 1];
            for (int i = 0; i < aniOffset.length; ++i) {
                aniOffset[i] = in.readInt();
            }
            // This is the same array as anims, so the caller's array ends up sorted in ascending
            // order. The sort is a bubble pass that moves smaller values toward the front.
            final int[] sortedAnims = anims;
            for (int j = 1; j < sortedAnims.length; ++j) {
                for (int k = sortedAnims.length - 1; k >= j; --k) {
                    if (sortedAnims[k] < sortedAnims[k - 1]) {
                        final int temp = sortedAnims[k - 1];
                        sortedAnims[k - 1] = sortedAnims[k];
                        sortedAnims[k] = temp;
                    }
                }
            }
            // Cursor into the sorted anims. Because both anims and k ascend, one forward-moving
            // index is enough to spot each requested record as the stream reaches it.
            int j = 0;
            for (int k = 0; k < out.length; ++k) {
                // A requested record is parsed field by field, and its length comes from the data
                // it reads. Every other record is skipped by its offset difference.
                if (anims.length > 0 && k == anims[j]) {
                    out[k] = new Animation();
                    final Animation animation = out[k];
                    animation.frameCount = in.readShort();
                    animation.frameIds = new short[animation.frameCount];
                    animation.anchorIds = new short[animation.frameCount];
                    animation.frameParts = new short[animation.frameCount][];
                    animation.frameLinks = new short[animation.frameCount][];
                    for (int l = 0; l < animation.frameCount; ++l) {
                        animation.frameIds[l] = in.readShort();
                        // Anchors start out identical to the frame ids, so findFrame returns the
                        // frame whose table index equals the id.
                        animation.anchorIds[l] = animation.frameIds[l];
                    }
                    for (int l = 0; l < animation.frameCount; ++l) {
                        final short len = in.readShort();
                        animation.frameParts[l] = new short[len];
                        for (int i2 = 0; i2 < len; ++i2) {
                            animation.frameParts[l][i2] = in.readShort();
                        }
                    }
                    for (int l = 0; l < animation.frameCount; ++l) {
                        final byte len2 = in.readByte();
                        animation.frameLinks[l] = new short[len2];
                        for (int i2 = 0; i2 < len2; ++i2) {
                            animation.frameLinks[l][i2] = in.readShort();
                        }
                    }
                    animation.partCount = in.readShort();
                    animation.partIds = new int[animation.partCount];
                    for (int l = 0; l < animation.partCount; ++l) {
                        animation.partIds[l] = in.readInt();
                    }
                    animation.edgeCount = in.readShort();
                    // Endpoint bytes come first, then one kind byte per edge, then the offset
                    // table.
                    animation.edgeEndpoints = new byte[animation.edgeCount << 1];
                    in.readFully(animation.edgeEndpoints);
                    animation.edgeKinds = new byte[animation.edgeCount];
                    in.readFully(animation.edgeKinds);
                    animation.edgeOffsets = new short[animation.edgeCount + 1];
                    for (int l = 0; l < animation.edgeOffsets.length; ++l) {
                        animation.edgeOffsets[l] = in.readShort();
                    }
                    animation.vertexCount = in.readShort();
                    animation.vertexIds = new int[animation.vertexCount];
                    for (int l = 0; l < animation.vertexCount; ++l) {
                        animation.vertexIds[l] = in.readInt();
                    }
                    animation.pointCount = in.readShort();
                    animation.pointTypes = new byte[animation.pointCount];
                    in.readFully(animation.pointTypes);
                    animation.pointFlags = new byte[animation.pointCount];
                    in.readFully(animation.pointFlags);
                    animation.pointOffsets = new short[animation.pointCount + 1];
                    for (int l = 0; l < animation.pointOffsets.length; ++l) {
                        animation.pointOffsets[l] = in.readShort();
                    }
                    animation.hitCount = in.readShort();
                    // Two shorts per hit box.
                    animation.hitBoxes = new short[animation.hitCount << 1];
                    for (int l = 0; l < animation.hitBoxes.length; ++l) {
                        animation.hitBoxes[l] = in.readShort();
                    }
                    animation.shapeCount = in.readShort();
                    animation.spriteCount = in.readShort();
                    // Both counts are read before either array, and each entry takes four shorts.
                    animation.shapeData = new short[animation.shapeCount << 2];
                    animation.spriteData = new short[animation.spriteCount << 2];
                    for (int l = 0; l < animation.shapeData.length; ++l) {
                        animation.shapeData[l] = in.readShort();
                    }
                    for (int l = 0; l < animation.spriteData.length; ++l) {
                        animation.spriteData[l] = in.readShort();
                    }
                    animation.keyCount = in.readShort();
                    // Each key takes five raw bytes.
                    animation.keyData = new byte[animation.keyCount * 5];
                    in.readFully(animation.keyData);
                    if (animation.frameOffsets == null) {
                        animation.frameOffsets = new short[animation.frameCount];
                    }
                    final short[] offsetCopy = new short[animation.frameCount];
                    System.arraycopy(animation.frameOffsets, 0, offsetCopy, 0, animation.frameCount);
                    System.out.println(new StringBuffer().append("LoadAni >>>>>>>>>>>>> anim[").append(k).append("]").toString());
                    // Clamped at the last index, so once every requested record has been passed,
                    // the comparison against anims[j] no longer matches larger k.
                    if (++j >= anims.length - 1) {
                        j = anims.length - 1;
                    }
                }
                else if (k < animCount) {
                    // Uses the offset table to move past unrequested records without parsing them;
                    // indexes at or beyond animCount have no record to skip.
                    in.skipBytes(aniOffset[k + 1] - aniOffset[k]);
                }
            }
            // Read from wherever the animation loop left the stream, so this depends on the loop
            // having passed every animation record. It has frameCount + 1 entries, giving each
            // frame record's length by difference.
            final int[] frameOffset = new int[frameCount + 1];
            for (int k = 0; k < frameOffset.length; ++k) {
                frameOffset[k] = in.readInt();
            }
            for (int k = 0; k < anims.length; ++k) {
                // Marks every frame used by a requested animation before any frame is read, since
                // the frame records are read in a single forward pass.
                out[anims[k]].markUsedFrames(frameMask);
                for (int l = 0; l < out[anims[k]].frameIds.length; ++l) {
                    System.out.print(new StringBuffer().append("anim[").append(anims[k]).append("]").append(out[anims[k]].frameIds[l]).append("\n").toString());
                }
            }
            // Unmarked frames are skipped by their byte length. The bound on both lengths keeps k
            // + 1 inside frameOffset and k inside frames when a caller-supplied frames array
            // differs from the file's count.
            for (int k = 0; k < frames.length && k < frameOffset.length - 1; ++k) {
                if ((frameMask[k / 64] & 1L << k % 64) != 0x0L) {
                    frames[k] = Frame.load(in);
                }
                else {
                    in.skipBytes(frameOffset[k + 1] - frameOffset[k]);
                }
            }
            in.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return frames;
    }
}
