/**
 * count blocks of total codewords each, dataCodewords of them data. All zero on construction.
 */
public final class BlockGroup
{
	public int count = 0;

	public int total = 0;

	public int dataCodewords = 0;

	public BlockGroup(){
	}
}
