import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Menu panel: a set of {@link MenuItem} rows laid out either vertically inside
 * a framed panel or horizontally in a strip, with keyboard navigation,
 * scrolling and soft-key results. Also holds the static dialogs built on it.
 *
 * The position arrays use six slots:
 *
 *          [0] = panel x
 *          [1] = panel y
 *          [2] = panel width
 *          [3] = panel height
 *          [4] = open factor (0..256), 256 means fully open
 *          [5] = scroll offset
 */
final class Menu extends Node
{

    // ---- Panel position state (six ints, see header) ----
    private int[] currentPos = new int[6];
    private int[] targetPos  = new int[6];
    private int[] basePos    = new int[6];

    // ---- Layout measurements (set by layoutItems) ----
    private int itemSpacing  = 0;
    private int contentWidth = 0;
    private int contentHeight = 0;
    private int scrollRange  = 0;     // total scrollable distance (px)
    private int frameCounter = 0;
    /** If > 0, the menu closes after this many ticks. */
    private int idleLimit    = -1;
    private int selectedIndex;
    private int scrollStep   = 0;

    private static int moveDeltaX = 500;
    private static int moveDeltaY = 200;

    MenuItem[] items = null;

    // ---- Header text id and soft-key results ----
    private short titleId = -1;
    private short leftKey   = -1;
    private short rightKey  = -1;

    /** Set by setResult when a result is committed. */
    private MenuItem pendingItem = null;
    private short pendingResult = -1;

    // ---- Optional node drawn behind the menu (title art, etc.) ----
    Node overlay = null;

    static Font arrows = null;

    static int menuDepth = 0;

    int visibleRows = 3;

    // ---- Title-screen state (entry ids + cached background) ----
    private static final short[] mainMenuIds = {
        24, 23, 8, 19, 2, 7
    };
    private static Node titleScreen = null;
    /** Last-selected index, so re-entering the menu remembers position. */
    private static int lastSelected = 0;

    Menu()
    {
        // All three position fields end up referring to this one array, so a write through any of
        // them is seen through the others and a scroll target is reached at once, whatever the
        // animate argument.
        currentPos = new int[6];
        targetPos  = currentPos;
        basePos    = currentPos;
    }

    // =====================================================================
    // Setup — populate items, set up keys, layout.
    // =====================================================================

    /** Assign a new item array + header and soft keys, then lay out. */
    final void setItems(MenuItem[] items, short titleId, short leftKey,
                        short rightKey, int animMode, int flags, int spacing)
    {
        reset();
        setFlag(flags, true);
        this.items      = items;
        this.titleId    = titleId;
        this.leftKey    = leftKey;
        this.rightKey   = rightKey;
        this.itemSpacing = spacing;
        this.selectedIndex = -1;
        layoutItems(animMode);
    }

    /** Convenience: build a single-row menu showing one text id. */
    final void setSingleItem(short textId, short leftKey, short rightKey,
                             int animMode, int flags)
    {
        MenuItem item;
        (item = new MenuItem(0, 0, 0, 0)).initText(0, textId, 1024);
        setItems(new MenuItem[]{ item }, (short) -1, leftKey, rightKey, animMode,
                 flags | 0x400 | 0x20000, 0);
    }

    static final int getWrapWidth()    { return Game.screenWidth - 16;
    }

    static final int getNarrowWrapWidth() { return Game.screenWidth - (18 + menuDepth); }

    /**
     * Measure all items + total content size. Two strategies:
     *
     *   - Horizontal mode (flag 0x800): items are laid out left-to-right
     *     across the screen width.
     *
     *   - List mode: items are stacked top-to-bottom in a panel centered on
     *     the screen, shrunk to fit the content unless flag 0x200 is set.
     */
    final void layoutItems(int animMode)
    {
        if (hasFlag(2048)) {
            for (int index = 0; index < items.length; index++) {
                if (items[index] != null) items[index].layout(Game.screenWidth);
            }
            contentWidth  = measureWidth(true);
            contentHeight = measureHeight(true);
            // The strip scrolls by however much it is wider than the screen, or 0 if it fits.
            scrollRange = contentWidth - Game.screenWidth;
            if (scrollRange <= 0) scrollRange = 0;
            basePos[4] = 256;
            currentPos[4] = 256;
            targetPos[4] = 256;
            basePos[5] = 0;
            currentPos[5] = 0;
            targetPos[5] = 0;
            scrollStep = 0;
        } else {
            int titleHeight = 0;
            if (!hasFlag(131072)) {
                titleHeight = 13;
            }
            // Reserves the 13 px header band (unless 0x20000 hides it) and the 9 px footer band
            // that paintOverlay draws.
            int maxHeight   = Game.screenHeight - titleHeight - 9;
            int panelWidth  = Game.screenWidth - 6 + 1;
            int panelHeight = maxHeight;
            // getWrapWidth() + 5, that is screenWidth - 11; each item wraps its text to this width.
            int itemWidth   = getWrapWidth() + 4 + 1;
            for (int index = 0; index < items.length; index++) {
                if (items[index] != null) items[index].layout(itemWidth);
            }
            // The +4 matches the 2 px inset on each side that paintOverlay applies before drawing
            // rows.
            contentHeight = measureHeight(false) + 4;
            contentWidth  = measureWidth(false) + 4;
            // Without 0x200 the panel shrinks to the content; with it the panel keeps the full
            // screen size.
            if (!hasFlag(512)) {
                if (contentWidth < panelWidth) panelWidth = contentWidth;
                if (contentHeight < panelHeight) panelHeight = contentHeight;
            }
            scrollRange = contentHeight - panelHeight;
            if (scrollRange <= 0) scrollRange = 0;
            basePos[2] = panelWidth;
            currentPos[2] = panelWidth;
            targetPos[2] = panelWidth;
            basePos[3] = panelHeight;
            currentPos[3] = panelHeight;
            targetPos[3] = panelHeight;
            // When the list scrolls, six more pixels are reserved before halving: four for the
            // scrollbar strip and two for a gap. Example: panelWidth 100 gives centerX - 50
            // without scrolling and centerX - 53 with it.
            int panelX = Game.centerX - (scrollRange == 0 ? panelWidth >> 1 : panelWidth + 4 + 2 >> 1);
            basePos[0] = panelX;
            currentPos[0] = panelX;
            targetPos[0] = panelX;
            // Centres the panel in the space below the header band. Example: maxHeight 150,
            // panelHeight 100, title shown: screenTop + 25 + 13 = screenTop + 38.
            int panelY = Game.screenTop + (maxHeight > panelHeight
                                          ? (maxHeight - panelHeight >> 1) + titleHeight
                                          : titleHeight);
            basePos[1] = panelY;
            currentPos[1] = panelY;
            targetPos[1] = panelY;
            basePos[4] = 256;
            currentPos[4] = 256;
            targetPos[4] = 256;
            basePos[5] = 0;
            currentPos[5] = 0;
            targetPos[5] = 0;
            // One page is the panel height less the 4 px padding and one line of font 0, so a
            // paged scroll keeps one line from the previous view on screen.
            scrollStep = this.basePos[3] - 4 - TextLoader.fontAdvances[0];
        }
        copyBase(this.currentPos, animMode);
        scrollToItem(selectedIndex, false);
    }

