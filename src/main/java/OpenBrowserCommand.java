/*
 * The constructor builds a gateway URL from the scanned code, its symbology name, the installation
 * GUID, the user's gender, age, language and country, the client version and a local timestamp.
 * execute then opens that URL through Graphics.openUrl. If originX is not -1, execute starts a
 * transition first and shows a notice after a successful open. Otherwise it hands originX to
 * onDialogResult. Failures are reported as message screens that carry originY.
 */
import java.util.Calendar;

public final class OpenBrowserCommand extends MessageScreen
{
    /**
     * Built once in the constructor and read by execute.
     */
    private String url;
    
    /**
     * originX is both the state passed to beginTransition and onDialogResult and the switch that
     * enables the transition and notice; originY is the state passed along with error messages.
     */
    public OpenBrowserCommand(final String code, final int symbol, final int originX, final int originY) {
        super(originX, originY);
        final StringBuffer buffer = new StringBuffer("http://router.vendor.example/gwv4/gateway?BRAND=VENDOR&BTYPE=default");
        final Calendar instance = Calendar.getInstance();
        final StringBuffer timestamp = new StringBuffer();
        // Calendar months are zero based, hence the +1. The result is 12 digits: year, month, day,
        // hour of day, minute.
        timestamp.append(TextUtil.padNumber(instance.get(1), 4));
        timestamp.append(TextUtil.padNumber(instance.get(2) + 1, 2));
        timestamp.append(TextUtil.padNumber(instance.get(5), 2));
        timestamp.append(TextUtil.padNumber(instance.get(11), 2));
        timestamp.append(TextUtil.padNumber(instance.get(12), 2));
        String client = "NR_J2ME:" + Graphics.readProperty("MIDlet-Version");
        // A value longer than 20 characters keeps only its first 19.
        if (client.length() > 20) {
            client = client.substring(0, 19);
        }
        String age = Graphics.getAge();
        if (age == null) {
            age = "";
        }
        // These parameters follow the two fixed query parameters in a fixed order, each joined
        // with an ampersand.
        buffer.append("&").append("LTS=").append(Graphics.urlEncode(timestamp.toString()));
        buffer.append("&").append("CLI=").append(Graphics.urlEncode(client));
        buffer.append("&").append("GUID=").append(Graphics.urlEncode(Guid.text));
        buffer.append("&").append("SYMB=").append(Graphics.urlEncode(BarcodeDecoder.typeName(symbol)));
        buffer.append("&").append("CODE=").append(Graphics.urlEncode(code));
        buffer.append("&").append("GEND=").append(Graphics.urlEncode(Graphics.getGender()));
        // A null age becomes empty. Unlike the other values, age is appended without URL encoding.
        buffer.append("&").append("AGE=").append(age);
        buffer.append("&").append("LANG=").append(Graphics.urlEncode(Graphics.getLanguage()));
        buffer.append("&").append("CTRY=").append(Graphics.urlEncode(Graphics.getCountry()));
        this.url = buffer.toString();
    }
    
    public final void execute() {
        new StringBuffer().append("Redirecting to browser at ").append(this.url).toString();
        // An originX of -1 skips both the transition and the opened-URL notice.
        if (this.originX != -1) {
            TransitionGate.beginTransition(this.originX);
        }
        try {
            // When openUrl returns false, or originX is -1, control goes to onDialogResult with
            // originX instead of the notice.
            if (Graphics.openUrl(this.url) && this.originX != -1) {
                MessageScreen.showNotice(Graphics.messages[65]);
            }
            else {
                new StringBuffer().append("platformRequest shouldn't exit; nextState=").append(this.originX).toString();
                MessageScreen.onDialogResult(this.originX);
            }
        }
        catch (SecurityException e) {
            // SecurityException must be caught before Exception, its supertype, or this clause
            // would be unreachable.
            MessageScreen.showMessage(Graphics.messages[67], this.originY);
        }
        catch (Exception e) {
            // Other failures show the URL on its own line after the message.
            MessageScreen.showMessage(Graphics.messages[68] + "\n" + this.url, this.originY);
        }
    }
}
