/**
 * Three integer fields, all zero on construction.
 */
public final class Triple
{
	public int count = 0;

	public int total = 0;

	public int dataCodewords = 0;

	public Triple(){
	}
}