    /** Copy the base position and a full open factor into dest. */
    private void copyBase(int[] dest, int mode)
    {
        dest[0] = basePos[0];
        dest[1] = basePos[1];
        dest[4] = 256;
    }

    // =====================================================================
    // Lifecycle hooks called by Game.
    // =====================================================================

    final void onShow(int stackDepth)
    {
        Game.refresh();
    }

    /**
     * Runs the menu modally and returns the result set through
     * {@link #setResult}.
     */
    final short run()
    {
        // Starts each modal run with no tick limit, so update polls input until a result is set.
        setFlag(2, false);
        frameCounter = 0;
        idleLimit    = -1;
        copyBase(targetPos, 0);
        Game.startMenu(this, 60, 1, 0);
        return pendingResult;
    }

    /**
     * Stores the item and key before raising flag 1, so both are set once the flag is seen; run
     * returns pendingResult.
     */
    final void setResult(MenuItem selectedItem, short key)
    {
        pendingItem     = selectedItem;
        pendingResult   = key;
        setFlag(1, true);
    }

    final MenuItem getPendingItem() { return pendingItem;     }

    final MenuItem getSelectedItem()
    {
        if (selectedIndex >= 0) {
            return items[selectedIndex];
        }
        return null;
    }

    final int getSelectedIndex() { return selectedIndex; }

    /**
     * Move selection to {@code newIndex} if that row is selectable and
     * scroll it into view.
     */
    final void selectIndex(int newIndex, boolean animate)
    {
        if (newIndex != selectedIndex) {
            if (selectedIndex >= 0) {
                items[selectedIndex].setFocused(false);
            }

            // A negative index clears the selection. A row without 0x2000 leaves selectedIndex
            // unchanged even though the old row has lost focus.
            if (newIndex < 0 || items[newIndex] == null) {
                selectedIndex = -1;
            } else if (items[newIndex].hasFlag(8192)) {
                items[newIndex].setFocused(true);
                selectedIndex = newIndex;
                scrollToItem(newIndex, animate);
                // Plays the move sound only for the menu Game reports as current, so changing the
                // selection of another menu is silent.
                if (this == Game.currentMenu()) {
                    BrickLevel.playSound(1);
                }
            }
        }
    }

    /**
     * Sums the first count non-null items along the axis, with spacing between them but not after
     * the last.
     */
    private int sumItemSizes(int count, boolean horizontal)
    {
        int sum = 0;
        int i;
        for (i = 0; i < count; i++) {
            if (items[i] != null) {
                if (sum != 0) sum += itemSpacing;
                sum += horizontal ? items[i].getWidth()
                                  : items[i].getHeight();
            }
        }
        return sum;
    }

    private int computeOffset(int itemIndex)
    {
        int offset = 0;
        if (items[itemIndex] != null) {
            boolean horizontal;
            int viewportSize;
            int itemSize;

            if (horizontal = hasFlag(2048)) {
                viewportSize = Game.screenWidth;
                itemSize = items[itemIndex].getWidth();
            } else {
                viewportSize = targetPos[3];
                itemSize = items[itemIndex].getHeight();
            }

            /* itemStart = offset of this item relative to viewport top/left */
            int start = sumItemSizes(itemIndex, horizontal);
            // Item position relative to the viewport; targetPos[5] is 0 or negative.
            int itemStart = targetPos[5] + start;

            // Flag 0x100000 always centres the item in the viewport. Otherwise the scroll changes
            // only when the item is out of view.
            if (hasFlag(1048576)) {
                /* Center the item inside the viewport */
                int desiredStart = viewportSize - itemSize >> 1;
                offset = desiredStart - itemStart;
            } else {
                /* Only nudge into view if currently out of bounds */
                int usableSize = viewportSize - 4;
                // An item above the top, or taller than the viewport less 4 px, is aligned to the
                // top. One whose end passes the bottom is aligned to end at viewport - 4. Example:
                // viewport 100, height 20, start 90: slack 76, offset -14.
                if (itemStart >= 0 && itemSize <= usableSize) {
                    int itemSlack = usableSize - itemSize;
                    if (itemStart > itemSlack) {
                        offset = itemSlack - itemStart;
                    }
                } else {
                    offset = -itemStart;
                }
            }
        }
        return offset;
    }

