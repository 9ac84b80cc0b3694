/**
 * Consumes only event type 4, reading code, name, type and flags from CodeState and pushing a
 * screen chosen by type under a formatted title. Type 3 builds a DialCommand, type 4 a
 * SendSmsCommand, and every other type an OpenBrowserCommand.
 */
public final class CommandHandler implements EventHandler {
    public final boolean handleEvent(Widget item, int eventType) {
        if (eventType == 4) {
            // Comparing with Integer.MIN_VALUE tests the top bit of tag; marked items also call
            // handleMarkedItem when Config.markEnabled is on.
            boolean marked = (item.tag & 0x80000000) == Integer.MIN_VALUE;
            if (Config.markEnabled && marked) {
                Graphics.handleMarkedItem();
            }
            String value = CodeState.value;
            String code = CodeState.name;
            int msgType = CodeState.type;
            int decoder = CodeState.flags;
            new StringBuffer().append("Handling code: ").append(code).append("; name: ").append(value).append("; msgType: ").append(msgType).append("; decoder: ").append(decoder).toString();
            // Push direction is -1 while Options.visible and 1 otherwise; type 4 changes it to 3
            // only after its screen is built, so that screen receives the earlier value.
            int direction = Options.visible ? -1 : 1;
            String title;
            AbstractScreen screen;
            switch (msgType) {
                case 3: {
                    // A null or empty value falls back to code for the title.
                    String shown = (value != null && !value.equals("")) ? value : code;
                    title = Graphics.format(77, new String[]{shown});
                    screen = new DialCommand(code, direction, Graphics.getScreenIndex());
                    break;
                }
                case 4:
                    title = Graphics.format(71, new String[]{code});
                    screen = new SendSmsCommand(code, value, direction, Graphics.getScreenIndex());
                    direction = 3;
                    break;
                default:
                    title = Graphics.messages[66];
                    screen = new OpenBrowserCommand(code, decoder, direction, Graphics.getScreenIndex());
                    break;
            }
            Graphics.setTitle(title);
            Graphics.pushScreen(screen, direction);
            return true;
        }
        return false;
    }
}
