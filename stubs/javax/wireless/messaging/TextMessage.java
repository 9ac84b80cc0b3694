package javax.wireless.messaging;

/**
 * Stand-in for JSR-120's TextMessage, which the emulator lacks: only the members the program
 * calls.
 */
public interface TextMessage extends Message {
    void setPayloadText(String text);

    String getPayloadText();
}
