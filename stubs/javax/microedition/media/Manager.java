package javax.microedition.media;

/**
 * Stand-in for MMAPI's Manager (JSR-135), ahead of the emulator's, whose createPlayer answers
 * null for every locator: "capture://video" gives the camera stand-in, other locators null as
 * before. Only the member the program calls.
 */
public final class Manager {
    private Manager() {
    }

    public static Player createPlayer(String locator) throws java.io.IOException, MediaException {
        return "capture://video".equals(locator) ? new CameraPlayer() : null;
    }
}
