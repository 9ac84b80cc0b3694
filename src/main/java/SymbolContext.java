public final class SymbolContext
{
    GrayImage matrix;
    PieceShape layout;
    VersionReader versionInfo;
    Vec2i origin;
    Vec2i[] alignmentPatterns;
    int codewordsPerBlock;
    int version;
    int eccLevelBlocks;
    int eccBlockBytes;
    byte[][] bits;
    
    public SymbolContext(final GrayImage matrix, final PieceShape layout, final VersionReader versionInfo) {
        this.matrix = matrix;
        this.versionInfo = versionInfo;
        this.layout = layout;
        this.origin = layout.center;
        this.alignmentPatterns = layout.variantB;
        this.codewordsPerBlock = versionInfo.getCodewordsPerBlock();
        this.version = versionInfo.getVersion();
        this.eccLevelBlocks = versionInfo.getEccLevelBlocks();
        this.eccBlockBytes = versionInfo.getEccBlockBytes();
    }
}