    /**
     * Adjust the scroll so the given item is visible.
     * If flag 0x200000 is set and the panel is horizontal, the scroll
     * wraps around instead of being clamped.
     */
    final void scrollToItem(int itemIndex, boolean animate)
    {
        if (itemIndex >= 0) {
            int delta = computeOffset(itemIndex);
            // With 0x200000 the scroll is wrapped rather than clamped, but only in horizontal
            // mode. A vertical list with this flag never scrolls to the item.
            if (hasFlag(2097152)) {
                if (hasFlag(2048)) {
                    int altDelta;
                    if (delta < 0) {
                        altDelta = delta + contentWidth;
                    } else {
                        altDelta = delta - contentWidth;
                    }
                    // Takes whichever way round the circular strip is shorter. The checks below
                    // then keep the scroll within about one content width.
                    if (Math.abs(delta) < Math.abs(altDelta)) {
                        targetPos[5] += delta;
                    } else {
                        targetPos[5] += altDelta;
                    }
                    /* Wrap the scroll position so it stays bounded */
                    if (targetPos[5] < -contentWidth) {
                        targetPos[5] += contentWidth;
                        currentPos[5] += contentWidth;
                    } else if (targetPos[5] > 0) {
                        targetPos[5] -= contentWidth;
                        currentPos[5] -= contentWidth;
                    }
                }
            } else {
                // Without wrap the scroll stays within [-scrollRange, 0].
                targetPos[5] += delta;
                if (targetPos[5] < -scrollRange) {
                    targetPos[5] = -scrollRange;
                } else if (targetPos[5] > 0) {
                    targetPos[5] = 0;
                }
            }
            if (!animate) {
                currentPos[5] = targetPos[5];
            }
        }
    }

    /**
     * Scroll the list by one scroll step in the given direction, clamped
     * to the scroll range.
     */
    final void scrollBy(boolean forward)
    {
        // Does nothing when the content fits, so scrollStep is used only when scrollRange > 0.
        if (scrollRange > 0) {
            if (forward) {
                targetPos[5] -= scrollStep;
                if (targetPos[5] < -scrollRange) {
                    targetPos[5] = -scrollRange;
                    return;
                }
            } else {
                targetPos[5] += scrollStep;
                if (targetPos[5] > 0) {
                    targetPos[5] = 0;
                }
            }
        }
    }

    /**
     * Move the selection to the next (or previous) selectable row.
     * Jumps to the opposite end if wrapping is enabled via flag 0x80.
     */
    final void moveSelection(boolean forward)
    {
        int i;
        if (forward) {
            // Skips null rows and rows without 0x2000, the bit selectIndex requires. If no row
            // qualifies, the selection stays as it is.
            for (i = selectedIndex + 1;
                 i < items.length &&
                 (items[i] == null || !items[i].hasFlag(8192));
                 i++) { }   // find next selectable

            if (i < items.length && items[i] != null) {
                selectIndex(i, true);
            } else if (hasFlag(128)) {
                int first;
                for (first = 0;
                     first < items.length &&
                     (items[first] == null || !items[first].hasFlag(8192));
                     first++) { }
                if (first < items.length && items[first] != null) {
                    selectIndex(first, true);
                }
            }
            return;
        }

        /* Reverse direction */
        for (i = selectedIndex - 1;
             i >= 0 &&
             (items[i] == null || !items[i].hasFlag(8192));
             i--) { }
        // With nothing selected (-1) the search starts at -2 and finds nothing, so only the 0x80
        // wrap can select the last row.
        if (i >= 0 && items[i] != null) {
            selectIndex(i, true);
            return;
        }
        if (hasFlag(128)) {
            int last;
            for (last = items.length - 1;
                 last >= 0 &&
                 (items[last] == null || !items[last].hasFlag(8192));
                 last--) { }
            if (last >= 0 && items[last] != null) {
                selectIndex(last, true);
            }
        }
    }

    /**
     * Variable-step selection: move to the next selectable row if it is
     * within one scroll step, otherwise scroll instead. Wraps around when
     * flag 0x80 is set and the end has been reached.
     */
    final void scrollSelection(boolean forward)
    {
        int i;
        if (forward) {
            for (i = selectedIndex + 1;
                 i < items.length &&
                 (items[i] == null || !items[i].hasFlag(8192));
                 i++) { }
            if (i < items.length && items[i] != null) {
                int itemOffset = computeOffset(i);
                // If the menu itself has 0x2000, every key press moves the selection. Otherwise
                // the selection moves only when the next row is less than one page away, and the
                // view pages toward it first.
                if (hasFlag(8192) || Math.abs(itemOffset) < scrollStep) {
                    selectIndex(i, true);
                } else {
                    scrollBy(forward);
                }
            } else if (targetPos[5] > -scrollRange) {
                scrollBy(forward);
            } else if (hasFlag(128)) {
                int first;
                for (first = 0;
                     first < items.length &&
                     (items[first] == null || !items[first].hasFlag(8192));
                     first++) { }
                if (first < items.length && items[first] != null) {
                    selectIndex(first, true);
                }
            }
            return;
        }

        for (i = selectedIndex - 1;
             i >= 0 &&
             (items[i] == null || !items[i].hasFlag(8192));
             i--) { }
        if (i >= 0 && items[i] != null) {
            int delta = computeOffset(i);
            if (hasFlag(8192) || Math.abs(delta) < scrollStep) {
                selectIndex(i, true);
            } else {
                scrollBy(forward);
            }
            return;
        }
        if (targetPos[5] < 0) {
            scrollBy(forward);
            return;
        }
        if (hasFlag(128)) {
            int last;
            for (last = items.length - 1;
                 last >= 0 &&
                 (items[last] == null || !items[last].hasFlag(8192));
                 last--) { }
            if (last >= 0 && items[last] != null) {
                selectIndex(last, true);
            }
        }
    }

    /**
     * Along the strip, widths add up with spacing between them. Across a list, the widest item is
     * taken.
     */
    private int measureWidth(boolean horizontal)
    {
        int total = 0;
        for (int index = 0; index < items.length; index++) {
            if (items[index] != null) {
                int width = items[index].getWidth();
                if (horizontal) {
                    if (total != 0) total += itemSpacing;
                    total += width;
                } else if (width > total) {
                    total = width;
                }
            }
        }
        return total;
    }

