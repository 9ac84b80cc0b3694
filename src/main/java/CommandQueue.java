/**
 * Keeps the command bar entries and lays them out in visible slots.
 */
public final class CommandQueue {

    /* Number of visible slots and index of the centre slot */
    public static int count, middle;
    
    /* Entry keys, title message indices and commands */
    private static int[] queueKeys = new int[8];
    /**
     * At most eight entries fit, and enqueue checks no bound.
     */
    private static int[] titleIds = new int[8];
    private static Action[] commands = new Action[8];
    
    /* Selected entry, entry in the first slot, entry in the centre slot */
    private static int current, startIndex, highlight;
    
    /* Number of entries */
    private static int size;
    
    /* Flags that change which slot is raised */
    private static boolean locked = false, paused = false;

    /**
     * Computes the slot layout; always uses three slots.
     * @param value not used
     */
    public static final void initLayout(int value) {

        /* Slot count and vertical offsets of raised and normal slots */
        middle = ((count 
                = 3) / 2);
        // count is always 3 and middle is always 1. topMargin is 2 only when heights[8] leaves room
        // above heights[9] and the font.
        CommandBarLayout.slotCenters = new int[count];
        CommandBarLayout.topMargin = Graphics.heights[8] - 
            Graphics.heights[9] - Graphics.fontHeight(
                Fonts.barFont) - 2 
            > 0 ? 2 : 
            0;

        CommandBarLayout.raisedY = Graphics.areaY 
            + CommandBarLayout.topMargin;
        // Normal slots sit below raised ones by half of heights[9] minus heights[11].
        CommandBarLayout.normalY = CommandBarLayout.raisedY 
            + (Graphics.heights[9] 
            - Graphics.heights
                [11] 
            >> 1);

        /* Horizontal centre of each slot */
        CommandBarLayout.slotWidth = Graphics.areaWidth / count;
        // Example: areaX 0 and areaWidth 240 give a size of 80, centres of 40, 120 and 200, and a
        // rowSpacing of 26.
        int center = Graphics.areaX + Graphics.areaWidth / 2;
        CommandBarLayout.slotCenters[middle] = center;
        // value is reused as the step counter, and its argument is never read.
        value = 1;
        while (value <= middle) {
            CommandBarLayout.slotCenters[middle + value] = center + value * CommandBarLayout.slotWidth;
            CommandBarLayout.slotCenters[middle - value] = center - value * CommandBarLayout.slotWidth;
            value++;
        }

        Graphics.rowSpacing = CommandBarLayout.slotWidth / 3;
        // The hit region arrays are reallocated with one entry per slot.
        HitRegions.xs = new int[count];
        HitRegions.ys = new int[count];
        HitRegions.widths = new int[count];
        HitRegions.heights = new int[count];
    }

    /**
     * Appends an entry.
     * @param key entry key
     * @param value index of the entry's title message
     * @param action command run for the entry, may be null
     */
    public static final void enqueue(int key, int value, Action action) {
        queueKeys[size] = key;
        titleIds[size] = value;
        commands[size] = action;
        ++size;
    }

    /**
     * Positions the visible entries and sets up the hit regions.
     */
    public static void runAll() {
        int position = CommandQueue.highlight;
        int pos = 0;
        
        // The first slot shows the entry middle steps before the centre one
        if (size > 1) {
            // Steps back middle entries with wrap, so size 5 and highlight 0 give startIndex 4.
            // With one entry, startIndex is left as is.
            while (pos < middle) {
                position = (position == 0 
                        ? size - 1 
                        : position - 1);
                pos++;
            }
            pos = position;
            startIndex = pos;
        }

        if (size > 1) {
            
            // One hit region per slot
            for (pos = 0; pos < count; pos++) {
    
                // Regions are appended, so the count must be cleared first, as populate and
                // rebuild do through clear.
                HitRegions.addRegion(slotX(pos), 
                        Graphics.areaY, Graphics.areaWidth / count, Graphics.areaHeight);
            }
        } else {
            
            // A single entry uses the centre slot
            HitRegions.addRegion(slotX(pos 
                    = middle), Graphics.areaY, Graphics.areaWidth / count, Graphics.areaHeight);
        }
        
        // Bounds of the back area at the bottom
        pos = 320 - Graphics.heights[5];
        // The back area hangs from a fixed bottom edge at 320 and is heights[5] tall.
        HitRegions.backX = 0;
        HitRegions.backY = pos;
        HitRegions.backWidth = Graphics.widths[5];
        HitRegions.backHeight = Graphics.heights[5];
    }

