/**
 * Command that shows a snapshot, decodes it and stores the result.
 */
public abstract class CaptureCommand extends Action {
    
    /* Image slot used as intermediate buffer */
    public static int snapshotIndex;
    
    /* Image slot shown on screen */
    public static int displayIndex;
   
    /* Shared mode value */
    public static int mode;
    
    /* Whether the snapshot is scaled to the maximum display size */
    private static boolean scaled = false;
    
    /* Value passed to the error message */
    int slot;
    
    public CaptureCommand(int slot) {
        this.slot = slot;
    }
    
    /**
     * Sets whether the snapshot is scaled to the maximum display size.
     */
    public static final void setScaled(boolean value) {
        scaled = value;
    }
    
    /**
     * Tells whether the snapshot is scaled to the maximum display size.
     * @return the scaling flag
     */
    public static boolean getScaled() {
        return scaled;
    }

    /**
     * Returns the image data; subclasses must override it.
     * @return image bytes
     */
    byte[] getImageBytes() {
        // The base version always throws, so every subclass that runs execute must override this.
        throw new IllegalArgumentException("method not implemented");
    }

    /**
     * Called once the snapshot is ready for display.
     */
    void prepare() {}

    /**
     * Continues after decoding.
     * @param x 0 after a successful decode, 1 otherwise
     */
    abstract void process(int x);

    /**
     * Releases and clears the display image slot.
     */
    void refreshDisplay() {
        Graphics.releaseSnapshot(CaptureCommand.displayIndex);
        Graphics.clearSnapshot(CaptureCommand.displayIndex);
    }

    /**
     * Called after {@link #prepare()}, before decoding.
     */
    void onFinish() {}
    
    /** {@inheritDoc} */
    public void execute() {
        byte[] data;
        String url;
        int x, y;
        int size;
        int[] sizes;
        
        /* Image to show and decode */
        data = getImageBytes();
        
        /* Store the image either through the snapshot slot or directly */
        if (Options.isPaused()) {
            // When paused, the image passes through the snapshot slot and is copied into the
            // display slot. The intermediate slot is released afterwards.
            size = CaptureCommand.displayIndex;
            Graphics.storeSnapshot(CaptureCommand.snapshotIndex, data);
            Graphics.setImageSize(size, Graphics.heights[CaptureCommand.snapshotIndex],
            Graphics.widths[CaptureCommand.snapshotIndex]);
            Graphics.selectSnapshot(CaptureCommand.snapshotIndex);
            Graphics.copyImage(CaptureCommand.snapshotIndex, size, 0, 0, Graphics.TOP_LEFT, 3);
            Graphics.releaseSnapshot(CaptureCommand.snapshotIndex);
        } else {
            
            final int bufferId = CaptureCommand.displayIndex;
            Graphics.storeSnapshot(bufferId, data);
        }
        
        // These are read after storing, so they describe the new image in the display slot.
        final int clipW = Graphics.widths[CaptureCommand.displayIndex];
        final int clipH = Graphics.heights[CaptureCommand.displayIndex];

        new StringBuffer().append("Snapshot has width = ").append(clipW).append(" and height = ")
                .append(clipH).toString();
        if (!scaled) {

            // Use the preset display size
            sizes = Graphics.getScaledSizes();
            x = sizes[2];
            y = sizes[3];
            
        } else if (Graphics.maxDisplayWidth * clipH 
                < clipW * Graphics.maxDisplayHeight) {
            
            // Wider than the display: fit to the width
            x = Graphics.maxDisplayWidth;
            // The cross-multiplied test avoids division. Example: a 640 x 480 image on a 240 x 320
            // display fits to width, with a height near 480 * 240 / 640 = 180.
            y = scaleSize(Graphics.maxDisplayHeight, clipH, Graphics.maxDisplayWidth, clipW);

        } else {
            // Otherwise fit to the height
            y = Graphics.maxDisplayHeight;
            // Equal aspect ratios also land here and fit to the height.
            x = scaleSize(Graphics.maxDisplayWidth, clipW, Graphics.maxDisplayHeight, clipH);
        }
    
        Graphics.setDisplaySize(CaptureCommand.displayIndex, x, y);
        Graphics.selectSnapshot(CaptureCommand.displayIndex);
        new StringBuffer().append("Snapshot ready for display w=").append(x).append(" h=").append(y)
                .toString();
        
        // prepare and then onFinish run before decoding, after the image is selected for display.
        prepare();
        onFinish();

        try {
            // On failure the error message is shown with slot, and process is never called.
            BarcodeDecoder.decode(data);

        } catch (BarcodeException e) {
            
            /* Decoding failed: show the error message */
            showMessage(Graphics.messages[93], slot);
            return;
        }

        if (BarcodeDecoder.type != 0) {
            
            /* A code was found: parse and store it */
            Graphics.setMode(14);
            ByteResult result = BarcodeDecoder.result;
            data = result.data;
            LinkParser.parseBytes(data);
            url = LinkParser.getRest();
            
            // An empty or missing rest falls back to the URL. The description is taken before url
            // is reloaded, so the stored url is always getUrl.
            if (url == null || "".equals(url)) {
                url = LinkParser.getUrl();
            }

            String urlDescription = url;
            url = LinkParser.getUrl();
            
            CodeState.store(
                url, urlDescription, LinkParser.getKind(), BarcodeDecoder.type);
        
            Graphics.flushDisplay();
            // On success process runs before the one-second pause. On failure it runs after the
            // shorter pause. In both cases it runs only with auto return.
            if (Graphics.isAutoReturn()) {
                process(0);
            }

            try {
                // An interrupt only shortens the pause.
                Thread.sleep(1000L);

            } catch (InterruptedException e) {
                // Interrupted; nothing left to do
            }

        } else {
            
            /* No code found */
            Graphics.setMode(15);

            try {
                Thread.sleep(200L);

            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if (Graphics.isAutoReturn()) {
                process(1);
            }
        }
    }

    /**
     * Shows an error alert with the fixed icon 7 and label 18.
     * @param statusText message text
     * @param next state the alert goes on to
     */
    final void showMessage(String statusText, int next) {
        
        int icon = 7;
        int label = 18;
        showMessageAt(statusText, icon, label, next);
    }

    /**
     * Shows an alert in the error font and sets the status.
     * @param statusText message text
     * @param icon icon image id
     * @param label soft-key label message id
     * @param next state the alert goes on to
     */
    static void showMessageAt(
            String statusText, int icon, int label, int next) {
        
        Graphics.showAlert(statusText, icon, label, next, 
                (byte) Fonts.errorFont, 16);
        Graphics.setMode(3);
    }
    
    /**
     * Scales a size as targetref * outsize / insize.
     * @param reference only its parity selects the rounding argument
     * @param targetref source size
     * @param outsize target size along the other axis
     * @param insize source size along the other axis
     * @return scaled size
     */
    private static final int scaleSize(int reference, int targetref, int outsize, int insize) {
        
        // Only the parity of reference matters: an even value passes 5 and an odd value passes 4.
        return (int) Graphics.scaleValue(
                (long) (targetref * outsize), (long) insize, reference % 2 == 0 ? 5: 4);
    }
}