    /**
     * Heights of 10, 12, null and 8 with spacing 2 give 34 in list mode, or 12 in horizontal mode.
     */
    private int measureHeight(boolean horizontal)
    {
        int total = 0;
        for (int index = 0; index < items.length; index++) {
            if (items[index] != null) {
                int height = items[index].getHeight();
                if (horizontal) {
                    if (height > total) total = height;
                } else {
                    if (total != 0) total += itemSpacing;
                    total += height;
                }
            }
        }
        return total;
    }

    // =====================================================================
    // Per-frame update — drive child items + listen for keys.
    // =====================================================================

    final void update()
    {
        if (overlay != null) {
            overlay.update();
            if (hasFlag(16384)) {   // self-movement enabled
                // moveDeltaX and moveDeltaY are static, shared by all menus. An axis on which the
                // cursor did not move has its step reversed, so the cursor bounces off the limits.
                int origX = Game.posX;
                int origY = Game.posY;
                Game.moveCursor(moveDeltaX, moveDeltaY, true);
                if (origX == Game.posX) moveDeltaX *= -1;
                if (origY == Game.posY) moveDeltaY *= -1;
            }
        }

        // Items and keys are handled only while there is no tick limit. A limit of 0 neither polls
        // input nor closes the menu.
        if (idleLimit < 0) {
            int i;
            for (i = 0; i < items.length; i++) {
                if (items[i] != null) items[i].handleInput(this);
            }

            /* Only the active menu polls keys: soft keys first, then navigation. */
            int pressed;
            if (this == Game.currentMenu() && (pressed = Game.getKeys()) != 0) {
                // Only the first matching bit is acted on per tick, with soft keys first. Up and
                // down work only in list mode, left and right only in horizontal mode.
                if ((pressed & 0x300) != 0) {
                    if (leftKey != -1) {
                        setResult(selectedIndex < 0
                                  ? null
                                  : items[selectedIndex], leftKey);
                    }
                } else if ((pressed & 0x400) != 0) {
                    if (rightKey != -1) {
                        setResult(selectedIndex < 0
                                  ? null
                                  : items[selectedIndex], rightKey);
                    }
                } else if ((pressed & 0x40) != 0) {
                    if (!hasFlag(2048)) {
                        scrollSelection(true);
                    }
                } else if ((pressed & 0x2) != 0) {
                    if (!hasFlag(2048)) {
                        scrollSelection(false);
                    }
                } else if ((pressed & 0x4) != 0) {
                    if (hasFlag(2048)) {
                        moveSelection(false);
                    }
                } else if ((pressed & 0x20) != 0) {
                    if (hasFlag(2048)) {
                        moveSelection(true);
                    }
                }
            }
        }

        /* Close once the tick limit has been passed. */
        if (idleLimit > 0 && frameCounter > idleLimit) {
            // Closes through the same flag as setResult but leaves pendingResult unchanged.
            setFlag(1, true);
        }
        frameCounter++;
    }

    // =====================================================================
    // Paint — backdrop, then items, then header + soft keys.
    // =====================================================================

    final void paint(Graphics g)
    {
        if (overlay != null) {
            if (overlay.hasFlag(32)) {
                Game.fillBackground(g, getDefaultBackColor());
            }
            overlay.paint(g);
            return;
        }
        Game.fillBackground(g, getDefaultBackColor());
    }

