/**
 * Widget carrying an optional label, using the theme's label layout and a padding of 1.
 */
public final class NamedItem extends Widget {
    public String label = null;

    public NamedItem() {
        this.layout = Graphics.painterFactory.createLabelPainter();
        this.padding = 1;
    }

    public NamedItem(String label) {
        this();
        this.label = label;
    }
}
