/**
 * What LinkParser found in the last text it parsed.
 */
public final class ResultInfo {
	public static byte linkKind;
}
