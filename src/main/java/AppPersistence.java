/**
 * The flag of the legacy store 5, read by AppPersistenceLoader.
 */
public final class AppPersistence {
	public static boolean flag;
}
