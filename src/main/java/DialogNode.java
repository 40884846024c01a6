/**
 * Runs one dialog sequence over a range of label indices, either as a speech bubble above a hero
 * when an owner is given, or as a boxed panel with portrait, name tag and indicators when it is
 * null. start fills the state and sets ready; update, called each frame, counts ticks or waits for
 * a key press, then pages through wrapped lines and then through labels; draw paints the current
 * page. A panel can own a partner node in next, and the two pass labels back and forth by toggling
 * visible and calling jumpTo, with GameCanvas.dialog treated as the head. The indicators and
 * layout values are static, so all nodes share them.
 */
final class DialogNode {
    private Hero owner = null;
    private TextRenderer text = null;
    /**
     * Partner node that takes labels whose header's second character is not '0'; it is drawn and
     * updated before this node.
     */
    private DialogNode next = null;
    /**
     * Ticks per page; zero or less means panel pages advance only on a key press, while bubble
     * mode turns zero into 15.
     */
    private int limit = 0;
    private int counter = 0;
    /**
     * First wrapped line of the shown page; it moves by 2 for bubbles and by 3 for panels.
     */
    private int index = 0;
    private boolean active = false;
    /**
     * Layout offset; bubble update waits until draw has raised it to 100, and panel draw sets it
     * to 24.
     */
    private int offset = 0;
    private int last;
    /**
     * Label most recently handed on; update keeps it at least current and moves it one label at a
     * time.
     */
    private int start;
    private int current;
    /**
     * When set, text comes from GameCanvas.stringAt and no header is parsed.
     */
    private boolean raw = false;
    private short[] widths = null;
    boolean ready = false;
    /**
     * Cleared while the partner node shows the text.
     */
    private boolean visible = true;
    public boolean dirty = true;
    /**
     * Set by jumpTo so that the next update restarts this node at target.
     */
    private boolean pending = false;
    private int target;
    static Indicator stripLeft = null;
    static Indicator stripRight = null;
    static Indicator portrait = null; 
    /**
     * Bubble width, recomputed by each bubble start and capped at 100.
     */
    static int maxWidth = 100;
    static int yOffset = -1;

    /**
     * Must run before draw or update, which both return at once until ready is set at the end.
     */
    final void start(Hero h, TextRenderer tr, boolean isRaw ,int idx, int lastIdx, int lim) {
        reset();
        next = null;
        owner = h;
        text = tr;
        raw = isRaw;
        start = idx;
        current = idx;
        last = lastIdx;
        if (lim > 0) {
            limit = lim;
        } else {
            limit = 0;
        }
        counter = 0;
        index = 0;
        active = true;
        offset = -38;
        visible = true;
        dirty = true;
        if (owner != null) {
            String s = label();
            text.setText(s);
            // For example a font width of 60 gives 75; anything above 100 is clamped.
            maxWidth = 4 + TextRenderer.fontWidth() + 11;
            if (maxWidth > 100) {
                maxWidth = 100;
            }
            // Wraps inside the bubble, leaving 2 pixels of padding on each side.
            widths = text.wrap(s, maxWidth - 2 - 2, 0);
            if (limit == 0) {
                limit = 15;
            }
            offset = 0;
        } else {
            pending = false;
            // Panel mode rebuilds the shared indicators, so a partner started later replaces the
            // earlier ones.
            stripLeft = new Indicator(GameCanvas.icons[9], 0, 0);
            stripLeft.setAnimation(7, -1);
            stripRight = new Indicator(GameCanvas.icons[7], 0, 0);
            stripRight.setAnimation(5, -1);
            portrait = new Indicator(GameCanvas.icons[7], 0, 0);
            portrait.setAnimation(0, -1);
            // label runs after portrait exists, so the header here also sets the portrait
            // animation.
            widths = text.wrap(label(), 81, 0);
            visible = true;
            // Only untimed panels notify the menu; update calls onDialogEnd under the same
            // condition.
            if ((limit == 0) && (GameCanvas.menu != null)) {
                GameCanvas.menu.onDialogStart();
            }
            GameCanvas.sendEvent(33);
        }
        ready = true;
    }

    final void reset() {
        owner = null;
        text = null;
        widths = null;
        ready = false;
    }

    static void clearStatics() {
        stripLeft = null;
        stripRight = null;
        portrait = null;
    }

