/*
 * Plays back frame sequences of an Animation model. setAction picks an action and its first step,
 * or its last step in reverse. advance moves a per-instance timer and steps through the sequence.
 * drawFrame decodes packed model tables to draw every module of the current step's hitbox. The
 * flags word controls freezing, reverse play and holding on the end step, and it marks completion.
 * updatePose copies per-step values into pose through the two static buffers that loadPoseData
 * fills, so every instance shares those buffers and each load overwrites them.
 */
import javax.microedition.lcdui.Graphics;

public abstract class AnimationPlayer {
    private Animation model;
    public int actionId;            // 当前动作ID
    public int sequenceIndex;       // 当前序列索引

    /**
     * Counts up by 3 on each unfrozen advance call; the current step ends once it reaches three
     * times the step's 5-bit duration, and it is reset to 0 on every step change.
     */
    private int frameTimer;
    private int holdTimer;

    /**
     * Twelve slots filled by updatePose: slots 1, 3, 5, 7 and 11 are copied as they are, while
     * slots 0, 2, 4, 6, 8, 9 and 10 are negated and swapped in pairs when layer is -1.
     */
    private short[] pose = new short[12];
    private int flags;
    /** -1 draws the animation mirrored; set by Actor from its constructor. */
    protected int layer;

    // Constants for flags
    private static final int k_flagFrozen = 1;
    private static final int k_flagReverse = 2;
    private static final int k_flagFinished = 4;
    private static final int k_flagHoldLast = 8;

    // Temp buffers for pose loading
    private static short[] tempPoseA = new short[4];
    /**
     * loadPoseData returns these arrays themselves, so a result is valid only until the next load
     * of the same type; type 1 fills tempPoseB and type 2 fills tempPoseA, which lets updatePose
     * hold both results at once.
     */
    private static short[] tempPoseB = new short[4];

    public AnimationPlayer(Animation animation) {
        model = animation;
    }

    // Always sets the finished flag, whatever is passed
    private void setFlag(int newFlag) {
        flags |= 4;
    }

    public final boolean hasFlag(int checkFlag) {
        // True only when every bit of checkFlag is set, so a combined mask needs all of its flags.
        return ((flags & checkFlag) == checkFlag);
    }

    public final boolean setAction(int actionID) {
        if (actionID < 0) {
            return false;
        }
        this.actionId = actionID;

        // Reverse playback starts on the last step, pointFlags[action] - 1, because advance then
        // counts down.
        if (hasFlag(k_flagReverse)) {
            this.sequenceIndex = model.pointFlags[this.actionId] - 1;
        } else {
            this.sequenceIndex = 0;
        }

        // A timer of -1 stays below every duration threshold, which is at least 0, so while the
        // frozen flag is set advance never changes the step.
        if (hasFlag(k_flagFrozen)) {
            frameTimer = -1;
        } else {
            frameTimer = 0;
        }

        flags &= ~k_flagFinished;

        updatePose();
        return true;
    }

    /**
     * Reads both four-value records for the current step and rebuilds pose. Any exception is
     * caught here and draws a warning line on the screen instead, including the one raised when a
     * failing loadPoseData returns null.
     */
    private void updatePose() {
        try {
            // Load pose data for this frame
            short[] poseA = loadPoseData((byte) 1, actionId, sequenceIndex);
            short[] poseB = loadPoseData((byte) 2, actionId, sequenceIndex);

            storePose(1, poseA[1]);
            storePose(3, poseA[3]);
            storePose(5, poseB[1]);
            storePose(7, poseB[3]);
            // Midpoint by arithmetic shift, e.g. poseA[1] = 10 and poseA[3] = 31 give 41 >> 1 =
            // 20.
            storePose(11, (poseA[1] + poseA[3]) >> 1);

            // When mirrored, the even-slot values are negated and each pair is swapped, so slot 0
            // takes -poseA[2] and slot 2 takes -poseA[0]; if poseA[0] <= poseA[2], the lower slot
            // still holds the smaller value.
            if (getLayer() != -1) {
                storePose(0, poseA[0]);
                storePose(2, poseA[2]);
                storePose(4, poseB[0]);
                storePose(6, poseB[2]);
                storePose(8, poseA[2]);
                storePose(9, poseA[0]);
                storePose(10, (poseA[2] + poseA[0]) >> 1);
            } else {
                // Mirrored pose
                storePose(0, -poseA[2]);
                storePose(2, -poseA[0]);
                storePose(4, -poseB[2]);
                storePose(6, -poseB[0]);
                storePose(8, -poseA[2]);
                storePose(9, -poseA[0]);
                storePose(10, -((poseA[2] + poseA[0]) >> 1));
            }

        } catch (Exception e) {
            e.printStackTrace();
            Screen.screenGraphics.setColor(16773120); // RGB(255, 240, 0) - yellow
            Screen.screenGraphics.setFont(Layout.font);
            Screen.screenGraphics.drawString("ERROR ERROR ERROR ERROR ERROR", 0, 60, Graphics.TOP | Graphics.LEFT);
        }
    }

