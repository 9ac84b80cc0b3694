/**
 * Bundles the sampled image, bullseye layout and version data for one symbol. The constructor
 * copies the centre, ring corners, size, version and codeword figures into fields; bits is not set
 * by the constructor.
 */
public final class SymbolContext
{
    GrayImage matrix;
    BullseyeShape layout;
    VersionReader versionInfo;
    Vec2i origin;
    Vec2i[] ringCorners;
    int size;
    int version;
    int codewordCount;
    int codewordBits;
    byte[][] bits;
    
    public SymbolContext(final GrayImage matrix, final BullseyeShape layout, final VersionReader versionInfo) {
        this.matrix = matrix;
        this.versionInfo = versionInfo;
        this.layout = layout;
        this.origin = layout.center;
        this.ringCorners = layout.ringCorners;
        this.size = versionInfo.getSymbolSize();
        this.version = versionInfo.getVersion();
        this.codewordCount = versionInfo.getCodewordCount();
        this.codewordBits = versionInfo.getCodewordBits();
    }
}
