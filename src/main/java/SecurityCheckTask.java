public final class SecurityCheckTask extends PositionedItem {
    private String fileName;
    private String expectedHash;
    
    public SecurityCheckTask(String fileName, String expectedHash, int x, int y) {
        super(x, y);
        this.fileName = fileName;
        this.expectedHash = expectedHash;
    }
    
    /**
     * A passing check keeps originX and selectedColor. A failing one switches to originY. Any
     * exception also switches to borderColor, and a SecurityException shows a message without the
     * file name.
     */
    public final void execute() {
        int iconIndex = 7;
        int iconMode = 18;
        int iconType = ToolbarStyle.selectedColor;
        int centerY = super.originX;
        String message;
        
        try {
            // Only the digits of the name are verified, but the full name is shown.
            String processedFileName = TextUtil.digitsOnly(fileName);
            boolean isValid = MainApp.verifyHash(processedFileName, expectedHash);
            
            if (isValid) {
                message = MainApp.messages[72] + fileName;
            } else {
                message = MainApp.messages[74] + fileName;
                centerY = super.originY;
            }
            
            // The alternate icon is used only when the check passed and originX is -1.
            if (centerY == -1 && isValid) {
                iconIndex = 3;
                iconMode = 17;
            }
        } catch (SecurityException e) {
            message = MainApp.messages[73];
            iconType = ToolbarStyle.borderColor;
            centerY = super.originY;
        } catch (Exception e) {
            message = MainApp.messages[74] + fileName;
            iconType = ToolbarStyle.borderColor;
            centerY = super.originY;
        }
        MainApp.showMessage(message, iconIndex, iconMode, centerY, (byte)iconType, 16);
    }
}