    /**
     * Labels starting with '#' carry a three-character header; the third character chooses the
     * portrait animation and is dropped from the shown text.
     */
    private String label() {
        if (raw) {
            return GameCanvas.stringAt(current);
        }
        if (GameCanvas.labels[current].startsWith("#")) {
            if (portrait != null) {
                // For example "#01Hi" selects animation 1 and returns "Hi".
                switch (GameCanvas.labels[current].charAt(2)) {
                    case '0':
                        // Header '0' picks animation 10 instead of 0 when hero stat 16 equals 2.
                        if (GameCanvas.hero.stats[16] == 2) {
                            portrait.setAnimation(10, -1);
                        } else {
                            portrait.setAnimation(0, -1);
                        }
                        break;
                    case '1':
                        portrait.setAnimation(1, -1);
                        break;
                    case '2':
                        portrait.setAnimation(6, -1);
                        break;
                    case '3':
                    case '8':
                        portrait.setAnimation(2, -1);
                        break;
                    case '4':
                        portrait.setAnimation(7, -1);
                        break;
                    case '5':
                        portrait.setAnimation(3, -1);
                        break;
                    case '6':
                        portrait.setAnimation(8, -1);
                        break;
                    case '7':
                        portrait.setAnimation(6, -1);
                        break;
                    default:
                        portrait.setAnimation(4, -1);
                        break;
                }
            }
            return GameCanvas.labels[current].substring(3);
        }
        return GameCanvas.labels[current];
    }

    /**
     * True when paging waits for input instead of a tick count.
     */
    final boolean isUnlimited() {
        return limit <= 0;
    }

    /**
     * True for the node held in next of the head dialog.
     */
    private boolean isChained() {
        return this == GameCanvas.dialog.next;
    }

    /**
     * Deactivates now; the next update sees pending and resumes at target from its first line.
     */
    private void jumpTo(int idx) {
        active = false;
        pending = true;
        target = idx;
    }

    /**
     * Clearing pending as well makes the next update take the teardown path instead of a restart.
     */
    private void stop() {
        active = false;
        pending = false;
    }

    final void draw() {
        if (!ready) {
            return;
        }

        // The partner is painted first, so this node draws over it.
        if (next != null) {
            next.draw();
        }

        if (owner != null) {
            // Centres the bubble on the hero and keeps it inside 128 pixels; x 120 with width 100
            // gives 70, clamped to 28.
            int w = owner.x - maxWidth / 2;
            if (w < 0) {
                w = 0;
            } else if (w + maxWidth > 128) {
                w = 128 - maxWidth;
            }

            int h = Painter.computeY(owner.y - 55, (owner.bounds[1] - owner.bounds[3] >> 8) + owner.y - 25);
            // Mode 2 shifts the bubble 44 pixels down, any other mode 24.
            if (GameCanvas.mode == 2) {
                h += 44;
            } else {
                h += 24;
            }

            // Before the first draw offset stays 0, which holds update back; 100 is never below
            // the capped maxWidth, so paging can begin.
            offset = 100;
            // A finished bubble clears itself on the first draw after update deactivates it.
            if (!active) {
                reset();
                return;
            }
            Painter.setFill(-1);
            Painter.fillRoundRect(w - 15, h, maxWidth + 30, 25, 5, 7);
            Painter.setFill(0);
            Painter.drawRoundRect(w - 15, h, maxWidth + 30, 25, 5, 7);

            // wrap the prefixed text again
            widths = text.wrap("\\1" + label(), maxWidth - 2 - 2, 0);
            text.setAlign(0);
            text.draw(Painter.graphics, "\\1" + label(), widths, w + maxWidth / 2, h + 12 - 1, index, 2,
                    3);
        } else {
            offset = 2;

            offset = 24;
            // Each frame re-wraps the panel text at 91, while start and update wrap at 81.
            widths = text.wrap("\\0" + label(), 91, 0);

            stripLeft.setPosition(64, (offset + 18) + yOffset);
            portrait.setPosition(9, (offset + 15) + yOffset);
            if (visible) {
                stripLeft.paint();
            }
            // A hidden panel shows portrait frame 0 and skips painting.
            if (!visible) {
                portrait.setFrame(0);
            }
            if (visible) {
                portrait.paint();
            }

            text.setAlign(0);
            Painter.graphics.setColor(0xFFFFFF);
            // The speaker digit is the third label character, so "#03" reads name string 290.
            int speaker = GameCanvas.labels[current].charAt(2) - '0';
            String name = GameCanvas.stringAt(287 + speaker);
            text.setText(name);
            text.setAlign(0);

            if (visible) {
                Painter.fillRect(Painter.graphics, 38, offset + yOffset + 12 - TextRenderer.fontHeight() - 1 + 2, TextRenderer.fontWidth() + 4, TextRenderer.fontHeight() + 1 + 2);
                text.drawString(Painter.graphics, name, 39, (offset + 12) + yOffset + 2, 36);
                if (offset < 2) {
                    return;
                }

                // wrap the prefixed text again
                text.setAlign(0);
                text.draw(Painter.graphics, "\\0" + label(), widths, 29, 25 + yOffset + 9 + offset,
                        index, 3, 6);
            }

            // This indicator appears only on untimed panels, which wait for a key press.
            if ((limit <= 0) && visible) {
                stripRight.setPosition(115, (11 + yOffset + offset));
                stripRight.paint();
            }
        }
    }

