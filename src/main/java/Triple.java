/**
 * Three integer fields, all zero on construction.
 */
public final class Triple
{
	public int first = 0;

	public int second = 0;

	public int third = 0;

	public Triple(){
	}
}
