/*
 * Loads a dialogue script from a text resource and splits it into lines and pages. It draws the
 * current line with its speaker's portrait in a bottom panel, and steps through lines on confirm
 * and skip presses. The usual order is start, which calls loadScript and then splitPages, then
 * draw and advance or skipToPageEnd each frame, then nextPage once a page ends. For pages shown as
 * scrolling text over a band, startPage comes first, then drawPage is called each frame until
 * isScrollFinished reports true. It also keeps a static table of 24 Crop sprites, forwards many
 * calls to FarmGame, FarmScreen and AnimalPen, and saves and loads all of this in one fixed order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DialogueView
{
    /**
     * After loadScript these are raw lines that still end in their terminator; splitPages then
     * overwrites the front of the array with compacted lines. advance may also replace an entry
     * with its unshown remainder.
     */
    private String[] scriptLines = new String[220];
    /**
     * Index into scriptLines of the line shown now; page p covers indexes from pageEnds[p-1] (0
     * for the first page) up to pageEnds[p].
     */
    private int lineIndex = 0;
    private int pageID = 0;
    private FarmScreen farmScreen;
    private AnimalPen animalPen;
    /**
     * Image file name for the current speaker, or null when the speaker is not in the name table.
     */
    private String portraitFile = new String();
    /**
     * Parallel to FileName: an entry here and the entry at the same index there belong together,
     * and portraitFileFor walks the 15 entries of both.
     */
    private static final String[] name = new String[]{"诸葛亮","诸葛玄","崔州平","刘琦","刘表","张骞","秦始皇","老曹","金川","黄婉贞","黄承彦","陈鸳","曹二莽","徐母","徐庶"};
    private static final String[] FileName = new String[]{"ZhuGeLiang","ZhuGeXuan","CuiZP","LiuQi","LiuBiao","ZhangQian","king","LaoCao","JingChuan","WanZhen","HuangCY","ChenYuan","CaoErMan","XuMu","XuShu"};
    /**
     * Set by draw when the line has at least 2 * C.charsPerRow characters; advance reads it to
     * decide between showing the rest and moving on.
     */
    private boolean lineContinues = false;
    /**
     * Filled by splitPages; a script with more than 29 page breaks overflows it.
     */
    private int[] pageEnds = new int[30];
    /**
     * shownEnd is the character index where the shown part of the line stops, and lineLength is
     * the line's full length; draw sets both and advance compares them.
     */
    private int shownEnd;
    private int lineLength;
    private Image speakerImage;
    /**
     * Starts true so the first draw looks up and loads a portrait.
     */
    private boolean speakerChanged = true;
    /**
     * Static, so every DialogueView shares one sprite table; slot 22 is the one
     * showHighlightSprite uses.
     */
    private static Crop[] sprites = new Crop[24];
    private Image portrait = null;
    /**
     * scrollPhase and scrollY drive the scrolling page; scrollY also serves as the finished flag
     * when it holds -100.
     */
    private int scrollPhase = 0;
    private int scrollY = 0;
    private int pageLineCount = 0;
    /**
     * The band spans from three rows above centerY to three rows below it. With a line height of
     * 20 and a centerY of 160, it covers y 100 to 220.
     */
    private static final int bandY = C.centerY - C.lineHeight * 3;
    private static final int bandHeight = C.lineHeight * 6;
    private static final int textClipHeight = C.lineHeight << 2;
    /**
     * The text window is four rows tall, centred on centerY, so with the numbers above it covers y
     * 120 to 200.
     */
    private static final int kTopY = C.centerY - (C.lineHeight << 1);
    /**
     * textStartY is the bottom edge of the text window, so scrolled text starts just out of view
     * and rises into it.
     */
    private static final int textStartY = C.centerY + textClipHeight / 2;
    private boolean pageEnded = false;
    private boolean skipUsed = false;
    private boolean finished = false;
    /**
     * Four slots in a two-by-two grid used by drawNamesLeft and drawNamesRight, indexed by
     * position in the ids array.
     */
    private static final int[] NameX = new int[]{15, C.secondColumnX, 15, C.secondColumnX};
    private static final int[] NameY = new int[]{C.row1Y, C.row1Y, C.row2Y, C.row2Y};

    public DialogueView()
    {
        // These two objects back all the delegating methods further down, and save and load
        // include their state.
        this.farmScreen = new FarmScreen();
        this.animalPen = new AnimalPen();
    }

    /**
     * Puts the view on the first line of the first page and allows skip again before reading the
     * named script.
     */
    public final void start(String s)
    {
        this.lineIndex = 0;
        this.pageID = 0;
        this.skipUsed = false;
        this.loadScript(s);
    }

    public final void draw()
    {
        int x;

        // Once lineIndex reaches the end of the page, nothing is drawn, not even the panel.
        if (this.hasLineOnPage())
        {
            // speakerChanged is set whenever a new line starts, so the portrait is looked up and
            // loaded once per line rather than every frame.
            if (this.speakerChanged)
            {
                String speaker = new String();

                // the speaker's name is two or three characters long, followed by a full-width colon
                if (this.scriptLines[this.lineIndex].charAt(2) == '：')
                {
                    speaker = this.scriptLines[this.lineIndex].substring(0, 2);
                }
                else
                {
                    speaker = this.scriptLines[this.lineIndex].substring(0, 3);
                }

                // An unknown speaker, such as narration, yields null and is shown with no portrait.
                this.portraitFile = portraitFileFor(speaker);
            }

            // The ZhuGeLiang.png portrait is placed with its right edge at x 70; every other
            // speaker goes to C.rightX. A null file also takes this branch but draws nothing.
            if (!"ZhuGeLiang.png".equals(this.portraitFile))
            {
                x = C.rightX;
            }
            else
            {
                x = 70;
            }

            if (this.speakerChanged)
            {
                try
                {
                    // If loading fails, a blank screen-sized image takes the portrait's place.
                    // Because speakerChanged is cleared below either way, the load is not retried
                    // until the next line.
                    this.speakerImage = this.portraitFile == null ? null : Image.createImage(new StringBuffer().append("/img/").append(this.portraitFile).toString());
                }
                catch (Exception exception)
                {
                    exception.printStackTrace();
                    this.speakerImage = Image.createImage(C.w, C.h);
                }

                this.speakerChanged = false;
            }

            if (this.speakerImage != null)
            {
                // Anchor 40 is BOTTOM|RIGHT, so the image's bottom-right corner sits at (x,
                // C.portraitBottom).
                Screen.screenGraphics.drawRegion(this.speakerImage, 0, 0, this.speakerImage.getWidth(), this.speakerImage.getHeight(), 0, x, C.portraitBottom, 40);
            }

            // The help panel is drawn after the portrait, so it covers any part of the portrait
            // that overlaps it.
            MessageScreen.drawHelpPanel();

            int length = this.scriptLines[this.lineIndex].length();
            String line = this.scriptLines[this.lineIndex];

            // These values persist past this frame because advance reads them to handle the press
            // that shows the rest of a long line.
            this.shownEnd = length;
            this.lineLength = length;
            Screen.screenGraphics.setFont(C.font);

            // A line longer than C.charsPerRow characters is split over two rows; anything past
            // 2 * C.charsPerRow is kept for the next confirm press, which sets lineContinues.
            if (this.lineLength > C.charsPerRow)
            {
                // With charsPerRow 10, a 15-character line shows characters 0 to 10 and 10 to 15.
                // A 25-character line shows 0 to 10 and 10 to 20, and advance later keeps the 5
                // characters that remain. A line of exactly 20 takes the else branch but has
                // shownEnd equal to lineLength, so advance moves on.
                if (this.lineLength < 2 * C.charsPerRow)
                {
                    this.shownEnd = length;
                    this.lineContinues = false;
                }
                else
                {
                    this.lineContinues = true;
                    this.shownEnd = 2 * C.charsPerRow;
                }

                // Anchor 20 is TOP|LEFT; both rows start at x 15.
                Screen.screenGraphics.drawString(line.substring(0, C.charsPerRow), 15, C.row1Y, 20);
                Screen.screenGraphics.drawString(line.substring(C.charsPerRow, this.shownEnd), 15, C.row2Y, 20);
            }
            else
            {
                Screen.screenGraphics.drawString(line, 15, C.row1Y, 20);
            }

            // Drawn every frame while a line is showing.
            this.drawSkipLabel();
        }
    }

    /**
     * Matches the speaker against the name table exactly and builds the file name from the entry
     * at the same index. It returns null when nothing matches.
     */
    private static String portraitFileFor(String s)
    {
        for (int k = 0; k < 15; ++k)
        {
            if (s.equals(name[k]))
            {
                return new StringBuffer().append(FileName[k]).append(".png").toString();
            }
        }

        return null;
    }

    private static void drawSkipLabel()
    {
        Screen.screenGraphics.setColor(255, 0, 0);
        Screen.screenGraphics.setFont(C.font);
        // Anchor 24 is TOP|RIGHT, so the label ends at C.rightX on the second text row.
        Screen.screenGraphics.drawString("跳过", C.rightX, C.row2Y, 24);
    }

    /**
     * Reads /TEXT/ plus the given name. If the resource is missing, getResourceAsStream returns
     * null, the exception is caught, and the script ends up with no lines at all.
     */
    public final void loadScript(String s)
    {
        int start = 0;
        int count = 0;

        try
        {
            InputStream input = this.getClass().getResourceAsStream(new StringBuffer().append("/TEXT/").append(s).toString());
            // available() is taken as the whole resource size, and the buffer is filled by
            // readFully.
            int size = input.available();
            DataInputStream in = new DataInputStream(input);

            // skip the UTF-8 byte order mark
            in.skipBytes(3);

            // The buffer size excludes the three bytes skipped above, so readFully fills it with
            // the rest of the resource.
            byte[] data = new byte[size - 3];

            in.readFully(data);
            input.close();

            for (int pos = 0; pos < data.length; ++pos)
            {
                // A line ends at byte 13 or at byte 124; since both are single ASCII bytes,
                // cutting at them never splits a multi-byte UTF-8 character.
                if (data[pos] == 13 || data[pos] == 13 || data[pos] == 124)
                {
                    // The line keeps its terminator byte, and the byte right after the terminator
                    // is dropped. For bytes A B 13 x C D 13 x, the lines are "AB\r" and "CD\r",
                    // and start moves to 4.
                    ++pos;
                    int length = pos - start;
                    // scriptLines holds at most 220 lines per script; a longer script throws, is
                    // caught below, and only the lines read so far are kept.
                    this.scriptLines[count++] = new String(data, start, length, "UTF-8");
                    // start moves past the dropped byte to the first byte of the next line.
                    start += length + 1;
                }
            }

            // A last line with no terminator is kept too, with a '\r' for splitPages to drop.
            if (start < data.length)
            {
                this.scriptLines[count++] = new String(data, start, data.length - start, "UTF-8") + "\r";
            }
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }

        // Runs even after a failure, so it pages whatever lines were read before it.
        this.splitPages(count);
    }

    // lines consisting of a lone "\r" mark page breaks; the rest lose their terminator
    private void splitPages(int count)
    {
        String pageBreak = "\r";
        int pageIndex = 0;
        int lineCount = 0;
        String[] lines = new String[count];

        for (int k = 0; k < count; ++k)
        {
            if (!this.scriptLines[k].equals(pageBreak))
            {
                // Drops the last character, which is the terminator that loadScript kept.
                lines[lineCount++] = this.scriptLines[k].substring(0, this.scriptLines[k].length() - 1);
            }
            else
            {
                // pageEnds[p] is the exclusive end index in scriptLines of page p, counted in
                // compacted lines; at most 30 entries.
                this.pageEnds[pageIndex++] = lineCount;
            }
        }

        // Closes the last page. For the raw lines "A\r", "\r" and "B\r", the compacted lines are A
        // and B, and pageEnds starts 1, 2.
        this.pageEnds[pageIndex] = lineCount;

        for (int k = 0; k < lineCount; ++k)
        {
            // Only the first lineCount entries are replaced; entries past them keep the raw lines.
            this.scriptLines[k] = lines[k];
        }
    }

    /**
     * speakerChanged is left as it is, so draw shows no portrait until the next line triggers a
     * reload.
     */
    public final void clearImage()
    {
        this.speakerImage = null;
    }

    public final void showSprite(int id, int frame, int x, int y)
    {
        this.setSprite(id, frame, x, y);
    }

    /**
     * Always works on slot 22 whatever id is passed; on first use the slot is created with the
     * extra true argument, and setSprite then positions it.
     */
    public final void showHighlightSprite(int id, int frame, int x, int y, boolean flag)
    {
        if (sprites[22] == null)
        {
            sprites[22] = new Crop(22, frame, x, y, true);
            sprites[22].timer = 200;
        }

        this.setSprite(22, frame, x, y);
    }

    public static void clearSprites()
    {
        for (int k = 0; k < 24; ++k)
        {
            sprites[k] = null;
        }
    }

    /**
     * On first use the slot is created with a timer of 200. Every call, including the first, then
     * moves the sprite and sets its frame, and later calls leave the timer alone.
     */
    public final void setSprite(int id, int frame, int x, int y)
    {
        if (sprites[id] == null)
        {
            sprites[id] = new Crop(id, frame, x, y);
            sprites[id].timer = 200;
        }

        Crop crop = sprites[id];

        crop.setPosition(x, y);
        crop.setFrame(frame);
    }

    /**
     * The slot must already hold a sprite, or this throws.
     */
    public static void moveSprite(int id, int dx, int dy)
    {
        sprites[id].moveBy(dx, dy);
    }

    /**
     * Slots are drawn in index order, so a higher slot is painted over a lower one.
     */
    public static void drawSprites()
    {
        for (int k = 0; k < 24; ++k)
        {
            if (sprites[k] != null)
            {
                sprites[k].draw(Screen.screenGraphics);
            }
        }
    }

    /**
     * True only when the slot exists and its timer has reached zero or below; an empty slot counts
     * as not done.
     */
    public static boolean isSpriteDone(int id)
    {
        if (sprites[id] != null)
        {
            if (sprites[id].timer <= 0)
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        else
        {
            return false;
        }
    }

    /**
     * Sets the frame and restores the timer of 200; an empty slot is ignored.
     */
    public static void resetSprite(int id, int frame)
    {
        if (sprites[id] != null)
        {
            sprites[id].setFrame(frame);
            sprites[id].timer = 200;
        }
    }

    /**
     * The image loads only while portrait is null, so a later call with a different name still
     * draws the first image until clearPortrait runs.
     */
    public final void showPortrait(String s)
    {
        if (this.portrait == null)
        {
            try
            {
                this.portrait = Image.createImage(new StringBuffer().append("/img/").append(s).toString());
            }
            catch (Exception exception)
            {
                exception.printStackTrace();
                this.portrait = Image.createImage(C.w, C.h);
            }
        }

        this.drawPortrait(Screen.screenGraphics);
    }

    public final void drawPortrait(Graphics graphics)
    {
        if (this.portrait != null)
        {
            // Anchor 3 is HCENTER|VCENTER, so the image is centred on the screen centre.
            graphics.drawImage(this.portrait, C.centerX, C.centerY, 3);
        }
    }

    final void clearPortrait()
    {
        this.portrait = null;
        // Clearing the portrait also resets the animal pen's step.
        this.animalPen.resetStep();
    }

    public final void startPage()
    {
        // Counts the lines from the current one to the end of the page; this must run before
        // drawPage or drawPageAlt, which scroll exactly that many lines.
        this.pageLineCount = this.pageEnds[this.pageID] - this.lineIndex;
        this.scrollY = 0;
        this.scrollPhase = 0;
    }

    public final void drawPage(Graphics graphics)
    {
        this.drawScrollingPage(graphics, this.pageLineCount, this.lineIndex, this.scriptLines);
    }

    public final void drawPageAlt(Graphics graphics)
    {
        this.drawLoopingPage(graphics, this.pageLineCount, this.lineIndex, this.scriptLines);
    }

    /**
     * Three phases driven by scrollPhase: 0 to 5 open the band by one row height each frame, 6
     * scrolls the text up two pixels per frame until it has passed or skip is pressed, 7 waits one
     * frame, and at 8 the phase resets and scrollY becomes -100, which isScrollFinished reports.
     */
    private void drawScrollingPage(Graphics graphics, int lineCount, int first, String[] lines)
    {
        try
        {
            int scrollHeight = 80;

            if (this.scrollPhase < 6)
            {
                graphics.setFont(C.font);
                // The clip grows by one line height above and below centerY each frame. From phase
                // 3 on, it is six rows tall and covers the whole band.
                graphics.setClip(0, C.centerY - this.scrollPhase * C.lineHeight, C.w, (this.scrollPhase << 1) * C.lineHeight);
                fillBackground(graphics, -1090519040, 0, bandY, C.w, bandHeight);
                graphics.setClip(0, 0, C.w, C.h);
                ++this.scrollPhase;
            }
            else if (this.scrollPhase == 6)
            {
                graphics.setClip(0, bandY, C.w, bandHeight);
                fillBackground(graphics, -1090519040, 0, bandY, C.w, bandHeight);
                graphics.setClip(0, 0, C.w, C.h);
                // The first setClip just resets to the full screen; the second limits the text to
                // the four-row window.
                graphics.setClip(0, kTopY, C.w, textClipHeight);
                graphics.setColor(255, 239, 223);

                int row;

                for (row = 0; row < lineCount; ++row)
                {
                    // Anchor 17 is TOP|HCENTER. Each line sits one row below the previous one and
                    // rises two pixels per frame.
                    graphics.drawString(lines[first++], C.centerX, textStartY + row * C.lineHeight - (this.scrollY << 1), 17);
                }

                graphics.setClip(0, 0, C.w, C.h);
                ++this.scrollY;
                // row is reused here as the distance left to scroll. With three lines and a line
                // height of 20 it starts at 120, so it goes negative when scrollY reaches 61.
                row = scrollHeight + (lineCount - 1) * C.lineHeight - (this.scrollY << 1);

                if (row < 0 || Screen.isCancelPressed())
                {
                    ++this.scrollPhase;
                }
            }
            else if (++this.scrollPhase == 8)
            {
                this.scrollPhase = 0;
                this.scrollY = -100;
            }
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
            this.drawScrollingPage(graphics, lineCount, first, lines);
        }
        catch (OutOfMemoryError outofmemoryerror)
        {
            outofmemoryerror.printStackTrace();
            this.drawScrollingPage(graphics, lineCount, first, lines);
        }

        // The skip label is drawn in every phase, including the opening and waiting frames.
        this.drawSkipLabel();
    }

    /**
     * Scrolls 2.5 pixels per frame (scrollY * 2 + scrollY / 2) while scrollPhase is at most 6;
     * after two waiting frames it returns to phase 6 with scrollY 0, so the page loops rather than
     * finishing.
     */
    private void drawLoopingPage(Graphics graphics, int lineCount, int first, String[] lines)
    {
        int scrollHeight = 120;

        // The loop repeats the draw only after an OutOfMemoryError; every other path returns.
        while (true)
        {
            try
            {
                // The band is filled on every call, without the opening animation that
                // drawScrollingPage uses.
                fillBackground(graphics, -1090519040, 0, bandY, C.w, bandHeight);

                if (this.scrollPhase <= 6)
                {
                    graphics.setClip(0, kTopY, C.w, textClipHeight);
                    graphics.setColor(255, 239, 223);
                    graphics.setFont(C.font);

                    int row = 0;

                    while (row < lineCount)
                    {
                        // The offset is scrollY * 2 + scrollY / 2 with integer division, so at
                        // scrollY 5 the text has risen 12 pixels.
                        graphics.drawString(lines[first++], C.centerX, textStartY + row * C.lineHeight - (this.scrollY << 1) - (this.scrollY >> 1), 17);
                        ++row;
                    }

                    graphics.setClip(0, 0, C.w, C.h);
                    ++this.scrollY;
                    // Uses a fixed 17-pixel row height instead of C.lineHeight.
                    int remaining = scrollHeight + (lineCount - 1) * 17 - (this.scrollY << 1);

                    if (remaining >= 0 && Screen.isCancelPressed() == false)
                    {
                        // Returning with scrollPhase still at 6 keeps the page scrolling on the
                        // next call.
                        return;
                    }

                    ++this.scrollPhase;
                    return;
                }

                // The call made at phase 7 reaches 8 and restarts the scroll from the top.
                if (++this.scrollPhase == 8)
                {
                    this.scrollPhase = 6;
                    this.scrollY = 0;
                }

                return;
            }
            catch (Exception exception)
            {
                exception.printStackTrace();
                this.drawLoopingPage(graphics, lineCount, first, lines);
                return;
            }
            catch (OutOfMemoryError outofmemoryerror)
            {
                outofmemoryerror.printStackTrace();
            }
        }
    }

    public final void markDone()
    {
        // Phase 9 matches none of the tests in either draw method, so each later call only
        // increments scrollPhase, and drawScrollingPage never sets the finished value.
        this.scrollPhase = 9;
    }

    // fills a translucent black band; the colour and x arguments are not used
    private static void fillBackground(Graphics graphics, int color, int x, int y, int width, int height)
    {
        // Allocates a fresh array on every call; a 240-pixel-wide band six rows of 20 tall needs
        // 28800 ints.
        int[] pixels = new int[width * height];

        for (int k = 0; k < pixels.length; ++k)
        {
            pixels[k] = -1090519040;
        }

        // Drawn at x 0 with processAlpha true, so the alpha byte of each pixel blends the band
        // over what is already on screen.
        graphics.drawRGB(pixels, 0, width, 0, y, width, height, true);
    }

    public final boolean isScrollFinished()
    {
        // Only the phase-8 step of drawScrollingPage sets this value, and startPage clears it for
        // the next page.
        if (this.scrollY == -100)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    public final void nextPage()
    {
        // The next page begins where the current page ends.
        this.lineIndex = this.pageEnds[this.pageID];
        ++this.pageID;
        this.skipUsed = false;
        this.pageEnded = false;
    }

    public final void previousPage()
    {
        --this.pageID;
        // Needs pageID to be at least 2 before the call: from page 2 it moves to page 1 and starts
        // at pageEnds[0]. From page 1 it would read index -1 and throw.
        this.lineIndex = this.pageEnds[this.pageID - 1];
        this.skipUsed = false;
        this.pageEnded = false;
    }

    private boolean hasLineOnPage()
    {
        return this.lineIndex < this.pageEnds[this.pageID];
    }

    /**
     * Returns true once the page has run out of lines, either on the press that finishes the last
     * line or on a later press if pageEnded is still false; a press that shows the second half of a
     * long line only replaces the stored line with its remaining text.
     */
    public final boolean advance()
    {
        if (Screen.isConfirmPressed())
        {
            // Covers a press that comes after the page has already run out without pageEnded being
            // set, such as after skipToPageEnd or on an empty page.
            if (!this.hasLineOnPage() && !this.pageEnded)
            {
                this.pageEnded = true;
                return true;
            }

            if (this.hasLineOnPage())
            {
                if (this.lineContinues && this.shownEnd != this.lineLength)
                {
                    this.lineContinues = false;
                    this.scriptLines[this.lineIndex] = this.scriptLines[this.lineIndex].substring(this.shownEnd, this.lineLength);
                }
                else if (this.lineIndex < this.pageEnds[this.pageID])
                {
                    ++this.lineIndex;
                    // Makes the next draw find and load the new speaker's portrait.
                    this.speakerChanged = true;
                }

                if (!this.hasLineOnPage())
                {
                    this.pageEnded = true;
                    return true;
                }
            }
        }

        return false;
    }

    public final boolean skipToPageEnd()
    {
        // skipUsed lets skip act once per page until clearPressed or a page change resets it.
        if (Screen.isCancelPressed() && this.skipUsed == false)
        {
            this.skipUsed = true;
            this.speakerChanged = true;
            // pageEnded is left false, so the next confirm press makes advance return true once
            // for this page.
            this.lineIndex = this.pageEnds[this.pageID];
            this.lineContinues = false;
            return true;
        }

        return false;
    }

    public final void clearPressed()
    {
        this.skipUsed = false;
    }

    public final void setFinished()
    {
        // The flag is written by save and read back by load.
        this.finished = true;
    }

    /**
     * Shows the FarmGame panel, resets the game, then spawns using the given key.
     */
    public final void resetDialogue(int key)
    {
        FarmGame.showPanel();
        FarmGame.reset();
        FarmGame.getInstance().spawnRandom(key);
    }

    public static void clearState()
    {
        FarmGame.paintAll();
    }

    public static void resetState()
    {
        FarmGame.getInstance().update();
        FarmGame.getInstance().paintInfo();
    }

    public static boolean isFlagSet()
    {
        return FarmGame.isEmpty();
    }

    public static boolean isReady()
    {
        return FarmGame.isPanelActive();
    }

    public static boolean isDone()
    {
        return FarmGame.isPanelOpen();
    }

    public static void stopAll()
    {
        FarmGame.showPanel();
    }

    public static void pauseAll()
    {
        FarmGame.hidePanel();
    }

    public final void refreshMenu()
    {
        this.farmScreen.update();
    }

    /**
     * Resets the farm screen's static state and harvests, then clears the pen and its counts.
     */
    public final void releaseAll()
    {
        FarmScreen.reset();
        FarmScreen.clearHarvests();
        this.animalPen.clear();
        AnimalPen.resetCounts();
    }

    public final void updateAll()
    {
        this.farmScreen.advanceGrowth();
        this.farmScreen.handleInput();
        this.animalPen.tick();
    }

    /**
     * The same code sets both the farm screen's tick limit and the pen's interval.
     */
    public final void applyCode(short code)
    {
        this.farmScreen.setTickLimit(code);
        this.animalPen.setInterval(code);
    }

    public final void updateMenu()
    {
        this.farmScreen.advanceGrowth();
        this.animalPen.tick();
    }

    /**
     * Draws the plots, then the farm screen, then flushes, in that order.
     */
    public final void reloadAll()
    {
        FarmScreen.drawPlots();
        this.farmScreen.draw();
        FarmScreen.flushScreen();
    }

    public final boolean isMenuActive()
    {
        return this.farmScreen.isPlanted();
    }

    public final void setMenuVisible(boolean visible)
    {
        this.farmScreen.setHarvestEnabled(true);
    }

    public final void resetMenu()
    {
        FarmScreen.harvestPlot();
    }

    public final boolean checkMenuItem(int first, int second)
    {
        return this.farmScreen.setRequiredCount(first, second);
    }

    public final boolean hasSelection()
    {
        return FarmScreen.isSelecting();
    }

    public final void clearScene()
    {
        this.animalPen.update();
    }

    public final void finishScene()
    {
        this.animalPen.paintMarkers();
        this.animalPen.paintAnimals();
        this.animalPen.redrawMenu();
        AnimalPen.drawCursor();
    }

    public final void setSceneVisible(boolean visible)
    {
        this.animalPen.setDirty(true);
    }

    public final void advanceScene()
    {
        this.animalPen.harvestCurrent();
    }

    public final boolean isSceneHit(int first, int second)
    {
        return this.animalPen.meetsGoal(first, second);
    }

    public final boolean isPanelDone()
    {
        return AnimalPen.verifyActivation();
    }

    public final boolean sceneNotFinished()
    {
        // Reports true while the animal pen is not empty.
        if (!this.animalPen.isEmpty())
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    public final void hideScene()
    {
        this.animalPen.resetStep();
    }

    /**
     * Draws farm-screen labels over the help panel, one in each grid slot. More than four ids
     * overruns NameX and throws.
     */
    public final void drawNamesLeft(short[] ids)
    {
        MessageScreen.drawHelpPanel();
        Screen.screenGraphics.setFont(C.font);

        for (int k = 0; k < ids.length; ++k)
        {
            Screen.screenGraphics.drawString(this.farmScreen.getCropLabel(ids[k]), NameX[k], NameY[k], 20);
        }
    }

    /**
     * Like drawNamesLeft, but the text comes from the animal pen's status.
     */
    public final void drawNamesRight(short[] ids)
    {
        MessageScreen.drawHelpPanel();
        Screen.screenGraphics.setFont(C.font);

        for (int k = 0; k < ids.length; ++k)
        {
            Screen.screenGraphics.drawString(this.animalPen.getStatusText(ids[k]), NameX[k], NameY[k], 20);
        }
    }

    /**
     * The field order here must match load exactly. The script text is not written, so the same
     * script has to be loaded before restoring.
     */
    public final void save(DataOutputStream dataoutputstream)
    throws IOException
    {
        dataoutputstream.writeInt(this.lineIndex);
        dataoutputstream.writeInt(this.pageID);
        dataoutputstream.writeInt(this.scrollPhase);
        dataoutputstream.writeInt(this.scrollY);
        dataoutputstream.writeInt(this.pageLineCount);
        dataoutputstream.writeBoolean(this.lineContinues);
        dataoutputstream.writeBoolean(this.finished);
        dataoutputstream.writeBoolean(this.pageEnded);
        dataoutputstream.writeBoolean(this.skipUsed);
        dataoutputstream.writeInt(this.shownEnd);
        dataoutputstream.writeInt(this.lineLength);
        Board.getInstance().save(dataoutputstream);

        // Each of the 24 slots writes a presence flag; a filled slot then writes its index and its
        // own data.
        for (int k = 0; k < 24; ++k)
        {
            if (sprites[k] != null)
            {
                dataoutputstream.writeBoolean(true);
                dataoutputstream.writeInt(k);
                sprites[k].save(dataoutputstream);
            }
            else
            {
                dataoutputstream.writeBoolean(false);
            }
        }

        FarmGame.instance.save(dataoutputstream);
        this.farmScreen.save(dataoutputstream);
        this.animalPen.save(dataoutputstream);
    }

    /**
     * Reads in the same order that save wrote. speakerChanged is not restored, and slots flagged
     * absent are left untouched.
     */
    public final void load(DataInputStream datainputstream)
    throws IOException
    {
        this.lineIndex = datainputstream.readInt();
        this.pageID = datainputstream.readInt();
        this.scrollPhase = datainputstream.readInt();
        this.scrollY = datainputstream.readInt();
        this.pageLineCount = datainputstream.readInt();
        this.lineContinues = datainputstream.readBoolean();
        this.finished = datainputstream.readBoolean();
        this.pageEnded = datainputstream.readBoolean();
        this.skipUsed = datainputstream.readBoolean();
        this.shownEnd = datainputstream.readInt();
        this.lineLength = datainputstream.readInt();
        Board.getInstance().load(datainputstream);

        for (int k = 0; k < 24; ++k)
        {
            if (datainputstream.readBoolean())
            {
                int id = datainputstream.readInt();

                // The sprite is created with frame and position 0, then its own load reads the
                // saved values into it.
                sprites[id] = new Crop(id, 0, 0, 0);
                sprites[id].load(datainputstream);
            }
        }

        // FarmGame, the farm screen and the animal pen come last, in the order save wrote them.
        FarmGame.instance.load(datainputstream);
        this.farmScreen.load(datainputstream);
        this.animalPen.load(datainputstream);
    }
}