    /**
     * Paint the foreground content (panel + items + header + soft keys).
     * Saves and restores the clip around the list panel.
     */
    final void paintOverlay(Graphics g)
    {
        int savedX = Game.clipLeft;
        int savedY = Game.clipTop;
        int savedW = Game.clipWidth;
        int savedH = Game.clipHeight;

        int textColor   = getDefaultColor();
        int borderColor = getDefaultBackColor();

        if (!hasFlag(2048)) {
            /* ---- Vertical list layout ---- */
            int panelX = currentPos[0];
            int panelY = currentPos[1];
            int panelW = currentPos[2];
            int panelH = currentPos[3];

            Game.paintPanel(g, panelX, panelY, panelW, panelH);

            int anchorX = panelX + (panelW >> 1);
            // Rows start 2 px below the panel top, shifted by the scroll (0 or negative).
            int cursorY = panelY + currentPos[5] + 2;

            g.setColor(textColor);

            for (int i = 0; i < items.length; i++) {
                if (items[i] == null) continue;
                int rowH = items[i].getHeight();
                // Rows fully above the panel are skipped. Drawing stops at the first row starting
                // at or below the panel bottom, which assumes rows are in top-to-bottom order.
                if (cursorY + rowH > panelY) {               // not above visible window
                    if (cursorY >= panelY + panelH) break;   // below visible window

                    int drawX;
                    if (items[i].hasFlag(1024)) {            // centered
                        drawX = anchorX;
                    } else {
                        drawX = panelX + 2;
                    }

                    items[i].paint(g, drawX, cursorY, textColor, borderColor);
                }
                cursorY += rowH + itemSpacing;
            }

            // Restores the clip saved on entry before the bands and scrollbar are drawn.
            Game.setClip(g, savedX, savedY, savedW, savedH);
        }

        /* ---- Footer band and header band, sliding with the open factor ---- */
        int barTop      = Game.screenTop;
        int footerStart = Game.screenBottom;
        int footerY;
        // footerStart equals screenBottom, so the footer slides from screenBottom (open factor 0)
        // up to screenBottom - 9 (256). Example at 128: -9 * 128 >> 8 floors to -5, giving
        // screenBottom - 5. barH starts as this y and becomes a height only when the header band is
        // drawn.
        int barH = footerY = footerStart + ((Game.screenBottom - 9 - footerStart) * currentPos[4] >> 8);

        if (!hasFlag(131072)) {
            g.setColor(8963071);
            Game.fillRect(g, Game.screenLeft, footerY, Game.screenWidth, 9);
            int headerStart = Game.screenTop - 13;
            // The header slides from 13 px above screenTop down to screenTop. Example at open
            // factor 128: screenTop - 13 + 6 = screenTop - 7.
            int headerY     = headerStart + ((Game.screenTop - headerStart) * currentPos[4] >> 8);
            Game.fillRect(g, Game.screenLeft, headerY, Game.screenWidth, 13);
            barTop = headerY + 13;
            barH  -= barTop;

            if (hasFlag(2048)) {
                /* Horizontal strip — paint items left-to-right, wrapping
                 * around when flag 0x200000 is set. */
                int cursorX = Game.screenLeft + currentPos[5];
                // A positive scroll moves the start one full content width left, so the wrapped
                // strip always begins at or left of screenLeft.
                if (currentPos[5] > 0) {
                    cursorX -= contentWidth;
                }
                // Vertically centres the strip's tallest item inside the 13 px header band.
                int rowY = (13 - contentHeight >> 1) + headerY;
                boolean wrap = hasFlag(2097152);
                // With wrap on, the loop restarts at item 0 and ends only at the clipRight break.
                // It therefore needs at least one non-null item whose width plus spacing is above
                // zero.
                for (int i = 0; i < items.length || wrap; i++) {
                    if (i == items.length) i = 0; // wrap
                    if (items[i] != null) {
                        int itemW = items[i].getWidth();
                        if (cursorX + itemW > Game.clipLeft) {
                            if (cursorX >= Game.clipRight) break;

                            int drawX = cursorX;
                            if (items[i].hasFlag(1024)) {
                                drawX += items[i].getWidth() >> 1;
                            }
                            items[i].paint(g, drawX, rowY, textColor, borderColor);
                        }
                        cursorX += itemW + itemSpacing;
                    }
                }

                /* Extra text drawn at the right edge when extras are enabled. */
                if (Game.extrasEnabled && Game.colorMode == 0) {
                    TextLoader.drawString(g, 51, Game.rightEdge -
                                    TextLoader.getMaxWidth(51), headerY + 13, true, false, 0);
                }
            } else if (titleId != -1) {
                int textY = (13 - TextLoader.getHeight(titleId, false) >> 1) + headerY;
                TextLoader.drawString(g, titleId, Game.centerX, textY, true, true, 0);
            }
        }

        /* Vertical scrollbar (list layouts only). */
        if (!hasFlag(2048) && scrollRange > 0) {
            // The thumb length is the visible fraction of the track, less 2. Example: barH 100,
            // contentHeight 200 gives 48.
            int thumbH = barH * barH / contentHeight - 2;
            // The scroll value runs from 0 down to -scrollRange, so the thumb moves from 0 to barH
            // - thumbH - 2. Example: 48 px thumb, scroll -50 of a 100 range: 50 * 50 / 100 = 25.
            int thumbY = -(currentPos[5] * (barH - thumbH - 2)) / scrollRange;
            g.setColor(6186);
            Game.fillRect(g, Game.rightEdge - 4, barTop, 4, barH);
            g.setColor(Game.colorMode == 0 ? 879526 : 1081800);
            Game.fillRect(g, Game.rightEdge - 4 + 1, barTop + thumbY + 1,
                          3, thumbH);
        }

        /* Soft keys at the bottom. */
        short leftLabel, rightLabel;
        // A selected row's own press and release actions replace the menu's soft-key labels when
        // they are not -1.
        if (selectedIndex >= 0 && items[selectedIndex].getPressAction() != -1) {
            leftLabel = items[selectedIndex].getPressAction();
        } else {
            leftLabel = leftKey;
        }
        if (selectedIndex >= 0 && items[selectedIndex].getReleaseAction() != -1) {
            rightLabel = items[selectedIndex].getReleaseAction();
        } else {
            rightLabel = rightKey;
        }
        Game.paintSoftKeys(g, leftLabel, rightLabel, currentPos[4]);
    }

    final int getWidth()
    {
        if (overlay != null) {
            return overlay.getWidth();
        }
        return 0;
    }

    final int getHeight()
    {
        if (overlay != null) {
            return overlay.getHeight();
        }
        return 0;
    }

    // =====================================================================
    // Event handling.
    // =====================================================================

    final void onEvent(int eventId, int arg)
    {
        int i;
        for (i = 0; i < items.length; i++) {
            if (items[i] != null) items[i].onEvent(eventId, arg);
        }

        if (eventId == 3) {
            layoutItems(0);
        } else if (eventId == 0) {
            if (ResourceTable.isOptionActive(0)) {
                BrickLevel.playSound(1);
            }
        } else if (eventId == 2) {
            Game.vibrate(500);
        }

        if (overlay != null) {
            overlay.onEvent(eventId, arg);
        }
    }

    // =====================================================================
    // Static helpers and dialogs.
    //
    // Each dialog builds a fresh Menu and runs it modally.
    // =====================================================================

    /**
     * Static helper: paint a rectangle frame with rounded corners.
     *
     *   x, y, w, h        — frame rect in screen coords
     *   thickness         — border width in pixels
     *   fillColor         — interior fill (negative = don't fill)
     *   borderColor       — border color (negative = no border)
     *
     * The border is drawn as four edge rects plus four corner squares
     * inset by one pixel, all in the border color.
     */
    static final void paintFrame(Graphics g, int x, int y, int w, int h,
                                 int thickness, int fillColor, int borderColor)
    {
        int doubleT = thickness << 1;

        // A negative colour skips that part. The fill covers only the interior inside the border
        // band.
        if (fillColor >= 0) {
            g.setColor(fillColor);
            Game.fillRect(g, x + thickness, y + thickness,
                          w - doubleT, h - doubleT);
        }

        if (borderColor >= 0) {
            g.setColor(borderColor);
            Game.fillRect(g, x + thickness, y,             w - doubleT, thickness);
            Game.fillRect(g, x,             y + thickness, thickness, h - doubleT);
            Game.fillRect(g, x + thickness, y + h - thickness, w - doubleT, thickness);
            Game.fillRect(g, x + w - thickness, y + thickness, thickness, h - doubleT);

            // Corner squares sit one pixel inside each corner and are drawn only when the frame is
            // more than 2 * thickness + 2 in both directions.
            if (w > doubleT + 2 && h > doubleT + 2) {
                Game.fillRect(g, x + 1,             y + 1,             thickness, thickness);
                Game.fillRect(g, x + w - thickness - 1, y + 1,         thickness, thickness);
                Game.fillRect(g, x + 1,             y + h - thickness - 1, thickness, thickness);
                Game.fillRect(g, x + w - thickness - 1, y + h - thickness - 1, thickness, thickness);
            }
        }
    }

