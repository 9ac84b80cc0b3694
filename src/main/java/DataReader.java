/**
 * Captures image bytes through Graphics and, when some arrive, runs the inherited command on them
 * and then refreshes the display. The constructor begins capture, and prepare, process and
 * onFinish start, feed and stop frame capture.
 */
public final class DataReader extends CaptureCommand {
    private byte[] data = null;

    final byte[] getImageBytes() {
        return this.data;
    }

    final void process(int frame) {
        // Exceptions from a single frame are discarded rather than propagated.
        try {
            Graphics.processFrame(frame, false);
        } catch (Exception ignored) {
        }
    }

    final void onFinish() {
        Graphics.stopCapture();
    }

    final void prepare() {
        Graphics.startCapture();
    }

    public final void execute() {
        try {
            this.data = Graphics.captureImage();
        } catch (DecodeException e) {
            if (e.code == 3) {
                showError(Graphics.messages[89], this.slot);
                return;
            }
            throw e;
        }
        if (Graphics.isCancelled()) {
            showError(Graphics.messages[88], this.slot);
            return;
        }
        // refreshDisplay runs even when super.execute throws; no data switches Graphics to mode 1
        // instead.
        if (this.data != null) {
            try {
                super.execute();
            } finally {
                refreshDisplay();
            }
        } else {
            Graphics.setMode(1);
        }
    }

    private static final void showError(String message, int slot) {
        Graphics.showAlert(message, 7, 18, slot, (byte) Fonts.errorFont, 16);
        Graphics.setMode(3);
    }

    public DataReader(int mode) {
        super(1);
        Graphics.beginCapture();
    }
}
