/**
 * Shows lines from GameCore.script, or from GameCore.getString when the literal flag is set. Given
 * a MapUnit, it draws them as a speech bubble above it; given none, as a full-width panel with
 * portrait, speaker name and arrow. show sets a box up, update runs once per tick to scroll text
 * and advance lines, and draw paints each frame; both handle the optional second panel before this
 * box. The main panel box, held in GameCore.dialogBox, opens a second panel for "#" lines whose
 * position digit is not 0, and the two pass the interactive flag back and forth over one shared
 * line range. reset clears ready, so draw and update do nothing until show runs again.
 */
final class DialogBox
{    
    private MapUnit target = null;
    private TextMetrics font = null;
    /**
     * Second panel, created only by the main box; update and draw handle it before this box.
     */
    private DialogBox nextBox = null;
    /**
     * Ticks between automatic steps. 0 means panel steps wait for a key press; show turns a
     * bubble's 0 into 30, so bubbles always advance on their own.
     */
    private int delay = 0;
    private int delayTick = 0;
    /**
     * Scroll position in the current line; once the next step would reach lineWidths[0], the box
     * moves to the next line instead.
     */
    private int scrollX = 0;
    private boolean showing = false;
    /**
     * For panels, runs from -74 (hidden) up to 2 (fully in); for bubbles, it is the current width,
     * from 0 up to boxWidth.
     */
    private int slideY = 0;
    private int endIndex;
    /**
     * Last script line handed out across both chained panels, while index is only the line this
     * box shows.
     */
    private int scanIndex;
    private int index;
    private boolean literalText = false;
    private short[] lineWidths = null;
    boolean ready = false;
    /**
     * 0 places the panel at the top, following screenOffset; 220 places it at the bottom.
     * currentText sets it from the "#" position digit.
     */
    private int yOffset;
    /**
     * False while the other chained panel has control: this box does not advance, hides its
     * portrait and is dimmed.
     */
    private boolean interactive = true;
    /**
     * With jumpTarget, makes the slide-out in update reopen the panel at that line instead of
     * closing it.
     */
    private boolean hasPendingJump = false;
    private int jumpTarget;
    /**
     * Static and shared by every box; each panel show assigns new sprites here for all boxes.
     */
    static Sprite panelSprite = null;
    static Sprite arrowSprite = null;
    static Sprite portraitSprite = null;
    /**
     * Static, so every bubble uses the width computed by the most recent show.
     */
    static int boxWidth = 220;
    static int screenOffset = 37;

    /**
     * Call before update and draw; the box stays inert until ready is set at the end.
     */
    final void show(MapUnit unit, TextMetrics metrics, boolean literal, int first, int last, int ticks)
    {
        reset();
        nextBox = null;
        target = unit;
        font = metrics;
        literalText = literal;
        index = first;
        scanIndex = first;
        endIndex = last;
        // Negative tick counts act like 0.
        if(ticks <= 0)
        {
            delay = 0;
        } else
        {
            delay = ticks;
        }
        delayTick = 0;
        scrollX = 0;
        showing = true;
        // Panels start hidden above their resting place; the bubble branch below sets it to 0
        // instead.
        slideY = -74;
        interactive = true;
        if(target != null)
        {
        	String text = currentText();
            font.setText(text);
            // Measured after setText: text width plus 12 of padding, capped at 220. For example, a
            // width of 100 gives a box of 112 and a wrap width of 100.
            boxWidth = TextMetrics.getWidth() + 12;
            if(boxWidth > 220) {
                boxWidth = 220;
            }
            lineWidths = font.wrap(text, boxWidth - 6 - 6, 0);
            if(delay == 0) {
                delay = 30;
            }
            slideY = 0;
        } else
        {
            yOffset = 0;
            hasPendingJump = false;
            panelSprite = new Sprite(GameCore.images[10], 0, 0);
            panelSprite.setSequence(18, -1);
            arrowSprite = new Sprite(GameCore.images[8], 0, 0);
            arrowSprite.setSequence(5, -1);
            portraitSprite = new Sprite(GameCore.images[8], 0, 0);
            portraitSprite.setSequence(0, -1);
            lineWidths = font.wrap(currentText(), 148, 0);
            interactive = true;
            // Sound starts only for key-driven boxes; update stops it under the same condition
            // when the box closes.
            if(delay == 0 && GameCore.sound != null) {
                GameCore.sound.start();
            }
            GameCore.playSfx(41);
        }
        ready = true;
    }