    /**
     * Build a horizontal, wrapping row menu from an array of text ids.
     * Negative ids leave an empty slot, except -103 which shows
     * Game.aimTarget when Game.aimEnabled is set.
     */
    final void buildMenu(short[] itemIds, short rightKey, int paintFlags, boolean firstShow)
    {
        MenuItem[] rows = new MenuItem[itemIds.length];
        int i;
        for (i = 0; i < itemIds.length; i++) {
            if (itemIds[i] >= 0) {
                rows[i] = new MenuItem(0, 0, 2, 2);
                rows[i].initText(itemIds[i], itemIds[i], 271360);
                rows[i].setActions((short) -24, (short) -1);
            } else if (itemIds[i] == -103 && Game.aimEnabled) {
                rows[i] = new MenuItem(0, 0, 2, 2);
                rows[i].initObject(itemIds[i], Game.aimTarget, 271360);
                rows[i].setActions((short) -24, (short) -1);
            } else {
                rows[i] = null;
            }
        }

        // Horizontal (0x800), wrapping scroll (0x200000), centred selection (0x100000), wrapping
        // selection (0x80), and every move selecting (0x2000).
        setItems(rows, (short) -1, (short) -1, rightKey,
                 firstShow ? 4 : 0,
                 paintFlags | 0x2000 | 0x80 | 0x800 | 0x100000 | 0x200000,
                 0);
        // If row 0 is null or not selectable, nothing is selected.
        selectIndex(0, false);
    }

    /** Forget the cached title background (forces re-allocation next time). */
    static final void resetTitle()
    { titleScreen = null; }

    /**
     * Modal main-menu loop. Opens sub-menus as needed and returns the id
     * of the entry that ends the loop.
     */
    static final int runTitleMenu(boolean firstRun)
        throws IOException
    {
        // The background is loaded once and kept until resetTitle. If the resource has no handler
        // at 0, it stays null and loading repeats on the next call.
        if (titleScreen == null) {
            Game.showLoading(0, 0, 1);
            Font titleFont;
            if ((titleFont = ResourceTable.load("/title", null, null, 1).getFont(0)) != null) {
                titleScreen = new AnimatedSprite(titleFont);
                titleScreen.setFlag(32, true);
            }
            Game.loadAssets();
        }

        Game.menuScreen = null;

        Menu menu = new Menu();
        menu.overlay = titleScreen;

        if (firstRun) {
            Game.setMenu(titleScreen, 3);
            Game.startMenu(titleScreen, 60, 1, 1000);
        }

        short selectedId = -1;
        boolean rebuild = true;
        short inputKey;

        do {
            if (rebuild) {
                Game.setMenu(titleScreen, 3);
                // Paint flag 4 is passed only on the first build, since firstRun is cleared here.
                menu.buildMenu(mainMenuIds, (short) -22, 4096, firstRun);
                rebuild  = false;
                firstRun = false;
            }
            // lastSelected is static, so the cursor position carries over to later calls.
            menu.selectIndex(lastSelected, false);
            inputKey   = menu.run();
            lastSelected = menu.getSelectedIndex();

            // The loop repeats only while inputKey is -24. Ids 24 and 23 end it, 7 goes to the
            // exit confirmation, -103 ends it only if confirmed, and any other id opens a sub-menu
            // and loops.
            if (inputKey == -24) {          // selection made
                selectedId = menu.getSelectedItem().itemId;
                if (selectedId == 24 || selectedId == 23) {
                    inputKey = -1;
                } else if (selectedId == 7) {
                    inputKey = -22;
                } else if (selectedId == -103) {
                    if (confirmAction()) inputKey = -1;
                } else {
                    runSubMenu(selectedId, null, false, 4096);
                    // After sub-menu 8 returns, the row menu is rebuilt before the next run.
                    if (selectedId == 8) rebuild = true;
                }
            }

            if (inputKey == -22) {
                /* Ask for confirmation; anything but -24 keeps the loop going. */
                Game.setBusy(true);
                Game.flushInput();
                Menu confirm = new Menu();
                confirm.setSingleItem((short) 11, (short) -24, (short) -23, 0, 0);
                // A declined exit sets inputKey back to -24 to keep looping. A confirmed exit
                // leaves -22, and busy stays set.
                if (confirm.run() != -24) {
                    inputKey = -24;
                    Game.setBusy(false);
                    Game.flushInput();
                }
            }
        } while (inputKey == -24);

        // Returns the last picked id: 7 when exit came through entry 7, or an earlier pick or -1
        // when it came through the right soft key.
        return selectedId;
    }

    /** Asks for confirmation when extras are enabled; false otherwise. */
    static final boolean confirmAction()
    {
        if (Game.extrasEnabled) {
            Menu dialog = new Menu();
            dialog.setSingleItem((short) 52, (short) -24, (short) -23, 0, 0);
            Game.setBusy(true);
            Game.flushInput();
            if (dialog.run() == -24) {
                return true;
            }
            Game.setBusy(false);
            Game.flushInput();
            return false;
        }
        return false;
    }

