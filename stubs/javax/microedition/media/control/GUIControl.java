package javax.microedition.media.control;

import javax.microedition.media.Control;

/**
 * Stand-in for MMAPI's GUIControl (JSR-135), which the emulator lacks; VideoControl extends it.
 */
public interface GUIControl extends Control {
}