    final void update() {
        if (!ready) {
            return;
        }

        // The partner updates first, so any handoff it makes is in place before this node's
        // checks.
        if (next != null) {
            next.update();
        }

        // A hidden node becomes visible again if its partner is hidden too; otherwise an active
        // hidden node waits.
        if (!visible && !pending) {
            if ((next != null) && !next.visible) {
                visible = true;
            } else if (active) {
                return;
            }
        }

        if (owner != null) {
            // Bubbles wait until draw has moved offset; an inactive bubble still at offset 0 falls
            // through.
            if ((active && offset < maxWidth) || (!active && offset > 0)) {
                return;
            }
            counter += 1;
            if (counter > limit) {
                counter = limit;
            }
            // Each full count shows the next two lines, then the next label; with limit 15 and
            // widths[0] of 5, pages start at index 0, 2 and 4.
            if (counter == limit) {
                if (index + 2 < widths[0]) {
                    index += 2;
                    counter = 0;
                    return;
                }
                if (current < last) {
                    current++;
                    index = 0;
                    counter = 0;
                    widths = text.wrap(label(), maxWidth - 2 - 2, 0);
                    return;
                }
                // After the last label the bubble goes inactive and the next draw resets it.
                active = false;
                return;
            }
        } else {
            stripRight.tick(Painter.frame);
            if (!active) {
                // Applies a jumpTo by restarting at target from its first line.
                if (pending) {
                    offset = 0;
                    active = true;
                    current = target;
                    index = 0;
                    counter = 0;
                    dirty = true;
                    return;
                }
                // Only the head tears down the chain and ends the menu session; a stopped partner
                // just stays inactive.
                if (!isChained()) {
                    reset();
                    if (next != null) {
                        next.reset();
                    }
                    next = null;
                    if ((limit == 0) && (GameCanvas.menu != null)) {
                        GameCanvas.menu.onDialogEnd();
                    }
                }
                return;
            }

            counter += 1;
            if (counter > limit) {
                counter = limit;
            }

            // Untimed panels advance on a press matching mask 0x4020, timed ones when the counter
            // reaches limit.
            if (((limit <= 0) && GameCanvas.wasPressed(0x4020))
                    || ((limit > 0) && (counter == limit))) {
                GameCanvas.sendEvent(17);
                dirty = true;
                GameCanvas.consumed = true;

                // Panels page three lines at a time before moving to the next label.
                if (index + 3 < widths[0]) {
                    index += 3;
                    counter = 0;
                    return;
                }
                if ((current < last) && (start < last)) {
                    if (start < current) {
                        start = current;
                    }
                    start++;
                    // As partner, labels whose header's second character is not '0' stay here;
                    // others go back to the head, which restarts through jumpTo when the speaker
                    // digit changes and otherwise just switches current.
                    if (isChained()) {
                        if (GameCanvas.labels[start].startsWith("#")
                                && (GameCanvas.labels[start].charAt(1) != '0')) {
                            current++;
                            index = 0;
                            counter = 0;
                            widths = text.wrap(label(), 81, 0);
                            return;
                        } else {
                            visible = false;
                            GameCanvas.dialog.visible = true;
                            if (GameCanvas.labels[start].charAt(2) != GameCanvas.labels[GameCanvas.dialog.current].charAt(2)) {
                                GameCanvas.dialog.jumpTo(start);
                            } else {
                                GameCanvas.dialog.current = start;
                            }
                            return;
                        }
                    }
                    // As head, labels whose header's second character is not '0' go to next,
                    // created on first use; a speaker change makes next restart through jumpTo.
                    if (GameCanvas.labels[start].startsWith("#")) {
                        if (GameCanvas.labels[start].charAt(1) != '0') {
                            if (next == null) {
                                next = new DialogNode();
                                next.start(null, text, raw, start, last, limit);
                            } else {
                                next.visible = true;
                                if (GameCanvas.labels[start].charAt(2) != GameCanvas.labels[start - 1].charAt(2)) {
                                    visible = false;
                                    next.jumpTo(start);
                                    return;
                                }
                                next.current = start;
                            }
                            visible = false;
                            return;
                        }
                        // A '0' label comes back to this node and hides the partner.
                        if (next != null) {
                            visible = true;
                            next.visible = false;
                        }
                        // A speaker change restarts this node at start instead of just stepping
                        // current.
                        if (GameCanvas.labels[start].charAt(2) != GameCanvas.labels[start - 1].charAt(2)) {
                            visible = true;
                            jumpTo(start);
                            return;
                        }
                    }
                    current++;
                    index = 0;
                    counter = 0;
                    widths = text.wrap(label(), 81, 0);
                    return;
                }
                // Past the last label both nodes stop; pending is cleared, so the head's next
                // update resets the chain.
                if (isChained()) {
                    stop();
                    GameCanvas.dialog.stop();
                } else {
                    stop();
                    if (next != null) next.stop();
                }
            }
        }
    }
}
