package javax.wireless.messaging;

/**
 * Stand-in for JSR-120's Message, which the emulator lacks: only what the program uses.
 */
public interface Message {
}