    /**
     * Removes all entries and resets the positions.
     */
    public static final void clear() {
        
        for (int i = 0; i < size; i++) {
            if (commands[i] != null) {
                // Commands are dropped so the queue keeps no references, and null entries are
                // skipped.
                commands[i] = null;

            } else {
                new StringBuffer().append("Command null at ").append(i).append(". Ignore.").toString();
            }
        }
        // All positions return to entry 0 and the hit regions are emptied. runAll must follow to
        // rebuild them.
        size = 0;
        current = 0;
        startIndex = (highlight = 0);
        Graphics.setDirty(false);
        HitRegions.count = 0;
    }

    /**
     * Fills the queue with the standard entries.
     */
    public static final void populate() {
        CommandQueue.clear();
        // Entry order sets the wrap order. The first entry has no command, so executeCurrent
        // returns false for it.
        enqueue(0, 19, null);
        enqueue(7, 18, new SetValueCommand(1));
        enqueue(9, 15, new DeleteCommand(false));
        enqueue(10, 16, new DeleteCommand(true));
        enqueue(8, 14, new SelectCommand());
        runAll();
    }

    /**
     * Fills the queue with the single empty entry.
     */
    public static final void rebuild() {

        clear();
        enqueue(0, 19, null);
        runAll();
    }

    /**
     * Draws the entry left of the first slot.
     */
    public static void drawPrevious() {
        // Example: with five entries and startIndex 4, the previous entry is 3, drawn one slot
        // width left of the first slot.
        IndicatorPainter.drawSlot(previousIndex(startIndex), 
                getSlotPosition(startIndex) - CommandBarLayout.slotWidth, CommandBarLayout.normalY);
    }

    /**
     * Draws the entry right of the last slot.
     */
    public static void drawNext() {
        // The next entry is count steps past startIndex, drawn one slot width right of the last
        // slot. With five entries and startIndex 4, it is entry 2.
        IndicatorPainter.drawSlot(advanceBy(startIndex, count), 
            getSlotPosition(advanceBy(startIndex, count - 1)) + CommandBarLayout.slotWidth, CommandBarLayout.normalY);
    }

    /**
     * Draws the visible entries.
     */
    public static void drawAll() {

        if (size > 1) {

            int currentSlot = startIndex;
            for (int i = 0; i < count; i++) {
                IndicatorPainter.drawIndicator(currentSlot);
                currentSlot = nextIndex(currentSlot);
            }

        } else {
            // With zero or one entry, only entry 0 is drawn.
            IndicatorPainter.drawIndicator(0);
        }
    }

    /**
     * Draws the title of the centre entry, truncated to fit.
     */
    public static void drawTitle() {
        
        // The width leaves widths[12] plus 2 on each side and 2 more. areaWidth 240 with
        // widths[12] of 10 gives 214.
        String output = 
            Graphics.truncate(Graphics.messages[titleIds
            [highlight]], 
                Graphics.areaWidth - ((2 + Graphics.widths[12]) << 1) - 2, 
                    "..", Fonts.barFont);
        
        Graphics.drawString(output, 
                Graphics.areaX + (Graphics.areaWidth >> 1), 
                    Graphics.areaY + Graphics.areaHeight, Graphics.BOTTOM_CENTER, false, 
                        Fonts.barFont);
    }

    /**
     * Moves all positions one entry forward.
     */
    public static void advance() {
        // All three move together, so the selection keeps its offset from the centre slot.
        current = nextIndex(current);
        startIndex = nextIndex(startIndex);
        highlight = nextIndex(highlight);
    }

