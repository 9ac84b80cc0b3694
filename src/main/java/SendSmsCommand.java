public final class SendSmsCommand extends AbstractScreen {
    private String number;
    private String text;
    
    public SendSmsCommand(String number, String text, int x, int y) {
        super(x, y);
        this.number = number;
        this.text = text;
    }
    
    /**
     * A sent message keeps originX and Fonts.textFont. An unsent one switches to originY. Any
     * exception also switches to Fonts.errorFont, and a SecurityException shows a message
     * without the number.
     */
    public final void execute() {
        int iconIndex = 7;
        int iconMode = 18;
        int iconType = Fonts.textFont;
        int centerY = super.originX;
        String message;
        
        try {
            // The message goes to the digits of the number, but the full number is shown.
            String digits = LinkParser.digitsOnly(number);
            boolean sent = Graphics.sendTextMessage(digits, text);
            
            if (sent) {
                message = Graphics.messages[72] + number;
            } else {
                message = Graphics.messages[74] + number;
                centerY = super.originY;
            }
            
            // The alternate icon is used only when the message was sent and originX is -1.
            if (centerY == -1 && sent) {
                iconIndex = 3;
                iconMode = 17;
            }
        } catch (SecurityException e) {
            message = Graphics.messages[73];
            iconType = Fonts.errorFont;
            centerY = super.originY;
        } catch (Exception e) {
            message = Graphics.messages[74] + number;
            iconType = Fonts.errorFont;
            centerY = super.originY;
        }
        Graphics.showAlert(message, iconIndex, iconMode, centerY, (byte)iconType, 16);
    }
}