    /**
     * Static dispatcher: given a menu-choice id, open the corresponding
     * sub-menu modally.
     */
    static final void runSubMenu(int choiceId, Node overlay, boolean animate, int paintFlags)
    {
        // Busy is set from 0x40 before and after the sub-menu, so any change the sub-menu makes is
        // undone. Unknown ids only do this and flush input.
        boolean hadBusy = (paintFlags & 0x40) != 0;
        Game.setBusy(hadBusy);
        Game.flushInput();

        if (choiceId == 8) {
            runSelectionList(overlay, animate, paintFlags);
        } else if (choiceId == 19) {
            runOptionsMenu(overlay, animate, paintFlags);
        } else if (choiceId == 2) {
            showAppInfo(overlay, animate, paintFlags);
        } else if (choiceId == 24) {
            runYesNoMenu(overlay, animate, paintFlags);
        }

        Game.setBusy(hadBusy);
        Game.flushInput();
    }

    /**
     * Option selection list. Choosing the entry with id 4 asks for
     * confirmation and then resets the resource table.
     */
    static final void runSelectionList(Node overlay, boolean animate, int paintFlags)
    {
        int visibleCount = 0;

        /* Only options whose kind matches the mask (2 with flag 0x40, else 1) are listed. */
        int i;
        int flagMask = ((paintFlags & 0x40) != 0) ? 2 : 1;
        for (i = 0; i < ResourceTable.optionTypes.length; i++) {
            if ((ResourceTable.optionTypes[i] & flagMask) != 0) visibleCount++;
        }

        int outIdx = 0;
        MenuItem[] rows = new MenuItem[visibleCount];

        // The counting pass and this pass must use the same mask, and optionChoices and optionTypes
        // must have equal length, or rows comes out the wrong size.
        for (i = 0; i < ResourceTable.optionChoices.length; i++) {
            if ((ResourceTable.optionTypes[i] & flagMask) != 0) {
                rows[outIdx] = new MenuItem(2, 2, 2, 2);

                if (ResourceTable.optionChoices[i] == null) {
                    rows[outIdx].initText(i, ResourceTable.optionTitles[i], 664576);
                    rows[outIdx].setActions((short) -24, (short) -1);
                } else {
                    rows[outIdx].initOption(i, 664576);
                }
                outIdx++;
            }
        }

        Menu list = new Menu();
        list.setItems(rows, (short) 8, (short) -1, (short) -23,
                      animate ? 4 : 0,
                      paintFlags | 0x2000 | 0x80 | 0x100000,
                      2);
        list.overlay = overlay;

        short inputKey = -1;
        int pickIndex = 0;

        // -24 is handled and turned back into -1, so the list runs again with the same pickIndex.
        // Any other result ends it.
        while (inputKey == -1) {
            list.selectIndex(pickIndex, false);
            inputKey  = list.run();
            pickIndex = list.getSelectedIndex();

            if (inputKey == -24) {
                MenuItem selected;
                if ((selected = list.getPendingItem()).itemId == 4) {
                    Game.setBusy(false);

                    if (selected.itemId == 4) {
                        Game.flushInput();
                        boolean confirmed = runPrompt((short) 12, paintFlags, list);
                        Game.setBusy(false);
                        if (confirmed) {
                            // The list is made the current menu while resetAll runs, then the
                            // previous menu is put back.
                            Node saved = Game.currentMenu();
                            Game.setMenu(list, 0);
                            ResourceTable.resetAll(Game.midlet);
                            Game.setMenu(saved, 0);
                        }
                    }
                    Game.flushInput();
                }
                inputKey = -1; // re-enter loop
            }
        }

        if (animate) {
            list.onShow(4);
        }
    }

    /**
     * Info panel showing the MIDlet name and version (from the
     * application properties, with text-id fallbacks) and text id 5.
     */
    static final void showAppInfo(Node overlay, boolean animate, int paintFlags)
    {
        MenuItem[] rows = new MenuItem[3];

        /* Row 0: app name (from JAD or text resource fallback) */
        rows[0] = new MenuItem(2, 2, 2, 2);
        String appName;
        if ((appName = Game.midlet.getAppProperty("MIDlet-Name")) == null) {
            rows[0].initText(0, (short) 3, 655360);
        } else {
            rows[0].initObject(0, TextLoader.encodeString(appName, null, 0), 655360);
        }

        /* Row 1: version, prefixed by text id 4 and followed by text id 51 on extras builds. */
        String version;
        if ((version = Game.midlet.getAppProperty("MIDlet-Version")) != null) {
            // The buffer holds text 4, a separator, and the version, plus one separator and text
            // 51 on extras builds. Example: 7 + 5 ("1.0.2") + 1 = 13, and with a 3-character text
            // 51, 13 + 4 = 17.
            int size = TextLoader.getTextLength(4) + version.length() + 1;
            if (Game.extrasEnabled) {
                size += TextLoader.getTextLength(51) + 1;
            }

            // Each call writes at TextLoader.lastLength + 1, as left by the call before, so the
            // order of these calls must be kept.
            Object label = TextLoader.encodeString(version,
                    TextLoader.copyStringBytes(4, TextLoader.growByteArray(null, size), 0),
                    TextLoader.lastLength + 1);
            if (Game.extrasEnabled) {
                label = TextLoader.copyStringBytes(51, label, TextLoader.lastLength + 1);
            }
            rows[1] = new MenuItem(2, 2, 2, 2);
            rows[1].initObject(0, label, 655360);
        } else {
            // A null row is skipped by layout and painting, leaving a two-row panel.
            rows[1] = null;     // app built w/o version property
        }

        rows[2] = new MenuItem(2, 2, 2, 2);
        rows[2].initText(0, (short) 5, 655360);

        Menu dialog = new Menu();
        dialog.overlay = overlay;
        dialog.setItems(rows, (short) 2, (short) -1, (short) -23,
                        animate ? 4 : 0, paintFlags, 2);
        dialog.run();

        if (animate) {
            dialog.onShow(4);
        }
    }