    /**
     * Moves all positions one entry back.
     */
    public static void retreat() {
        current = previousIndex(current);
        startIndex = previousIndex(startIndex);
        highlight = previousIndex(highlight);
    }

    /**
     * Runs the command of the selected entry.
     * @return true if the entry has a command
     */
    public static boolean executeCurrent() {
        if (commands[current] != null) {
            try {
                // A failing command is swallowed, and the method still returns true.
                commands[current].execute();

            } catch (Exception e) {
                new StringBuffer().append("Failed to execute command: ").append(commands[current]).toString();
            }
            return true;
        }
        return false;
    }

    /**
     * Selects the entry in the given slot.
     * @param key slot index
     */
    public static void select(int key) {
        // Example: with five entries, startIndex 4 and slot 2, entry 1 is selected.
        current = advanceBy(startIndex, key);
    }

    /**
     * Returns the next entry index, wrapping around.
     * @param index entry index
     */
    private static int nextIndex(int index) {
        // With one entry this always gives 0.
        return index == size - 1 ? 0 : index + 1;
    }

    /**
     * Returns the previous entry index, wrapping around.
     * @param i entry index
     */
    private static int previousIndex(int i) {
        return i == 0 ? size - 1 : i - 1;
    }

    /**
     * Moves forward by the given number of entries, wrapping around.
     * @param start starting entry index
     * @param steps number of steps
     */
    private static int advanceBy(int start, int steps) {
        int result = start;
        for (int i = 0; i < steps; i++) {
            result = nextIndex(result);
        }
        return result;
    }

    /**
     * Returns the number of entries.
     * @return entry count
     */
    public static final int size() {
        return size;
    }

    /**
     * Returns the left edge of a slot.
     * @param index slot index
     */
    private static int slotX(int index) {
        // Multiplying before dividing keeps the edges exact: a width of 240 gives 0, 80 and 160.
        return Graphics.areaX + index * Graphics.areaWidth / count;
    }

    /**
     * Sets the paused flag.
     * @param paused new flag value
     */
    public static void setPaused(boolean paused) {
        CommandQueue.paused = paused;
    }

    /**
     * Returns the paused flag.
     * @return true if paused
     */
    public static boolean isPaused() {
        return paused;
    }

    /**
     * Tells whether the entry is the selected one.
     * @param index entry index
     * @return true if selected
     */
    public static boolean isCurrent(int index) {
        if (current == index) {
            return true;
        }
        return false;
    }

    /**
     * Returns the horizontal centre of the slot showing the entry.
     * @param index entry index
     * @return slot centre
     */
    public static int getSlotPosition(int index) {
        // Only visible entries have a slot. For any other index, slot stays -1 and the table
        // access throws, so callers must pass visible entries.
        int slot = -1;
        int k = 0;
        int i = startIndex;

        if (size > 1) {

            // Find the slot showing the entry
            while (k < count && i != index) {
                i = nextIndex(i);
                k++;
            }
            if (i == index) {
                slot = k;
            }
        } else {
            slot = middle;
        }
        return CommandBarLayout.slotCenters[slot];
    }

    /**
     * Returns the vertical offset of the entry's slot.
     * @param index entry index
     */
    public static int getSlotY(int index) {
        // The centre entry gets the raised offset unless locked, and so does the selected entry
        // while paused. All other entries use the normal offset.
        if ((isSelected(index) && !locked) 
                || (isCurrent(index) && paused)) {
            return CommandBarLayout.raisedY;
        } else {
            return CommandBarLayout.normalY;
        }
    }

    /**
     * Returns the key of an entry.
     * @param index entry index
     */
    public static int getKey(int index) {
        return queueKeys[index];
    }

    /**
     * Sets the locked flag.
     * @param value new flag value
     */
    public static void setLocked(boolean value) {
        locked = value;
    }

    /**
     * Returns the locked flag.
     * @return true if locked
     */
    public static boolean isLocked() {
        return locked;
    }

    /**
     * Tells whether the entry is in the centre slot.
     * @param index entry index
     */
    public static boolean isSelected(int index) {
        if (highlight == index) {
            return true;
        }
        return false;
    }
}
