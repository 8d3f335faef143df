/*
 * Lays out a string into wrapped lines and draws them. setText stores the text, the wrap width and
 * the start index, then runs wrapText. wrapText splits the text into segments of {start index,
 * length, x offset in pixels, line} kept in two lists: segments, drawn in activeColor or
 * inactiveColor depending on where their line falls in the clip window, and extraSegments, the
 * '#'-marked parts drawn in defaultColor. drawLines reads those lists and lineWidths, so setText
 * must run before it. bounds records each line's first character index and character span.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextLayout {

    /**
     * These colours apply only to segments; extraSegments always use defaultColor.
     */
    public final void setColors(int inactiveColor, int activeColor) {
        this.inactiveColor = inactiveColor;
        this.activeColor = activeColor;
    }
	public int inactiveColor = 0x000000;
	public int activeColor = 0x000000;
	/**
	 * This is the colour of extraSegments, and it stays set on the Graphics after drawLines
	 * returns.
	 */
	public int defaultColor = 0xff0000;
    public Font font;
    public String text;
    public int wrapWidth;
    public int startIndex;
    /**
     * Each element is an int[4] of {start index, length, x offset in pixels, line index}.
     */
    public Vector segments = new Vector();
    public Vector extraSegments = new Vector();
    /**
     * These counts match the sizes of the two lists, and wrapText updates them in step with each
     * addElement.
     */
    public int segmentCount = 0;
    public int extraCount = 0;
    public int[][] bounds;
    public int lineCount;
    /**
     * This is the pixel width of each line, summed over its segments from both lists; drawLines
     * centres lines by it.
     */
    public int[] lineWidths;
    public int[] currentSegment;
    public int offsetX;

    public TextLayout(Font f) {
        this.font = f;
        this.font.stringWidth("啊");
        this.font.getHeight();
    }

    /**
     * Replaces the whole layout; characters before startIndex are never laid out.
     */
    public final void setText(String text,int width,int startIndex) {
        this.text = text;
        this.wrapWidth = width;
        this.startIndex = startIndex;
        this.wrapText();
    }

    public final boolean drawLines(Graphics g, int x, int y, int lineHeight,  int clipTop,  int clipHeight, int type) {
        // GameCanvas.offsetX shifts all text horizontally.
        int adjustedX = x + GameCanvas.offsetX;
        boolean drawn = false;
        int i = 0;
        while (i < this.segmentCount) {
            this.currentSegment = (int[]) this.segments.elementAt(i);
            if (y + this.currentSegment[3] * lineHeight > clipTop - (lineHeight)
                    && y + this.currentSegment[3] * lineHeight < clipTop + clipHeight) {
                if (y + this.currentSegment[3] * lineHeight + 10 >= clipTop && y + this.currentSegment[3] * lineHeight + 7 <= clipTop + clipHeight) {
                    g.setColor(activeColor);
                } else {
                    g.setColor(inactiveColor);
                }
                this.offsetX = 0;
                // Type 1 centres each line on x by moving it left by half its pixel width; e.g. a
                // 100 px line starts at x - 50.
                if (type == 1) {
                    this.offsetX = -this.lineWidths[this.currentSegment[3]] / 2;
                }
                // In MIDP an anchor of 0 means TOP|LEFT, so the point given is the segment's
                // top-left corner.
                g.drawSubstring(
                   this.text,
                   this.currentSegment[0],
                   this.currentSegment[1],
                   this.offsetX + adjustedX + this.currentSegment[2],
                   y + this.currentSegment[3] * lineHeight,
                   0
                );
                if (!drawn) {
                    drawn = true;
                }
            }
            ++i;
        }
        // Segments from extraSegments skip the active/inactive test and always take defaultColor.
        g.setColor(defaultColor);
        int k = 0;
        while (k < this.extraCount) {
            this.currentSegment = (int[]) this.extraSegments.elementAt(k);
            if (y + this.currentSegment[3] * lineHeight > clipTop - (lineHeight)
                    && y + this.currentSegment[3] * lineHeight < clipTop + clipHeight) {
                this.offsetX = 0;
                if (type == 1) {
                    this.offsetX = -this.lineWidths[this.currentSegment[3]] / 2;
                }
                g.drawSubstring (
                   this.text,
                   this.currentSegment[0],
                   this.currentSegment[1],
                   this.offsetX + adjustedX + this.currentSegment[2],
                   y + this.currentSegment[3] * lineHeight,
                   0
                );
                if (!drawn) {
                    drawn = true;
                }
            }
            ++k;
        }
        // The clip is reset to the full 240x320 area, whatever clip the caller had set.
        g.setClip(0, 0, 240, 320);
        return drawn;
    }

    // '/' breaks the line, '#' toggles between the normal and the highlighted segment list
    private void wrapText() {
        int length;
        int startPos;
        int currentPos;
        int segmentStart = 0;
        int lineWidth = 0;
        this.segments.removeAllElements();
        this.extraSegments.removeAllElements();
        length = this.text.length();
        startPos = this.startIndex;
        currentPos = this.startIndex;
        this.lineCount = 0;
        this.segmentCount = 0;
        boolean isSecondLayer = false;
        this.extraCount = 0;
        
        for (;;) {
        	int[] newSegment;
            // Both branches are the same scanner; they differ only in which list receives segments
            // and in the direction in which '#' switches.
            if (isSecondLayer) {
                if (currentPos < length) {
                    if (this.text.charAt(currentPos) == '/') {
                        newSegment = new int[4];
                        newSegment[0] = startPos;
                        newSegment[1] = currentPos - startPos;
                        newSegment[2] = segmentStart;
                        newSegment[3] = this.lineCount;
                        this.extraSegments.addElement(newSegment);
                        ++this.extraCount;
                        ++this.lineCount;
                        lineWidth = 0;
                        segmentStart = 0;
                        currentPos = startPos = currentPos + 1;
                        // startPos skips the marker, and this decrement cancels the ++ below, so
                        // scanning resumes right after the marker.
                        --currentPos;
                    } else if (this.text.charAt(currentPos) == '#') {
                        newSegment = new int[4];
                        newSegment[0] = startPos;
                        newSegment[1] = currentPos - startPos;
                        newSegment[2] = segmentStart;
                        newSegment[3] = this.lineCount;
                        this.extraSegments.addElement(newSegment);
                        ++this.extraCount;
                        // After '#' the line goes on: the next segment starts at the pixel offset
                        // already reached, so the two colours sit side by side.
                        segmentStart = lineWidth;
                        currentPos = startPos = currentPos + 1;
                        --currentPos;
                        isSecondLayer = false;
                    } else {
                        int charWidth = font.charWidth(this.text.charAt(currentPos));
                        // The segment ends before this character and a new line starts; the
                        // decrement makes the loop measure the same character again at line width
                        // 0.
                        if (lineWidth + charWidth > this.wrapWidth) {
                            newSegment = new int[4];
                            newSegment[0] = startPos;
                            newSegment[1] = currentPos - startPos;
                            newSegment[2] = segmentStart;
                            newSegment[3] = this.lineCount;
                            this.extraSegments.addElement(newSegment);
                            ++this.lineCount;
                            ++this.extraCount;
                            segmentStart = lineWidth = 0;
                            startPos = currentPos;
                            --currentPos;
                        } else {
                            lineWidth += charWidth;
                        }
                    }
                    ++currentPos;
                    continue;
                }
                // At the end of the text, whatever remains goes to the current layer's list, even
                // when it is empty, as after a trailing '/'.
                newSegment = new int[4];
                newSegment[0] = startPos;
                newSegment[1] = length - startPos;
                newSegment[2] = segmentStart;
                newSegment[3] = this.lineCount;
                this.extraSegments.addElement(newSegment);
                ++this.lineCount;
                ++this.extraCount;
            } else {
                if (currentPos < length) {
                    if (this.text.charAt(currentPos) == '/') {
                        newSegment = new int[4];
                        newSegment[0] = startPos;
                        newSegment[1] = currentPos - startPos;
                        newSegment[2] = segmentStart;
                        newSegment[3] = this.lineCount;
                        this.segments.addElement(newSegment);
                        ++this.lineCount;
                        ++this.segmentCount;
                        segmentStart = lineWidth = 0;
                        currentPos = startPos = currentPos + 1;
                        --currentPos;
                    } else if (this.text.charAt(currentPos) == '#') {
                        newSegment = new int[4];
                        newSegment[0] = startPos;
                        newSegment[1] = currentPos - startPos;
                        newSegment[2] = segmentStart;
                        newSegment[3] = this.lineCount;
                        this.segments.addElement(newSegment);
                        ++this.segmentCount;
                        segmentStart = lineWidth;
                        currentPos = startPos = currentPos + 1;
                        --currentPos;
                        isSecondLayer = true;
                    } else {
                        int charWidth = font.charWidth(this.text.charAt(currentPos));
                        if (lineWidth + charWidth > this.wrapWidth) {
                            newSegment = new int[4];
                            newSegment[0] = startPos;
                            newSegment[1] = currentPos - startPos;
                            newSegment[2] = segmentStart;
                            newSegment[3] = this.lineCount;
                            this.segments.addElement(newSegment);
                            ++this.lineCount;
                            ++this.segmentCount;
                            segmentStart = lineWidth = 0;
                            startPos = currentPos;
                            --currentPos;
                        } else {
                            lineWidth += charWidth;
                        }
                    }
                    ++currentPos;
                    continue;
                }
                newSegment = new int[4];
                newSegment[0] = startPos;
                newSegment[1] = length - startPos;
                newSegment[2] = segmentStart;
                newSegment[3] = this.lineCount;
                this.segments.addElement(newSegment);
                ++this.lineCount;
                ++this.segmentCount;
            }
            break;
        }
        this.bounds = new int[2][this.lineCount];
        int k = 1;
        while (k < this.segmentCount) {
            if (this.bounds[0][((int[]) this.segments.elementAt(k))[3]] > ((int[]) this.segments.elementAt(k))[0] || this.bounds[0][((int[]) this.segments.elementAt(k))[3]] == 0) {
                this.bounds[0][((int[]) this.segments.elementAt(k))[3]] = ((int[]) this.segments.elementAt(k))[0];
            }
            ++k;
        }
        int l = 1;
        while (l < this.extraCount) {
            if (this.bounds[0][((int[]) this.extraSegments.elementAt(l))[3]] > ((int[]) this.extraSegments.elementAt(l))[0] || this.bounds[0][((int[]) this.extraSegments.elementAt(l))[3]] == 0) {
                this.bounds[0][((int[]) this.extraSegments.elementAt(l))[3]] = ((int[]) this.extraSegments.elementAt(l))[0];
            }
            ++l;
        }
        this.bounds[0][0] = this.startIndex;
        this.lineWidths = new int[this.lineCount];
        // A line's span is its furthest segment end minus its first index; e.g. segments {8,1} and
        // {10,3} on a line starting at 8 give span 5. The pixel widths of all segments on the line
        // are added into lineWidths.
        for (int m = 0; m < this.segmentCount; ++m) {
            if (this.bounds[1][((int[]) this.segments.elementAt(m))[3]] < ((int[]) this.segments.elementAt(m))[0] + ((int[]) this.segments.elementAt(m))[1] - this.bounds[0][((int[]) this.segments.elementAt(m))[3]]) {
                this.bounds[1][((int[]) this.segments.elementAt(m))[3]] = ((int[]) this.segments.elementAt(m))[0] + ((int[]) this.segments.elementAt(m))[1] - this.bounds[0][((int[]) this.segments.elementAt(m))[3]];
            }
            this.lineWidths[((int[]) this.segments.elementAt(m))[3]] += this.font.substringWidth(this.text, ((int[]) this.segments.elementAt(m))[0], ((int[]) this.segments.elementAt(m))[1]);
        }
        for (int n = 0; n < this.extraCount; ++n) {
            if (this.bounds[1][((int[]) this.extraSegments.elementAt(n))[3]] < ((int[]) this.extraSegments.elementAt(n))[0] + ((int[]) this.extraSegments.elementAt(n))[1] - this.bounds[0][((int[]) this.extraSegments.elementAt(n))[3]]) {
                this.bounds[1][((int[]) this.extraSegments.elementAt(n))[3]] = ((int[]) this.extraSegments.elementAt(n))[0] + ((int[]) this.extraSegments.elementAt(n))[1] - this.bounds[0][((int[]) this.extraSegments.elementAt(n))[3]];
            }
            this.lineWidths[((int[]) this.extraSegments.elementAt(n))[3]] += this.font.substringWidth(this.text, ((int[]) this.extraSegments.elementAt(n))[0], ((int[]) this.extraSegments.elementAt(n))[1]);
        }
    }
}