    /**
     * Leaves nextBox and the static sprites untouched.
     */
    final void reset()
    {
        target = null;
        font = null;
        lineWidths = null;
        ready = false;
    }

    static void releaseSprites()
    {
        panelSprite = null;
        arrowSprite = null;
        portraitSprite = null;
    }

    /**
     * Besides returning the text, this updates yOffset and the portrait sequence, so calling it
     * each frame keeps both in step with index.
     */
    private String currentText()
    {
        if(literalText)
        {
            return GameCore.getString(index);
        }
        // "#" lines carry a position digit and a speaker digit before the text
        if(GameCore.script[index].startsWith("#"))
        {
        	// For example, "#12Hello" gives position 1, so yOffset is 220, speaker '2' (sequence
        	// 6) and the text "Hello".
        	int position = GameCore.script[index].charAt(1) - '0';
            if(position == 0) {
                yOffset = 0;
            } else {
                yOffset = 220;
            }
            if(portraitSprite != null) {
                switch(GameCore.script[index].charAt(2)) {   	
                default: 
                    portraitSprite.setSequence(4, -1);
                    break;

                case '0':
                    // Speaker '0' switches to sequence 10 when progress flag 16 equals 2.
                    if(GameCore.progress.flags[16] == 2) {
                        portraitSprite.setSequence(10, -1);
                    } else {
                        portraitSprite.setSequence(0, -1);
                    }
                    break;

                case '1':
                    portraitSprite.setSequence(1, -1);
                    break;

                case '3':
                case '8':
                    portraitSprite.setSequence(2, -1);
                    break;

                case '5':
                    portraitSprite.setSequence(3, -1);
                    break;

                case '4':
                    portraitSprite.setSequence(7, -1);
                    break;

                case '2':
                    portraitSprite.setSequence(6, -1);
                    break;

                case '7':
                    portraitSprite.setSequence(6, -1);
                    break;

                case '6':
                    portraitSprite.setSequence(8, -1);
                    break;       	
                }
            }
            return GameCore.script[index].substring(3);
        } else
        {
            return GameCore.script[index];
        }
    }

