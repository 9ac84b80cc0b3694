/*
 * Loads and saves persistent records according to the store number in Graphics.currentStore.
 * loadFromRms decodes a raw record into static application state. Stores 1, 2, 3, 4 and 7 open the
 * bytes with Graphics.open, read from the shared Graphics.in stream and close it in a finally
 * block, so the close runs even when reading fails. Read failures come back as DecodeException
 * with code 5, and an IOException gets a message about incompatible older data. serialize is the
 * saving side for the same store numbers, while store 5 is only ever loaded.
 */
import java.io.IOException;

public final class RmsStorage {
	/**
	 * Dispatches on Graphics.currentStore. A null or empty record leaves state unchanged, except for store
	 * 6, which passes raw through as is.
	 */
	public static final void loadFromRms(byte[] raw) {
		// The store must be chosen before this call, and the same value picks the serializer in
		// serialize.
		switch (Graphics.currentStore) {
		case 1:
			if (raw == null || raw.length == 0) {
				return;
			} else {
				byte[] buffer = raw;
				(new StringBuffer()).append("Loading from RMS ").append(raw.length).append(" bytes").toString();

				try {
					// Graphics.open must run before any read from Graphics.in.
					Graphics.open(buffer);
					Guid.text = Graphics.in.readUTF();
				} catch (IOException e) {
					// IOException is caught first so it gets the more specific message, and
					// anything else falls to the generic catch.
					throw new DecodeException("Failed to load GUID from RMS. Probably incompatible data from an old version", 5);
				} catch (Exception e) {
					throw new DecodeException("Failed to load GUID from RMS", 5);
				} finally {
					Graphics.close();
				}

				return;
			}
		case 2:
			if (raw == null || raw.length == 0) {
				return;
			} else {
				byte[] buffer = raw;
				(new StringBuffer()).append("Loading from RMS ").append(raw.length).append(" bytes").toString();

				try {
					Graphics.open(buffer);
					// RecentEntries.load reads from the stream that Graphics.open has just set up.
					RecentEntries.load();
				} catch (Exception e) {
					throw new DecodeException("Error loading HistoryList from RMS", 5);
				} finally {
					Graphics.close();
				}

				return;
			}
		case 3:
			if (raw == null || raw.length == 0) {
				return;
			} else {
				byte[] buffer = raw;
				(new StringBuffer()).append("Loading from RMS ").append(raw.length).append(" bytes").toString();

				try {
					Graphics.open(buffer);
					PersistentSettings.load();
				} catch (IOException e) {
					throw new DecodeException("Failed to load the personal data  from RMS. Probably incompatible data from an old version", 5);
				} catch (Exception e) {
					throw new DecodeException("Failed to load the personal data  from RMS.", 5);
				} finally {
					Graphics.close();
				}
			}
			break;
		case 4:
			if (raw == null || raw.length == 0) {
				return;
			} else {
				byte[] buffer = raw;
				(new StringBuffer()).append("Loading from RMS ").append(raw.length).append(" bytes").toString();

				try {
					Graphics.open(buffer);
					// The fields that follow depend on the record's version: above 1 one boolean
					// is read and dropped, and above 3 busy and paused follow, so version 1 reads
					// one boolean, versions 2 and 3 read two, and version 4 reads four.
					int version = Graphics.readVersion();
					Options.enabled = Graphics.in.readBoolean();
					if (version > 1) {
						Graphics.in.readBoolean();
					}

					if (version > 3) {
						boolean busy = Graphics.in.readBoolean();
						boolean paused = Graphics.in.readBoolean();
						Options.setBusy(busy);
						Options.setPaused(paused);
					}
				} catch (IOException e) {
					throw new DecodeException("Failed to load the Options from RMS. Probably incompatible data from an old version", 5);
				} catch (Exception e) {
					throw new DecodeException("Failed to load GUID from RMS", 5);
				} finally {
					Graphics.close();
				}

				return;
			}
		case 5:
			if (raw == null) {
				return;
			} else if (raw.length == 0) {
				return;
			} else {
				byte[] buffer = raw;
				(new StringBuffer()).append("Loading from RMS ").append(raw.length).append(" bytes").toString();

				try {
					// A DecodeException with code 5 from the first pass triggers one retry with
					// the flag set to true; a failure in the retry propagates, and other codes are
					// rethrown at once.
					AppPersistenceLoader.loadFromRecord(buffer, false);
				} catch (DecodeException e) {
					if (e.code == 5) {
						AppPersistenceLoader.loadFromRecord(buffer, true);
					} else {
						throw e;
					}
				}
				break;
			}
		case 6:
			// Hands raw straight to Graphics.restore, null or empty included.
			Graphics.restore(raw);
			return;
		case 7:
			if (raw != null && raw.length != 0) {
				byte[] buffer = raw;
				(new StringBuffer()).append("Loading from RMS ").append(raw.length).append(" bytes").toString();

				try {
					Graphics.open(buffer);
					// Reads busy and paused only when Config.optionsPresent is set; otherwise the
					// record is opened and closed unread.
					if (Config.optionsPresent) {
						boolean busy = Graphics.in.readBoolean();
						boolean paused = Graphics.in.readBoolean();
						Options.setBusy(busy);
						Options.setPaused(paused);
					}
				} catch (IOException e) {
					throw new DecodeException("Failed to load the Options from RMS. Probably incompatible data from an old version", 5);
				} catch (Exception e) {
					throw new DecodeException("Failed to load GUID from RMS", 5);
				} finally {
					Graphics.close();
				}
				break;
			}

			return;
		case 8:
			// Store 8 does not exist (stores run 1 to 7), so the record leaves the state unchanged.
			break;
		}

	}

	/**
	 * Returns the bytes for the current store, matching what loadFromRms reads; store 5 throws
	 * IllegalStateException because it is load-only.
	 */
	public static final byte[] serialize() {
		switch (Graphics.currentStore) {
		case 1:
			return GuidGenerator.generateGuidBytes();
		case 2:
			return HistorySerializer.snapshot();
		case 3:
			return PersonalDataSerializer.serializeState();
		case 4:
			return SettingsSerializer.serializeSettings();
		case 5:
			throw new IllegalStateException(
					"AppPersistence should not be used for saving, but only for loading. It is used for backwards compatibility with previous versions.");
		case 6:
			return Graphics.saveRaw();
		case 7:
			return BusyPausedSerializer.serialize();
		case 8:
			// Store 8 does not exist, so like an unknown store it has nothing to save.
			return null;
		default:
			// Unknown stores have nothing to save.
			return null;
		}
	}
}
