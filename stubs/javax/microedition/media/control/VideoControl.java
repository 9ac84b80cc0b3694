package javax.microedition.media.control;

import javax.microedition.media.MediaException;

/**
 * Stand-in for the camera's MMAPI video control (JSR-135), which the emulator lacks: only the
 * members the program calls. The camera stand-in's player implements it.
 */
public interface VideoControl extends GUIControl {
    int USE_DIRECT_VIDEO = 1;

    Object initDisplayMode(int mode, Object arg);

    void setDisplayLocation(int x, int y);

    void setDisplaySize(int width, int height) throws MediaException;

    void setVisible(boolean visible);

    byte[] getSnapshot(String imageType) throws MediaException;
}
