import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DialogueView
{
    private String[] 行 = new String[220];
    private int 详细ID = 0;
    private int pageID = 0;
    private FarmScreen 菜;
    private AnimalPen 畜;
    private String portraitFile = new String();
    private static final String[] name = new String[]{"诸葛亮","诸葛玄","崔州平","刘琦","刘表","张骞","秦始皇","老曹","金川","黄婉贞","黄承彦","陈鸳","曹二莽","徐母","徐庶"};
    private static final String[] FileName = new String[]{"ZhuGeLiang","ZhuGeXuan","CuiZP","LiuQi","LiuBiao","ZhangQian","king","LaoCao","JingChuan","WanZhen","HuangCY","ChenYuan","CaoErMan","XuMu","XuShu"};
    private boolean lineContinues = false;
    private int[] pageEnds = new int[30];
    private int shownEnd;
    private int lineLength;
    private Image 文;
    private boolean 文2 = true;
    private static Crop[] 古 = new Crop[24];
    private Image 立绘 = null;
    private int 冲量 = 0;
    private int tmpposY = 0;
    private int pageLineCount = 0;
    private static final int 半 = C.倍 - C.行高 * 3;
    private static final int 全 = C.行高 * 6;
    private static final int k半 = C.行高 << 2;
    private static final int kTopY = C.倍 - (C.行高 << 1);
    private static final int 文起 = C.倍 + ((DialogueView)null).k半 / 2;
    private boolean 下一页 = false;
    private boolean 下了页 = false;
    private boolean 清屏了 = false;
    private static final int[] 名X = new int[]{15, C.英X, 15, C.英X};
    private static final int[] NameY = new int[]{C.行1Y, C.行1Y, C.行2Y, C.行2Y};

    public DialogueView()
    {
        this.菜 = new FarmScreen();
        this.畜 = new AnimalPen();
    }

    public final void start(String s)
    {
        this.详细ID = 0;
        this.pageID = 0;
        this.下了页 = false;
        this.loadScript(s);
    }

    public final void draw()
    {
        int x;

        if (this.hasLineOnPage())
        {
            // 文2 is set whenever a new line starts, so the portrait is looked up and loaded once
            // per line rather than every frame.
            if (this.文2)
            {
                String speaker = new String();

                // the speaker's name is two or three characters long, followed by a full-width colon
                if (this.行[this.详细ID].charAt(2) == '：')
                {
                    speaker = this.行[this.详细ID].substring(0, 2);
                }
                else
                {
                    speaker = this.行[this.详细ID].substring(0, 3);
                }

                // An unknown speaker, such as narration, yields null and is shown with no portrait.
                this.portraitFile = portraitFileFor(speaker);
            }

            if (!"ZhuGeLiang.png".equals(this.portraitFile))
            {
                x = C.左X;
            }
            else
            {
                x = 70;
            }

            if (this.文2)
            {
                try
                {
                    this.文 = this.portraitFile == null ? null : Image.createImage(new StringBuffer().append("/img/").append(this.portraitFile).toString());
                }
                catch (Exception exception)
                {
                    exception.printStackTrace();
                    // On a failed load a blank full-screen image stands in so drawing can
                    // continue.
                    this.文 = Image.createImage(C.w, C.h);
                }

                this.文2 = false;
            }

            if (this.文 != null)
            {
                Screen.screenGraphics.drawRegion(this.文, 0, 0, this.文.getWidth(), this.文.getHeight(), 0, x, C.立Y, 40);
            }

            MessageScreen.drawHelpPanel();

            int length = this.行[this.详细ID].length();
            String line = this.行[this.详细ID];

            this.shownEnd = length;
            this.lineLength = length;
            Screen.screenGraphics.setFont(C.贵);

            // A line longer than C.昧 characters is split over two rows; anything past 2 * C.昧 is
            // kept for the next confirm press, which sets lineContinues.
            if (this.lineLength > C.昧)
            {
                if (this.lineLength < 2 * C.昧)
                {
                    this.shownEnd = length;
                    this.lineContinues = false;
                }
                else
                {
                    this.lineContinues = true;
                    this.shownEnd = 2 * C.昧;
                }

                Screen.screenGraphics.drawString(line.substring(0, C.昧), 15, C.行1Y, 20);
                Screen.screenGraphics.drawString(line.substring(C.昧, this.shownEnd), 15, C.行2Y, 20);
            }
            else
            {
                Screen.screenGraphics.drawString(line, 15, C.行1Y, 20);
            }

            this.跳句();
        }
    }

    /**
     * Maps a speaker name to its portrait file through the parallel name and FileName arrays; both
     * must keep the same order and 15 entries.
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

    private static void 跳句()
    {
        Screen.screenGraphics.setColor(255, 0, 0);
        Screen.screenGraphics.setFont(C.贵);
        Screen.screenGraphics.drawString("跳过", C.左X, C.行2Y, 24);
    }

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

            byte[] data = new byte[size - 3];

            in.readFully(data);
            input.close();

            for (int pos = 0; pos < data.length; ++pos)
            {
                // A carriage return or '|' ends a line; pos is advanced past the following byte
                // (the '\n' of a CRLF pair), so each stored line keeps its terminator byte and the
                // next line starts after the skipped byte.
                if (data[pos] == 13 || data[pos] == 13 || data[pos] == 124)
                {
                    ++pos;
                    // length counts the terminator, e.g. start 0 and a '\r' at 4 give pos 5 and a
                    // 5-byte line whose last char is '\r'; start then moves to 6.
                    int length = pos - start;
                    // 行 holds at most 220 lines per script; a longer script throws, is caught
                    // below, and only the lines read so far are kept.
                    this.行[count++] = new String(data, start, length, "UTF-8");
                    start += length + 1;
                }
            }

            // A last line with no terminator is kept too, with a '\r' for handleAnimal to drop.
            if (start < data.length)
            {
                this.行[count++] = new String(data, start, data.length - start, "UTF-8") + "\r";
            }
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }

        // Runs even when loading failed, with whatever count was reached.
        this.handleAnimal(count);
    }

    // lines consisting of a lone "\r" mark page breaks; the rest lose their terminator
    private void handleAnimal(int count)
    {
        String pageBreak = "\r";
        int pageIndex = 0;
        int lineCount = 0;
        String[] lines = new String[count];

        for (int k = 0; k < count; ++k)
        {
            if (!this.行[k].equals(pageBreak))
            {
                // Drops the last character, which is the terminator byte kept by loadScript.
                lines[lineCount++] = this.行[k].substring(0, this.行[k].length() - 1);
            }
            else
            {
                // pageEnds[p] is the exclusive end index in 行 of page p, counted in compacted
                // lines; at most 30 entries.
                this.pageEnds[pageIndex++] = lineCount;
            }
        }

        // The last page always ends at the total line count, so a script without page breaks is a
        // single page.
        this.pageEnds[pageIndex] = lineCount;

        for (int k = 0; k < lineCount; ++k)
        {
            this.行[k] = lines[k];
        }
    }

    public final void clearImage()
    {
        this.文 = null;
    }

    public final void showSprite(int id, int frame, int x, int y)
    {
        this.setSprite(id, frame, x, y);
    }

    /**
     * Always uses slot 22, whatever id is passed; the sprite is created with the extra true flag
     * only on first use.
     */
    public final void showHighlightSprite(int id, int frame, int x, int y, boolean flag)
    {
        if (古[22] == null)
        {
            古[22] = new Crop(22, frame, x, y, true);
            古[22].timer = 200;
        }

        this.setSprite(22, frame, x, y);
    }

    public static void clearSprites()
    {
        for (int k = 0; k < 24; ++k)
        {
            古[k] = null;
        }
    }

    /**
     * Creates the sprite in slot id on first use with timer 200, then moves it and sets the frame
     * on every call; id must be 0 to 23.
     */
    public final void setSprite(int id, int frame, int x, int y)
    {
        if (古[id] == null)
        {
            古[id] = new Crop(id, frame, x, y);
            古[id].timer = 200;
        }

        Crop crop = 古[id];

        crop.setPosition(x, y);
        crop.setFrame(frame);
    }

    public static void moveSprite(int id, int dx, int dy)
    {
        古[id].moveBy(dx, dy);
    }

    public static void drawSprites()
    {
        for (int k = 0; k < 24; ++k)
        {
            if (古[k] != null)
            {
                古[k].draw(Screen.screenGraphics);
            }
        }
    }

    /**
     * True only when the slot holds a sprite whose timer has run down to zero or below.
     */
    public static boolean isSpriteDone(int id)
    {
        if (古[id] != null)
        {
            if (古[id].timer <= 0)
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

    public static void resetSprite(int id, int frame)
    {
        if (古[id] != null)
        {
            古[id].setFrame(frame);
            古[id].timer = 200;
        }
    }

    public final void showPortrait(String s)
    {
        // The portrait is loaded once and reused until clearPortrait clears it, so a different
        // file name is ignored while one is held.
        if (this.立绘 == null)
        {
            try
            {
                this.立绘 = Image.createImage(new StringBuffer().append("/img/").append(s).toString());
            }
            catch (Exception exception)
            {
                exception.printStackTrace();
                this.立绘 = Image.createImage(C.w, C.h);
            }
        }

        this.drawPortrait(Screen.screenGraphics);
    }

    public final void drawPortrait(Graphics graphics)
    {
        if (this.立绘 != null)
        {
            graphics.drawImage(this.立绘, C.立X, C.倍, 3);
        }
    }

    final void clearPortrait()
    {
        this.立绘 = null;
        this.畜.resetStep();
    }

    public final void startPage()
    {
        // Number of lines still unread on the current page.
        this.pageLineCount = this.pageEnds[this.pageID] - this.详细ID;
        this.tmpposY = 0;
        this.冲量 = 0;
    }

    public final void drawPage(Graphics graphics)
    {
        this.drawScrollingPage(graphics, this.pageLineCount, this.详细ID, this.行);
    }

    public final void drawPageAlt(Graphics graphics)
    {
        this.drawLoopingPage(graphics, this.pageLineCount, this.详细ID, this.行);
    }

    /**
     * Three phases driven by 冲量: 0 to 5 open the band by one row height each frame, 6 scrolls the
     * text up two pixels per frame until it has passed or skip is pressed, 7 waits one frame, and
     * at 8 the phase resets and tmpposY becomes -100, which isScrollFinished reports.
     */
    private void drawScrollingPage(Graphics graphics, int lineCount, int first, String[] lines)
    {
        try
        {
            int scrollHeight = 80;

            if (this.冲量 < 6)
            {
                graphics.setFont(C.贵);
                graphics.setClip(0, C.倍 - this.冲量 * C.行高, C.w, (this.冲量 << 1) * C.行高);
                fillBackground(graphics, (int)-1090519040L, 0, 半, C.w, 全);
                graphics.setClip(0, 0, C.w, C.h);
                ++this.冲量;
            }
            else if (this.冲量 == 6)
            {
                graphics.setClip(0, 半, C.w, 全);
                fillBackground(graphics, (int)-1090519040L, 0, 半, C.w, 全);
                graphics.setClip(0, 0, C.w, C.h);
                graphics.setClip(0, kTopY, C.w, k半);
                graphics.setColor(255, 239, 223);

                int row;

                for (row = 0; row < lineCount; ++row)
                {
                    graphics.drawString(lines[first++], C.立X, 文起 + row * C.行高 - (this.tmpposY << 1), 17);
                }

                graphics.setClip(0, 0, C.w, C.h);
                ++this.tmpposY;
                // Text has left the box once scrollHeight plus the height of all rows but one is
                // used up, e.g. 3 rows at a row height of 20 last (80 + 40) / 2 = 60 frames.
                row = scrollHeight + (lineCount - 1) * C.行高 - (this.tmpposY << 1);

                if (row < 0 || Screen.isCancelPressed())
                {
                    ++this.冲量;
                }
            }
            else if (++this.冲量 == 8)
            {
                this.冲量 = 0;
                this.tmpposY = -100;
            }
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
            // After an exception or an out-of-memory error the frame is redrawn with first already
            // advanced past the rows drawn so far.
            this.drawScrollingPage(graphics, lineCount, first, lines);
        }
        catch (OutOfMemoryError outofmemoryerror)
        {
            outofmemoryerror.printStackTrace();
            this.drawScrollingPage(graphics, lineCount, first, lines);
        }

        this.跳句();
    }

    /**
     * Scrolls 2.5 pixels per frame (tmpposY * 2 + tmpposY / 2) while 冲量 is at most 6; after two
     * waiting frames it returns to phase 6 with tmpposY 0, so the page loops rather than
     * finishing.
     */
    private void drawLoopingPage(Graphics graphics, int lineCount, int first, String[] lines)
    {
        int scrollHeight = 120;

        while (true)
        {
            try
            {
                fillBackground(graphics, (int)-1090519040L, 0, 半, C.w, 全);

                if (this.冲量 <= 6)
                {
                    graphics.setClip(0, kTopY, C.w, k半);
                    graphics.setColor(255, 239, 223);
                    graphics.setFont(C.贵);

                    int row = 0;

                    while (row < lineCount)
                    {
                        graphics.drawString(lines[first++], C.立X, 文起 + row * C.行高 - (this.tmpposY << 1) - (this.tmpposY >> 1), 17);
                        ++row;
                    }

                    graphics.setClip(0, 0, C.w, C.h);
                    ++this.tmpposY;
                    // Uses a fixed 17-pixel row height instead of C.行高.
                    int remaining = scrollHeight + (lineCount - 1) * 17 - (this.tmpposY << 1);

                    if (remaining >= 0 && Screen.isCancelPressed() == false)
                    {
                        return;
                    }

                    ++this.冲量;
                    return;
                }

                if (++this.冲量 == 8)
                {
                    this.冲量 = 6;
                    this.tmpposY = 0;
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
        // 9 lies beyond every phase both scroll methods handle, so it freezes the sequence.
        this.冲量 = 9;
    }

    // fills a translucent black band; the colour and x arguments are not used
    private static void fillBackground(Graphics graphics, int color, int x, int y, int width, int height)
    {
        // Allocates width * height ints on every call.
        int[] pixels = new int[width * height];

        for (int k = 0; k < pixels.length; ++k)
        {
            // 0xBF000000 is black with alpha 0xBF, roughly 75% opaque; the final true makes
            // drawRGB blend it.
            pixels[k] = -1090519040;
        }

        graphics.drawRGB(pixels, 0, width, 0, y, width, height, true);
    }

    public final boolean isScrollFinished()
    {
        if (this.tmpposY == -100)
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
        this.详细ID = this.pageEnds[this.pageID];
        ++this.pageID;
        this.下了页 = false;
        this.下一页 = false;
    }

    public final void previousPage()
    {
        // Needs pageID of at least 2 afterwards, because the line index is read from the page
        // before.
        --this.pageID;
        this.详细ID = this.pageEnds[this.pageID - 1];
        this.下了页 = false;
        this.下一页 = false;
    }

    private boolean hasLineOnPage()
    {
        return this.详细ID < this.pageEnds[this.pageID];
    }

    /**
     * Returns true once the page has run out of lines, either on the press that finishes the last
     * line or on a later press if 下一页 is still false; a press that shows the second half of a long
     * line only replaces the stored line with its remaining text.
     */
    public final boolean advance()
    {
        if (Screen.isConfirmPressed())
        {
            if (!this.hasLineOnPage() && !this.下一页)
            {
                this.下一页 = true;
                return true;
            }

            if (this.hasLineOnPage())
            {
                if (this.lineContinues && this.shownEnd != this.lineLength)
                {
                    this.lineContinues = false;
                    this.行[this.详细ID] = this.行[this.详细ID].substring(this.shownEnd, this.lineLength);
                }
                else if (this.详细ID < this.pageEnds[this.pageID])
                {
                    ++this.详细ID;
                    this.文2 = true;
                }

                if (!this.hasLineOnPage())
                {
                    this.下一页 = true;
                    return true;
                }
            }
        }

        return false;
    }

    public final boolean skipToPageEnd()
    {
        // 下了页 lets skip act once per page until clearPressed or a page change resets it.
        if (Screen.isCancelPressed() && this.下了页 == false)
        {
            this.下了页 = true;
            this.文2 = true;
            this.详细ID = this.pageEnds[this.pageID];
            this.lineContinues = false;
            return true;
        }

        return false;
    }

    public final void clearPressed()
    {
        this.下了页 = false;
    }

    public final void setFinished()
    {
        this.清屏了 = true;
    }

    public final void resetDialogue(int key)
    {
        FarmGame.getInstance();
        FarmGame.showPanel();
        FarmGame.getInstance();
        FarmGame.reset();
        FarmGame.getInstance().spawnRandom(key);
    }

    public static void clearState()
    {
        FarmGame.getInstance();
        FarmGame.paintAll();
    }

    public static void resetState()
    {
        FarmGame.getInstance().update();
        FarmGame.getInstance().paintInfo();
    }

    public static boolean isFlagSet()
    {
        FarmGame.getInstance();
        return FarmGame.isEmpty();
    }

    public static boolean isReady()
    {
        FarmGame.getInstance();
        return FarmGame.isPanelActive();
    }

    public static boolean isDone()
    {
        FarmGame.getInstance();
        return FarmGame.isPanelOpen();
    }

    public static void stopAll()
    {
        FarmGame.getInstance();
        FarmGame.showPanel();
    }

    public static void pauseAll()
    {
        FarmGame.getInstance();
        FarmGame.hidePanel();
    }

    public final void refreshMenu()
    {
        this.菜.update();
    }

    public final void releaseAll()
    {
        FarmScreen.reset();
        FarmScreen.clearHarvests();
        this.畜.clear();
        AnimalPen.resetCounts();
    }

    public final void updateAll()
    {
        this.菜.advanceGrowth();
        this.菜.handleInput();
        this.畜.tick();
    }

    public final void applyCode(short code)
    {
        this.菜.setTickLimit(code);
        this.畜.setInterval(code);
    }

    public final void updateMenu()
    {
        this.菜.advanceGrowth();
        this.畜.tick();
    }

    public final void reloadAll()
    {
        FarmScreen.drawPlots();
        this.菜.draw();
        FarmScreen.flushScreen();
    }

    public final boolean isMenuActive()
    {
        return this.菜.isPlanted();
    }

    public final void setMenuVisible(boolean visible)
    {
        this.菜.setHarvestEnabled(true);
    }

    public final void resetMenu()
    {
        FarmScreen.harvestPlot();
    }

    public final boolean checkMenuItem(int first, int second)
    {
        return this.菜.setRequiredCount(first, second);
    }

    public final boolean hasSelection()
    {
        return FarmScreen.isSelecting();
    }

    public final void clearScene()
    {
        this.畜.update();
    }

    public final void finishScene()
    {
        this.畜.paintMarkers();
        this.畜.paintAnimals();
        this.畜.redrawMenu();
        AnimalPen.drawCursor();
    }

    public final void setSceneVisible(boolean visible)
    {
        this.畜.setDirty(true);
    }

    public final void advanceScene()
    {
        this.畜.harvestCurrent();
    }

    public final boolean isSceneHit(int first, int second)
    {
        return this.畜.meetsGoal(first, second);
    }

    public final boolean isPanelDone()
    {
        return AnimalPen.verifyActivation();
    }

    public final boolean sceneNotFinished()
    {
        if (!this.畜.isEmpty())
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
        this.畜.resetStep();
    }

    public final void drawNamesLeft(short[] ids)
    {
        MessageScreen.drawHelpPanel();
        Screen.screenGraphics.setFont(C.贵);

        for (int k = 0; k < ids.length; ++k)
        {
            Screen.screenGraphics.drawString(this.菜.getCropLabel((int)ids[k]), 名X[k], NameY[k], 20);
        }
    }

    public final void drawNamesRight(short[] ids)
    {
        MessageScreen.drawHelpPanel();
        Screen.screenGraphics.setFont(C.贵);

        for (int k = 0; k < ids.length; ++k)
        {
            Screen.screenGraphics.drawString(this.畜.getStatusText((int)ids[k]), 名X[k], NameY[k], 20);
        }
    }

    /**
     * The write order must match load exactly; the shared sprite slots are stored as a presence
     * flag, then their index and data.
     */
    public final void save(DataOutputStream dataoutputstream)
    throws IOException
    {
        dataoutputstream.writeInt(this.详细ID);
        dataoutputstream.writeInt(this.pageID);
        dataoutputstream.writeInt(this.冲量);
        dataoutputstream.writeInt(this.tmpposY);
        dataoutputstream.writeInt(this.pageLineCount);
        dataoutputstream.writeBoolean(this.lineContinues);
        dataoutputstream.writeBoolean(this.清屏了);
        dataoutputstream.writeBoolean(this.下一页);
        dataoutputstream.writeBoolean(this.下了页);
        dataoutputstream.writeInt(this.shownEnd);
        dataoutputstream.writeInt(this.lineLength);
        Board.getInstance().save(dataoutputstream);

        for (int k = 0; k < 24; ++k)
        {
            if (古[k] != null)
            {
                dataoutputstream.writeBoolean(true);
                dataoutputstream.writeInt(k);
                古[k].save(dataoutputstream);
            }
            else
            {
                dataoutputstream.writeBoolean(false);
            }
        }

        FarmGame.instance.save(dataoutputstream);
        this.菜.save(dataoutputstream);
        this.畜.save(dataoutputstream);
    }

    public final void load(DataInputStream datainputstream)
    throws IOException
    {
        this.详细ID = datainputstream.readInt();
        this.pageID = datainputstream.readInt();
        this.冲量 = datainputstream.readInt();
        this.tmpposY = datainputstream.readInt();
        this.pageLineCount = datainputstream.readInt();
        this.lineContinues = datainputstream.readBoolean();
        this.清屏了 = datainputstream.readBoolean();
        this.下一页 = datainputstream.readBoolean();
        this.下了页 = datainputstream.readBoolean();
        this.shownEnd = datainputstream.readInt();
        this.lineLength = datainputstream.readInt();
        Board.getInstance().load(datainputstream);

        for (int k = 0; k < 24; ++k)
        {
            if (datainputstream.readBoolean())
            {
                int id = datainputstream.readInt();

                // Slots absent in the save are left as they are, so call clearSprites before
                // loading if they must be empty.
                古[id] = new Crop(id, 0, 0, 0);
                古[id].load(datainputstream);
            }
        }

        FarmGame.instance.load(datainputstream);
        this.菜.load(datainputstream);
        this.畜.load(datainputstream);
    }
}