    private void storePose(int index, int value) {
        pose[index] = (short) value;
    }

    public final int getLayer() {
        return layer;
    }

    private short[] loadPoseData(byte type, int actionID, int sequenceID) {
        try {
            // Each step takes two entries starting at pointOffsets[action]. The low 10 bits of the
            // first entry select the hitbox, and that hitbox's two edgeEndpoints bytes pick the
            // four-value records.
            int data = model.hitBoxes[model.pointOffsets[actionID] + (sequenceID << 1)];
            int hitboxIndex = data & 0x3FF;

            switch (type) {
                case 1:
                    // The unsigned byte times 4 is the record start, e.g. byte 3 copies
                    // shapeData[12..15].
                    System.arraycopy(model.shapeData, (model.edgeEndpoints[hitboxIndex << 1] & 255) << 2, tempPoseB, 0, 4);
                    return tempPoseB;
                case 2:
                    System.arraycopy(model.spriteData, (model.edgeEndpoints[(hitboxIndex << 1) + 1] & 255) << 2, tempPoseA, 0, 4);
                    return tempPoseA;
                default:
                    return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Screen.screenGraphics.setColor(1044480); // RGB(15, 240, 0) - green
            Screen.screenGraphics.setFont(Layout.font);
            Screen.screenGraphics.drawString("ERROR ERROR ERROR ERROR ERROR", 0, 60, Graphics.TOP | Graphics.LEFT);
            return null;
        }
    }

    // Draws animation without a specific suit ID
    public final void drawFrame(Graphics graphics, int actionID, int sequenceID, int x, int y, boolean drawFlip, short[] angle) {
        short[] frameOffsets = model.frameOffsets;
        int frameCount = model.frameCount;

        // Calculate frame dependencies/links
        for (int i = 0; i < frameCount; i++) {
            // The low byte is the module index and the next byte picks the anchor: 0 keeps the
            // frame's own id, and n uses its (n-1)th link.
            int packed = frameOffsets[i];
            int moduleRef = (packed >> 8) & 255;
            int moduleIdx = packed & 255;

            model.anchorIds[i] = (moduleRef == 0) ? model.frameIds[i] : model.frameLinks[i][moduleRef - 1];

            // This relinking of the shared Animation.frames runs on every draw, before any module
            // is drawn.
            Animation.frames[model.anchorIds[i]].linkTo(Animation.frames[model.frameIds[i]], moduleIdx);
        }

        // Reads the same step entry as loadPoseData; the partCount part records start at
        // edgeOffsets[hitboxID].
        int hitboxID = model.hitBoxes[model.pointOffsets[actionID] + (sequenceID << 1)] & 0x3FF;

        int releaseY = 0;
        int moduleId = 0;
        int releaseX = 0;
        int partID = 0;
        int flipMode = 0;

        // Process Hitbox Parts
        int partCount = model.edgeKinds[hitboxID];
        for (int i = 0; i < partCount; i++) {
            int indexBase = model.edgeOffsets[hitboxID];
            // Each packed word holds the module id in bits 18-27, the x and y offsets as 9-bit
            // fields in bits 9-17 and 0-8, and the transform code in bits 28-30.
            moduleId = model.vertexIds[indexBase + i] >> 18 & 1023;
            releaseX = model.vertexIds[indexBase + i] >> 9 & 511;
            releaseY = model.vertexIds[indexBase + i] & 511;
            flipMode = model.vertexIds[indexBase + i] >> 28 & 7;

            // Sign-extend the 9-bit offsets
            if ((releaseX & 256) != 0) {
                // E.g. a field of 496 has bit 256 set and becomes 496 - 512 = -16.
                releaseX |= -512;
            }

            if ((releaseY & 256) != 0) {
                releaseY |= -512;
            }

            // The high 16 bits name the frame that findFrame looks up, and the low 16 bits name
            // the module inside it; a missing frame skips only this part, with a log line.
            int part = model.partIds[moduleId];
            int suitSlot = part >> 16 & '\uffff';
            partID = part & '\uffff';

            Frame frame;
            if ((frame = model.findFrame(suitSlot)) == null) {
                System.out.println(">>Error: drawFrameWithNoSuit(), mlg = null, MLGID = " + suitSlot + ", moudleID = " + moduleId);
            } else {
                // Handle Flipping Logic
                if (drawFlip) {
                    // Mirroring swaps transform codes 0 and 4, and 2 and 5, and maps 1 to 6 and 3
                    // to 7; codes 6 and 7 stay unchanged.
                    if (flipMode == 0) flipMode = 4;
                    else if (flipMode == 4) flipMode = 0;
                    else if (flipMode == 2) flipMode = 5;
                    else if (flipMode == 5) flipMode = 2;
                    else if (flipMode == 1) flipMode = 6;
                    else if (flipMode == 3) flipMode = 7;

                    // The offset is reflected and then shifted by the module width, e.g. offset 5
                    // with width 20 becomes -25, covering -25..-5 instead of 5..25; codes 6 and 7
                    // use the module height in place of the width.
                    if (flipMode != 6 && flipMode != 7) {
                        releaseX = -releaseX - frame.getModuleWidth(partID);
                    } else {
                        releaseX = -releaseX - frame.getModuleHeight(partID);
                    }
                }

                // Anchor 20 is Graphics.TOP | Graphics.LEFT, so the offsets place the module's
                // top-left corner.
                frame.drawModule(graphics, partID, x + releaseX, y + releaseY, 20, flipMode);
            }
        }
    }

    /**
     * Called once per tick. Both branches share the same timer test and differ only in step
     * direction and wrap target. If the timer test reads past the table, the exception is logged
     * and the step still happens.
     */
    public final void advance() {
        if (actionId < 0) {
            return;
        }

        if (hasFlag(k_flagReverse)) {
            if (!hasFlag(k_flagFrozen)) {
                frameTimer += 3;
            } else {
                setFlag(k_flagFinished);
            }

            // Check Timer
            short pointOffset = model.pointOffsets[actionId];
            try {
                int data = model.hitBoxes[pointOffset + (sequenceIndex << 1)];
                int frameDuration = (data >> 10) & 0x1F;

                // With duration 4 the threshold is 12, reached on the fourth call (3, 6, 9, 12); a
                // duration of 0 steps on every unfrozen call.
                if (frameTimer < frameDuration * 3) {
                    return;
                }
                holdTimer = 0;
            } catch (Exception e) {
                e.printStackTrace();
                System.out.println("***m_actionID=" + actionId + "$$$m_actorID==");
                System.out.println("m_actionSequenceID =" + sequenceIndex);
                System.out.println("offset =" + pointOffset);
                System.out.println("count=" + model.pointFlags[actionId]);
            }

            // Step back through the sequence
            frameTimer = 0;
            sequenceIndex--;

            if (sequenceIndex < 0) {
                setFlag(k_flagFinished);
                // Holding puts the index back to 0 and leaves pose as it was; otherwise playback
                // wraps to the last step and reloads pose.
                if (hasFlag(k_flagHoldLast)) {
                    sequenceIndex++;
                } else {
                    sequenceIndex = model.pointFlags[actionId] - 1;
                    updatePose();
                }
            } else {
                updatePose();
            }
        } else {
            // Forward playback
            if (!hasFlag(k_flagFrozen)) {
                frameTimer += 3;
            } else {
                setFlag(k_flagFinished);
            }

            short pointOffset = model.pointOffsets[actionId];
            try {
                int data = model.hitBoxes[pointOffset + (sequenceIndex << 1)];
                int frameDuration = (data >> 10) & 0x1F;

                if (frameTimer < frameDuration * 3) {
                    return;
                }
                holdTimer = 0;
            } catch (Exception e) {
                e.printStackTrace();
                System.out.println("***m_actionID=" + actionId);
                System.out.println("m_actionSequenceID =" + sequenceIndex);
                System.out.println("offset =" + pointOffset);
                System.out.println("count=" + model.pointFlags[actionId]);
            }

            // Advance Sequence
            frameTimer = 0;
            sequenceIndex++;

            if (sequenceIndex < model.pointFlags[actionId]) {
                updatePose();
            } else {
                setFlag(k_flagFinished);
                // Holding keeps the last step; otherwise playback wraps to step 0. The finished
                // flag is set either way, and only setAction clears it.
                if (hasFlag(k_flagHoldLast)) {
                    sequenceIndex--;
                } else {
                    sequenceIndex = 0;
                    updatePose();
                }
            }
        }
    }
}
