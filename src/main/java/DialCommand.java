/**
 * Dials the digits taken from the stored string by LinkParser.digitsOnly, first starting a
 * transition when originX is not -1. If Graphics.dial returns true, notice message 76 is shown and
 * nothing else runs; otherwise onDialogResult receives originX. A SecurityException shows message
 * 78, and any other exception shows message 79 followed by the string on a new line, both at
 * originY. The constructor hands x and y to MessageScreen, which supplies originX and originY.
 */
public final class DialCommand extends MessageScreen {

    private String url;

    public DialCommand(
        final String url, final int x, final int y ) { 
        super(x, y);

        this.url = url; 
    }

    public final void execute() {
        (new StringBuffer()).append("Redirecting to number ")
                .append(this.url).toString();
        if( this.originX != -1 ) {
            TransitionGate.beginTransition(this.originX);
        }

        if(Config.CELLULAR) {
        }

        try {
            boolean blocked;
            if( (blocked = Graphics.dial(
                    LinkParser.digitsOnly(this.url))) ) {

                MessageScreen.showNotice(
                        Graphics.messages[76]);
                return;
            }
            MessageScreen.onDialogResult(this.originX);
        } catch( SecurityException ex ) {
            String message = Graphics.messages[78];
            MessageScreen.showMessage(
                    message, this.originY);
        } catch( Exception ex ) {
            final String message =
                Graphics.messages[79]
                        + "\n" + this.url;
            MessageScreen.showMessage(
                    message, this.originY);
        }
    }
}