    /**
     * True when the box waits for key presses rather than a tick count.
     */
    final boolean hasNoDelay()
    {
        if(delay > 0) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * True only for the second panel of the box held in GameCore.dialogBox.
     */
    private boolean isChained()
    {
        if(this == GameCore.dialogBox.nextBox) {
            return true;
        }
        return false;
    }

    private void jumpTo(int i)
    {
        showing = false;
        hasPendingJump = true;
        jumpTarget = i;
    }

    private void hide()
    {
        showing = false;
        hasPendingJump = false;
    }

    final void draw()
    {
        // Copied before the ready check, so it follows the camera even while the box is inactive.
        screenOffset = GameCore.cameraY;
        if(!ready) {
            return;
        }
        // The second panel is painted first, so this box draws over it.
        if(nextBox != null) {
            nextBox.draw();
        }
        int i;
        int j;
        if(target != null)
        {
            // Centres the bubble on the unit and keeps it within 240. With boxWidth 220, screenX
            // 50 gives -60, clamped to 0; screenX 200 gives 90, pulled back to 20.
            i = -boxWidth / 2 + target.screenX;
            if(i < 0) {
                i = 0;
            } else if(i + boxWidth > 240) {
                i = 240 - boxWidth;
            }
            j = Gfx.screenY(target.screenY - 95, (target.bounds[1] - target.bounds[3] >> 8) + target.screenY - 35);
            int k;
            // Opening grows the width by 20 per frame, centred, with the height scaled to 35. For
            // example, boxWidth 220 and slideY 110 give height 17 at x offset 55. Text waits until
            // the box is full size.
            if(showing && slideY < boxWidth)
            {
                slideY += 20;
                if(slideY >= boxWidth) {
                    slideY = boxWidth;
                }
                Gfx.setMode(-1);
                k = slideY * 35 / boxWidth;
                Gfx.fill(i + ((boxWidth - slideY) >> 1), (j + 35) - k, slideY, k, 20, 15);
                Gfx.setMode(0);
                Gfx.drawFrame(i + ((boxWidth - slideY) >> 1), (j + 35) - k, slideY, k, 20, 15);
                return;
            }
            if(!showing)
            {
                // Closing shrinks by 20 per frame; once the width would drop below 0, or is
                // already 0, the box resets itself.
                if(slideY > 0)
                {
                    slideY -= 20;
                    if(slideY < 0)
                    {
                        slideY = 0;
                        reset();
                        return;
                    }
                    Gfx.setMode(-1);
                    k = slideY * 35 / boxWidth;
                    Gfx.fill(i + ((boxWidth - slideY) >> 1), (j + 35) - k, slideY, k, 20, 15);
                    Gfx.setMode(0);
                    Gfx.drawFrame(i + ((boxWidth - slideY) >> 1), (j + 35) - k, slideY, k, 20, 15);
                    return;
                }
                reset();
                return;
            }
            Gfx.setMode(-1);
            Gfx.fill(i, j, boxWidth, 35, 20, 15);
            Gfx.setMode(0);
            Gfx.drawFrame(i, j, boxWidth, 35, 20, 15);
            // speech-bubble tail pointing toward the speaker
            k = i + (boxWidth >> 1);
            // When the speaker faces direction 0 (left), the tail base shifts 12 pixels left;
            // otherwise it shifts 5 right.
            boolean facesLeft = MapUnit.directionOf(target.facingCode) == 0;
            if(facesLeft) {
                k -= 12;
            } else {
                k += 5;
            }
            int i1 = j + 35;
            int anchorX = GameCore.clampX(target.bounds[0] + ((target.bounds[2] - target.bounds[0]) / 2));
            // The tail tip is the unit's screenX unless that lies past the clamped bounds midpoint
            // in the facing direction; then the midpoint is used.
            int j1 = facesLeft && target.screenX > anchorX || !facesLeft && target.screenX < anchorX ? anchorX : target.screenX;
            Gfx.setMode(-1);
            Gfx.fillTriangle(k, i1, k + 7, i1, j1, i1 + 7);
            Gfx.setMode(0);
            Gfx.drawLine(k, i1, j1, i1 + 7);
            Gfx.drawLine(k + 7, i1, j1, i1 + 7);
            // The same prefixed string goes to wrap and drawText, so the widths match what is
            // drawn.
            String text = "\\1" + currentText();
            lineWidths = font.wrap(text, boxWidth - 6 - 6, 0);
            font.setStyle(1);
            font.drawText(Gfx.graphics, text, lineWidths, i + boxWidth / 2, j + 17, scrollX, 2, 3);
            return;
        }
        String text;
        // Panel text wraps to 148; currentText also refreshes yOffset and the portrait here.
        lineWidths = font.wrap("\\0" + currentText(), 148, 0);
        if(yOffset == 0) {
            panelSprite.setPosition(120, slideY + 36 + screenOffset);
            portraitSprite.setPosition(11, slideY + 4 + screenOffset);
        } else {
            // The bottom panel uses 2 - slideY, so it rises into place as slideY grows; at slideY
            // 2 the panel sits at 256 and the portrait at 224.
            panelSprite.setPosition(120, 2 - slideY + 36 + yOffset);
            portraitSprite.setPosition(11, 2 - slideY + 4 + yOffset);
        }
        panelSprite.paint();
        if(!interactive) {
            portraitSprite.setAlpha(0);
        }
        portraitSprite.paint();
        Gfx.setColorArgb(0x80ffffff);
        font.setStyle(0);
        Gfx.graphics.setColor(0xffffff);
        // Speaker name is string 291 plus the speaker digit; for example, '2' gives string 293.
        int speaker = GameCore.script[index].charAt(2) - '0';
        text = GameCore.getString(291 + speaker);
        font.setText(text);
        font.setStyle(1);
        if(yOffset == 0) {
            // The name background is sized by TextMetrics after setText on the name.
            Gfx.graphics.fillRect(74, slideY + screenOffset + 22 - TextMetrics.getHeight(), TextMetrics.getWidth(), TextMetrics.getHeight());
            font.drawString(Gfx.graphics, text, 74, slideY + 22 + screenOffset, 36);
            Gfx.fillBar(Gfx.graphics, 74, slideY + 22 + screenOffset, 150, 1);
        } else {
            Gfx.graphics.fillRect(74, 2 - slideY + 22 + yOffset - TextMetrics.getHeight(), TextMetrics.getWidth(), TextMetrics.getHeight());
            font.drawString(Gfx.graphics, text, 74, 2 - slideY + 22 + yOffset, 36);
            Gfx.fillBar(Gfx.graphics, 74, 2 - slideY + 22 + yOffset, 150, 1);
        }
        // Text, arrow and dimming appear only once the panel is fully in.
        if(slideY < 2) {
            return;
        }
        font.setStyle(0);
        if(yOffset == 0) {
            font.drawText(Gfx.graphics, "\\0" + currentText(), lineWidths, 82, 48 + screenOffset, scrollX, 3, 6);
        } else {
            font.drawText(Gfx.graphics, "\\0" + currentText(), lineWidths, 82, 48 + yOffset, scrollX, 3, 6);
        }
        // The arrow shows only while the box waits for a key and has control.
        if(delay <= 0 && interactive)
        {
            if(yOffset == 0) {
                arrowSprite.setPosition(220, 16 + screenOffset);
            } else {
                arrowSprite.setPosition(220, 16 + yOffset - slideY);
            }
            arrowSprite.paint();
        }
        if(!interactive)
        {
            Gfx.setColorArgb(0xa0000000);
            if(yOffset == 0) {
                Gfx.fillBar(Gfx.graphics, 0, screenOffset, 240, 75);
            } else {
                Gfx.fillBar(Gfx.graphics, 0, yOffset, 240, 75);
            }
        }
    }

    final void update()
    {
        if(!ready) {
            return;
        }
        // The second panel updates first, so this box sees any interactive change it made in the
        // same tick.
        if(nextBox != null) {
            nextBox.update();
        }
        // A box without control waits while the other panel has control, and takes control back
        // once that panel has given it up.
        if(!interactive && !hasPendingJump)
        {
            if(nextBox == null || nextBox.interactive) {
                if(showing) {
                    return;
                }
            } else {
                interactive = true;
            }
        }
        if(target != null)
        {
            // Bubbles step only when fully open and showing; draw runs the grow and shrink
            // animations.
            if(!showing || slideY >= boxWidth) {
                if(showing || slideY <= 0) {
                    // delayTick counts up and is capped at delay. With delay 30, a step happens
                    // every 30 ticks, because each step resets it to 0.
                    if(++delayTick > delay) {
                        delayTick = delay;
                    }
                    if(delayTick == delay)
                    {
                        // Scrolls by 2 per step. For example, with lineWidths[0] at 7, scrollX
                        // goes 0, 2, 4, 6, and the next step moves to the next line.
                        if(scrollX + 2 < lineWidths[0])
                        {
                            scrollX += 2;
                            delayTick = 0;
                            return;
                        }
                        if(index < endIndex)
                        {
                            index++;
                            scrollX = 0;
                            delayTick = 0;
                            lineWidths = font.wrap(currentText(), boxWidth - 6 - 6, 0);
                            return;
                        }
                        // After the last line the bubble closes; draw shrinks it and resets.
                        showing = false;
                        return;
                    }
                }
            }
            return;
        }
        panelSprite.update(Gfx.frameDelta);
        portraitSprite.update(Gfx.frameDelta);
        arrowSprite.update(Gfx.frameDelta);
        // Slides in 16 per tick: -74, -58, -42, -26, -10, then 6 is clamped to 2.
        if(showing && slideY < 2)
        {
            slideY += 16;
            if(slideY >= 2) {
                slideY = 2;
            }
            return;
        }
        if(!showing)
        {
            // Slides out 16 per tick until at or below -74; from 2 that takes five ticks, ending
            // at -78.
            if(slideY > -74) {
                slideY -= 16;
                return;
            }
            // Reopens at the jump line with slideY 0, so the next tick snaps it to 2.
            if(hasPendingJump)
            {
                slideY = 0;
                showing = true;
                index = jumpTarget;
                scrollX = 0;
                delayTick = 0;
                return;
            }
            // A chained panel is only hidden here; the main box resets it and drops the reference.
            if(!isChained())
            {
                reset();
                if(nextBox != null) {
                    nextBox.reset();
                }
                nextBox = null;
                if(delay == 0 && GameCore.sound != null) {
                    GameCore.sound.stop();
                }
            }
            return;
        }
        if(++delayTick > delay) {
            delayTick = delay;
        }
        boolean flag;
        if(delay > 0) {
            flag = delayTick == delay;
        } else {
            // With no delay, a step needs this key check to pass; with a delay, it needs delayTick
            // to reach delay.
            flag = GameCore.keyPressed(0x4020);
        }
        if(flag)
        {
            GameCore.playSfx(22);
            // Panels scroll by 3 per step before moving to the next line.
            if(scrollX + 3 < lineWidths[0])
            {
                scrollX += 3;
                delayTick = 0;
                return;
            }
            // At the end of the range, both panels are hidden, whichever one reached it.
            if(index >= endIndex || scanIndex >= endIndex)
            {
                if(isChained()) {
                    hide();
                    GameCore.dialogBox.hide();
                    return;
                }
                hide();
                if(nextBox != null) {
                    nextBox.hide();
                }
            } else
            {
                // scanIndex catches up with index, so the next line follows whichever panel
                // advanced furthest.
                if(scanIndex < index) {
                    scanIndex = index;
                }
                scanIndex++;
                if(isChained())
                {
                    // The second panel returns control to the main box for lines that are not "#"
                    // or that use position '0'. If the speaker digit differs from the main box's
                    // line, the main box slides out and reopens at that line; otherwise it just
                    // moves its index.
                    if(!GameCore.script[scanIndex].startsWith("#") || GameCore.script[scanIndex].charAt(1) == '0') {
                        interactive = false;
                        GameCore.dialogBox.interactive = true;
                        if(GameCore.script[scanIndex].charAt(2) != GameCore.script[GameCore.dialogBox.index].charAt(2))
                        {
                            GameCore.dialogBox.jumpTo(scanIndex);
                            return;
                        }
                        GameCore.dialogBox.index = scanIndex;
                        return;
                    }
                    index++;
                    scrollX = 0;
                    delayTick = 0;
                    lineWidths = font.wrap(currentText(), 148, 0);
                    return;
                }
                if(GameCore.script[scanIndex].startsWith("#"))
                {
                    if(GameCore.script[scanIndex].charAt(1) != '0')
                    {
                        // The first "#" line with a non-zero position opens the second panel at
                        // that line, using this box's font, literal flag, end and delay.
                        if(nextBox == null)
                        {
                            nextBox = new DialogBox();
                            nextBox.show(null, font, literalText, scanIndex, endIndex, delay);
                        } else
                        {
                            nextBox.interactive = true;
                            // A speaker change from the previous line slides the second panel out
                            // and in again at the new line.
                            if(GameCore.script[scanIndex].charAt(2) != GameCore.script[scanIndex - 1].charAt(2))
                            {
                                interactive = false;
                                nextBox.jumpTo(scanIndex);
                                return;
                            }
                            nextBox.index = scanIndex;
                        }
                        interactive = false;
                        return;
                    }
                    // Position '0' gives control back to this box; a speaker change reopens this
                    // box at that line.
                    if(nextBox != null)
                    {
                        interactive = true;
                        nextBox.interactive = false;
                    }
                    if(GameCore.script[scanIndex].charAt(2) != GameCore.script[scanIndex - 1].charAt(2))
                    {
                        interactive = true;
                        jumpTo(scanIndex);
                        return;
                    }
                }
                index++;
                scrollX = 0;
                delayTick = 0;
                lineWidths = font.wrap(currentText(), 148, 0);
                return;
            }
        }
    }
}