    /**
     * Options panel with 23 rows: text rows, 16 sprite poses each with a
     * caption, and a group of four sprite frames each with a caption.
     */
    static final void runOptionsMenu(Node overlay, boolean animate, int paintFlags)
    {
        // 2 + 16 + 1 + 1 + 3 = 23 rows; the size must match the rowIndex increments below. No row
        // carries 0x2000, so up and down page the panel instead of moving a selection.
        MenuItem[] rows = new MenuItem[23];

        int rowIndex = 0;

        rows[rowIndex] = new MenuItem(2); rows[rowIndex].initText(0, (short) 53, 655360); rowIndex++;

        rows[rowIndex] = new MenuItem(2); rows[rowIndex].initText(0, (short) 44, 131072); rowIndex++;

        /* 16 rows of "[sprite pose] [caption]" */
        int i;
        for (i = 1; i <= 16; i++) {
            AnimatedSprite sprite = new AnimatedSprite(BrickLevel.capsuleSprites);
            sprite.reset();
            sprite.setPose(i - 1, true, false);

            MenuItem[] parts = new MenuItem[2];
            parts[0] = new MenuItem();
            parts[0].initSprite(0, sprite, 0);
            parts[1] = new MenuItem(0, 0, 2, 0);
            // Captions use text ids 28 to 43 for poses 0 to 15.
            parts[1].initText(0, (short) (27 + i), 0);

            rows[rowIndex] = new MenuItem(2);
            rows[rowIndex].initGroup(0, parts, 721024);
            rowIndex++;
        }

        rows[rowIndex] = new MenuItem(2); rows[rowIndex].initText(0, (short) 20, 131072); rowIndex++;

        /* One row grouping a heading and four "[sprite frame] [caption]" cells. */
        MenuItem[] group = new MenuItem[5];
        group[0] = new MenuItem();
        group[0].initText(0, (short) 54, 0);
        for (i = 1; i < 5; i++) {
            AnimatedSprite sprite = new AnimatedSprite(Game.helpSprites);
            sprite.reset();
            sprite.frameIndex = (byte) i;
            MenuItem[] parts = new MenuItem[2];
            parts[0] = new MenuItem();
            parts[0].initSprite(0, sprite, 0);
            parts[1] = new MenuItem(0, 0, 2, 0);
            parts[1].initText(0, (short) (55 + i - 1), 0);
            group[i] = new MenuItem(2);
            group[i].initGroup(0, parts, 65536);
        }
        rows[rowIndex] = new MenuItem(2); rows[rowIndex].initGroup(0, group, 655360); rowIndex++;

        rows[rowIndex] = new MenuItem(2); rows[rowIndex].initText(0, (short) 59, 655360); rowIndex++;
        rows[rowIndex] = new MenuItem(2); rows[rowIndex].initText(0, (short) 21, 131072); rowIndex++;
        // The last row does not advance rowIndex, so rowIndex ends at 22.
        rows[rowIndex] = new MenuItem(2); rows[rowIndex].initText(0, (short) 60, 655360);

        Menu menu = new Menu();
        menu.overlay = overlay;
        menu.setItems(rows, (short) 19, (short) -1, (short) -23,
                      animate ? 4 : 0, paintFlags, 2);
        menu.run();

        if (animate) {
            menu.onShow(4);
        }
    }

    /**
     * Two-choice dialog. Returns 25 when the first row is picked, 26 when
     * the second row is picked and then confirmed, -1 otherwise.
     */
    static final short runYesNoMenu(Node overlay, boolean animate, int paintFlags)
    {
        MenuItem[] rows = new MenuItem[2];

        rows[0] = new MenuItem(2, 2, 2, 2);
        rows[0].initText(25, (short) 25, 664576);
        rows[1] = new MenuItem(2, 2, 2, 2);
        rows[1].initText(26, (short) 26, 664576);

        Menu dialog = new Menu();
        dialog.overlay = overlay;
        dialog.setItems(rows, (short) 24, (short) -24, (short) -23,
                        animate ? 4 : 0,
                        paintFlags | 0x2000, 2);
        dialog.selectIndex(0, false);

        short choice = -1;
        while (choice == -1) {
            choice = dialog.run();

            // Row 1 needs a confirmation; if declined, the dialog runs again. Any result other
            // than -24 ends the loop with -1.
            if (choice == -24) {
                choice = -1;
                if (dialog.getSelectedItem().itemId == 26) {
                    Game.setBusy(false);
                    Game.flushInput();
                    if (runPrompt((short) 27, paintFlags, null)) {
                        return 26;   // confirmed
                    }
                    Game.setBusy(false);
                    Game.flushInput();
                } else {
                    return 25;
                }
            }
        }
        return -1;
    }

    /** Single prompt dialog; true when confirmed with -24. */
    static final boolean runPrompt(short promptMsgId, int paintFlags, Node overlay)
    {
        Menu prompt = new Menu();
        prompt.overlay = overlay;
        prompt.setSingleItem(promptMsgId, (short) -24, (short) -22, 0,
                             paintFlags);
        return prompt.run() == -24;
    }

    /** Picker over TextLoader's entries; the choice is stored as setting 3. */
    static final void runLanguageList(Node overlay)
    {
        MenuItem[] rows = new MenuItem[TextLoader.languageCount];

        for (int i = 0; i < TextLoader.languageCount; i++) {
            rows[i] = new MenuItem();
            rows[i].initObject(i, TextLoader.values[i], 140288);
        }

        Menu list = new Menu();
        list.setItems(rows, (short) -1, (short) -24, (short) -1, 0,
                      1187968, 2);
        list.overlay = overlay;
        // The stored setting is used as the start index; an index outside the rows array throws.
        list.selectIndex(ResourceTable.getOption(3), false);
        list.run();
        // Whatever is selected when the list closes is stored, so this is -1 if no row is
        // selected.
        ResourceTable.setOption(3, list.getSelectedIndex());
    }
}
