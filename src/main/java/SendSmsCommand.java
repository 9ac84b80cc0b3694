public final class SendSmsCommand extends AbstractScreen {
    private String fileName;
    private String expectedHash;
    
    public SendSmsCommand(String fileName, String expectedHash, int x, int y) {
        super(x, y);
        this.fileName = fileName;
        this.expectedHash = expectedHash;
    }
    
    /**
     * A passing check keeps originX and Fonts.textFont. A failing one switches to originY. Any
     * exception also switches to Fonts.errorFont, and a SecurityException shows a message
     * without the file name.
     */
    public final void execute() {
        int iconIndex = 7;
        int iconMode = 18;
        int iconType = Fonts.textFont;
        int centerY = super.originX;
        String message;
        
        try {
            // Only the digits of the name are verified, but the full name is shown.
            String processedFileName = LinkParser.digitsOnly(fileName);
            boolean isValid = Graphics.verifyHash(processedFileName, expectedHash);
            
            if (isValid) {
                message = Graphics.messages[72] + fileName;
            } else {
                message = Graphics.messages[74] + fileName;
                centerY = super.originY;
            }
            
            // The alternate icon is used only when the check passed and originX is -1.
            if (centerY == -1 && isValid) {
                iconIndex = 3;
                iconMode = 17;
            }
        } catch (SecurityException e) {
            message = Graphics.messages[73];
            iconType = Fonts.errorFont;
            centerY = super.originY;
        } catch (Exception e) {
            message = Graphics.messages[74] + fileName;
            iconType = Fonts.errorFont;
            centerY = super.originY;
        }
        Graphics.showAlert(message, iconIndex, iconMode, centerY, (byte)iconType, 16);
    }
}
