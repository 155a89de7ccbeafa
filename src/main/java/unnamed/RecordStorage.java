/*
 * Persists client data in four MIDP record stores: swordRMS holds small keyed settings, srcRMS
 * holds resource records behind an 8-byte version and count header, imgRMS holds packed 13-byte
 * image entries, and sprRMS holds sprite records. Each store sits in a slot of one shared static
 * array and is opened lazily by ensureStoreOpen. When a content store is created, its first record
 * (id 1) is seeded as a zero header. Versions are cached in static fields, and saving a different
 * version deletes and recreates that store, so content must be appended after its version is
 * saved. Most failures are printed and turned into null, -1, 0 or false, and full-store errors set
 * flags that block later appends.
 */
package unnamed;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;
import zalbenix.main.ClientSetup;

public final class RecordStorage {
	/**
	 * Slot 0 is swordRMS, 1 is srcRMS, 2 is sprRMS and 3 is imgRMS; a null slot means the store is
	 * closed in this class.
	 */
	private static RecordStore[] recordStores = new RecordStore[4];
	/**
	 * Together with savedPassword, this caches the account once it has been loaded or saved; null
	 * means not yet known.
	 */
	private static String savedAccount = null;

	private static String savedPassword = null;

	/**
	 * Set by full errors when opening any store and when writing srcRMS; once true,
	 * appendSrcRecord refuses all data, and only isStoreFull reports it.
	 */
	private static boolean storageFull = false;

	/**
	 * Set by full errors on imgRMS and sprRMS writes; once true, appendImageData refuses all data.
	 */
	private static boolean imageStoreFull = false;

	/**
	 * Zero means not read yet, so a stored version of 0 is read again from the store on every
	 * call.
	 */
	private static int cachedSrcVersion = 0;
	private static int cachedImgVersion = 0;
	private static int cachedSprVersion = 0;

	/**
	 * parseIntFields refills and returns this same array on every call, so a caller that keeps the
	 * values must copy them before the next call.
	 */
	private static int[] cachedValues = new int[]{0, 0, 0, 0};

	// Moves the settings of the old kinoRMS store into swordRMS, then deletes kinoRMS.
	public static void loadSettings() {
		RecordStore legacyStore = null;

		try {
			// Opened without create, so a missing legacy store throws
			// RecordStoreNotFoundException, which is caught below; legacyStore then stays null and
			// no delete is attempted.
			legacyStore = RecordStore.openRecordStore("kinoRMS", false);
			if (legacyStore != null && legacyStore.getNumRecords() > 0) {
				String account = null;
				String password = null;
				byte netMode = -1;
				byte cacheLevel = -1;
				int frameDelay = -1;

				byte[] record;
				if ((record = readLegacyRecord(legacyStore, 1)) != null) {
					String text = ConnectionThread.decodeString(record);
					int comma;
					// 44 is the comma character. The account is the text before it and the
					// password is the text after it.
					if ((comma = text.indexOf(44)) != -1 && comma < text.length()) {
						account = text.substring(0, comma);
						password = text.substring(comma + 1);
					}
				}

				if ((record = readLegacyRecord(legacyStore, 2)) != null) {
					netMode = record[0];
				}

				if ((record = readLegacyRecord(legacyStore, 3)) != null) {
					cacheLevel = record[0];
				}

				if ((record = readLegacyRecord(legacyStore, 4)) != null) {
					// readIntAt returns -1 for a record shorter than 4 bytes, which sends it to
					// the 6000 default below.
					frameDelay = readIntAt(record, 0);
				}

				// The values are written under the new keys only after all four legacy records
				// have been read, and each save goes through saveSwordRecord.
				if (account != null && password != null) {
					saveAccount(account, password);
				}

				// -1 marks a missing record, so a stored byte of -1 is treated as absent and is
				// not moved.
				if (netMode != -1) {
					saveNetMode(netMode);
				}

				if (cacheLevel != -1) {
					saveCacheLevel(cacheLevel);
				}

				if (frameDelay != -1) {
					saveFrameDelay(frameDelay);
				} else {
					// When record 4 is missing or unreadable, the frame delay defaults to 6000.
					saveFrameDelay(6000);
				}
			}
		} catch (RecordStoreException e) {
			// Read errors are ignored; the legacy store is removed below either way.
		} finally {
			if (legacyStore != null) {
				try {
					// The store is closed first because RMS cannot delete a store that is still
					// open.
					legacyStore.closeRecordStore();
					RecordStore.deleteRecordStore("kinoRMS");
				} catch (RecordStoreNotFoundException e) {
				} catch (RecordStoreException e) {
				}
			}
		}
	}

	// A record the legacy store lacks reads as null, so the records it has are still moved.
	private static byte[] readLegacyRecord(RecordStore store, int recordId) throws RecordStoreException {
		try {
			return store.getRecord(recordId);
		} catch (InvalidRecordIDException e) {
			return null;
		}
	}

	/**
	 * Opens the named store into its slot and seeds a content store with a zero header when it has
	 * no records. Returns true only after a successful open. Callers reach it through
	 * ensureStoreOpen, which first checks that the slot is empty.
	 */
	private static boolean openStore(String name, boolean create) {
		boolean opened = false;

		try {
			if (name.equals("swordRMS") && recordStores[0] == null) {
				recordStores[0] = RecordStore.openRecordStore("swordRMS", create);
				opened = true;
				return true;
			}

			if (name.equals("srcRMS") && recordStores[1] == null) {
				recordStores[1] = RecordStore.openRecordStore("srcRMS", create);
				// The zeroed header becomes record 1, so the version readers find it and read
				// version 0 and count 0 until a real header is saved.
				if (recordStores[1].getNumRecords() == 0) {
					recordStores[1].addRecord(new byte[]{0, 0, 0, 0, 0, 0, 0, 0}, 0, 8);
				}

				opened = true;
				return true;
			}

			if (name.equals("sprRMS") && recordStores[2] == null) {
				recordStores[2] = RecordStore.openRecordStore("sprRMS", create);
				if (recordStores[2].getNumRecords() == 0) {
					recordStores[2].addRecord(new byte[]{0, 0, 0, 0}, 0, 4);
				}

				opened = true;
				return true;
			}

			if (name.equals("imgRMS") && recordStores[3] == null) {
				recordStores[3] = RecordStore.openRecordStore("imgRMS", create);
				if (recordStores[3].getNumRecords() == 0) {
					recordStores[3].addRecord(new byte[]{0, 0, 0, 0}, 0, 4);
				}

				opened = true;
				return true;
			}
		} catch (RecordStoreFullException e) {
			storageFull = true;
			e.printStackTrace();
		} catch (RecordStoreNotFoundException e) {
			e.printStackTrace();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}

		// After a failure, swordRMS and srcRMS are deleted so the next open starts from an empty
		// store; a failure on sprRMS or imgRMS leaves that store in place.
		if (!opened) {
			if (name.equals("swordRMS")) {
				deleteStore("swordRMS");
			} else if (name.equals("srcRMS")) {
				deleteStore("srcRMS");
			}
		}

		return false;
	}

	/**
	 * Clears the slot only after closeRecordStore succeeds; any exception is swallowed and leaves
	 * the slot set.
	 */
	private static void closeStore(String name) {
		try {
			if (name.equals("swordRMS") && recordStores[0] != null) {
				recordStores[0].closeRecordStore();
				recordStores[0] = null;
			} else if (name.equals("srcRMS") && recordStores[1] != null) {
				recordStores[1].closeRecordStore();
				recordStores[1] = null;
			} else if (name.equals("imgRMS") && recordStores[3] != null) {
				recordStores[3].closeRecordStore();
				recordStores[3] = null;
			} else if (name.equals("sprRMS") && recordStores[2] != null) {
				recordStores[2].closeRecordStore();
				recordStores[2] = null;
			}
		} catch (Exception e) {
		}

	}

	/**
	 * Closes the store before deleting it, as RMS requires. swordRMS and srcRMS are deleted
	 * whether or not they are open here, while imgRMS and sprRMS are deleted only when their slot
	 * is set.
	 */
	private static void deleteStore(String name) {
		try {
			if (name.equals("swordRMS")) {
				if (recordStores[0] != null) {
					closeStore("swordRMS");
				}

				RecordStore.deleteRecordStore("swordRMS");
			} else if (name.equals("srcRMS")) {
				if (recordStores[1] != null) {
					closeStore("srcRMS");
				}

				RecordStore.deleteRecordStore("srcRMS");
			} else if (name.equals("imgRMS") && recordStores[3] != null) {
				if (recordStores[3] != null) {
					closeStore("imgRMS");
				}

				RecordStore.deleteRecordStore("imgRMS");
			} else if (name.equals("sprRMS") && recordStores[2] != null) {
				if (recordStores[2] != null) {
					closeStore("sprRMS");
				}

				RecordStore.deleteRecordStore("sprRMS");
			}
		} catch (RecordStoreNotFoundException e) {
			e.printStackTrace();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}

	}

	public static void closeSwordStore() {
		closeStore("swordRMS");
	}

	public static void closeSrcStore() {
		closeStore("srcRMS");
	}

	/**
	 * Clearing the cached version makes the next getSrcVersion read the header of the recreated
	 * store.
	 */
	public static void resetSrcStore() {
		deleteStore("srcRMS");
		cachedSrcVersion = 0;
	}

	public static boolean isStoreOpen(String name) {
		if (name.equals("srcRMS")) {
			if (recordStores[1] != null) {
				return true;
			}
		} else if (name.equals("swordRMS")) {
			if (recordStores[0] != null) {
				return true;
			}
		} else if (name.equals("imgRMS")) {
			if (recordStores[3] != null) {
				return true;
			}
		} else if (name.equals("sprRMS")) {
			if (recordStores[2] != null) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Failure is silent, so each caller checks the slot itself after this call.
	 */
	private static void ensureStoreOpen(String name, boolean create) {
		if (recordStores[1] == null && name.equals("srcRMS")) {
			openStore("srcRMS", create);
		} else if (recordStores[0] == null && name.equals("swordRMS")) {
			openStore("swordRMS", create);
		} else if (recordStores[3] == null && name.equals("imgRMS")) {
			openStore("imgRMS", create);
		} else if (recordStores[2] == null && name.equals("sprRMS")) {
			openStore("sprRMS", create);
		}

	}

	/**
	 * Scans every record linearly and compares its first 4 bytes, read little-endian, with key.
	 * Returns the first matching record id, or -1 when the store cannot be opened or nothing
	 * matches. The enumeration is destroyed on both exit paths.
	 */
	public static int findSwordRecord(int key) {
		ensureStoreOpen("swordRMS", true);
		if (recordStores[0] == null) {
			return -1;
		} else {
			RecordStore store = recordStores[0];

			try {
				RecordEnumeration enumeration = store.enumerateRecords(null, null, false);

				while (enumeration.hasNextElement()) {
					try {
						int recordId = enumeration.nextRecordId();

						byte[] record;
						// getRecord returns null for a zero-length record, and such a record is
						// skipped.
						if ((record = store.getRecord(recordId)) != null && readIntAt(record, 0) == key) {
							enumeration.destroy();
							return recordId;
						}
					} catch (InvalidRecordIDException e) {
						e.printStackTrace();
					} catch (RecordStoreException e) {
						e.printStackTrace();
					}
				}

				enumeration.destroy();
			} catch (RecordStoreNotOpenException e) {
				e.printStackTrace();
			}

			return -1;
		}
	}

	/**
	 * A sword record is a 4-byte little-endian key followed by the payload. The old record with
	 * the same key is deleted first, so there is at most one record per key. Keys in use here are:
	 * 1 and 2 for the account and password, 3 for the net mode, 4 for the cache level, and 5 for
	 * the frame delay.
	 */
	public static int saveSwordRecord(int key, byte[] data) {
		ensureStoreOpen("swordRMS", true);
		if (recordStores[0] == null) {
			return -1;
		} else if (data == null) {
			return -1;
		} else {
			RecordStore store = recordStores[0];
			int oldRecordId;
			// Deleting and re-adding gives the setting a new record id on every save, so callers
			// look ids up again with findSwordRecord instead of keeping them.
			if ((oldRecordId = findSwordRecord(key)) != -1) {
				try {
					store.deleteRecord(oldRecordId);
				} catch (InvalidRecordIDException e) {
					e.printStackTrace();
				} catch (RecordStoreException e) {
					e.printStackTrace();
				}
			}

			byte[] record = new byte[4 + data.length];
			// The key is written low byte first to match readIntAt; key 5 becomes 05 00 00 00.
			record[0] = (byte)key;
			record[1] = (byte)(key >> 8);
			record[2] = (byte)(key >> 16);
			record[3] = (byte)(key >> 24);
			System.arraycopy(data, 0, record, 4, data.length);

			try {
				return store.addRecord(record, 0, record.length);
			} catch (RecordStoreNotOpenException e) {
				e.printStackTrace();
			} catch (RecordStoreFullException e) {
			} catch (RecordStoreException e) {
				e.printStackTrace();
			}

			return -1;
		}
	}

	/**
	 * Strips the 4-byte key and returns only the payload. It returns null for ids up to 0, such as
	 * the -1 from findSwordRecord, for a record with no payload, and on errors. It reads slot 0
	 * directly, so swordRMS must already be open, which the preceding findSwordRecord call does.
	 */
	public static byte[] readSwordRecord(int recordId) {
		if (recordId > 0) {
			try {
				byte[] record = recordStores[0].getRecord(recordId);
				if (record != null && record.length > 4) {
					byte[] data = new byte[record.length - 4];
					System.arraycopy(record, 4, data, 0, data.length);
					return data;
				}
			} catch (RecordStoreNotOpenException e) {
				e.printStackTrace();
			} catch (InvalidRecordIDException e) {
				e.printStackTrace();
			} catch (RecordStoreException e) {
				e.printStackTrace();
			}

			return null;
		} else {
			return null;
		}
	}

	/**
	 * Returns a two-element array holding the account and then the password; both are empty
	 * strings when either record is missing or empty.
	 */
	public static String[] loadAccount() {
		String[] names = new String[]{"", ""};
		// Once account and password are cached, the store is not read again.
		if (savedAccount != null && savedPassword != null) {
			names[0] = savedAccount;
			names[1] = savedPassword;
			return names;
		} else {
			int firstId = findSwordRecord(1);
			int secondId = findSwordRecord(2);
			if (firstId != -1 && secondId != -1) {
				byte[] firstData = readSwordRecord(firstId);
				byte[] secondData = readSwordRecord(secondId);
				// The cache is filled only when both records have a payload.
				if (firstData == null || secondData == null) {
					return names;
				}

				names[0] = ConnectionThread.decodeString(firstData);
				names[1] = ConnectionThread.decodeString(secondData);
				savedAccount = names[0];
				savedPassword = names[1];
			}

			return names;
		}
	}

	/**
	 * Writes key 1 and then key 2, and updates the cache only when both adds succeed. Only in that
	 * case does it return the saved pair; every other path returns two empty strings.
	 */
	public static String[] saveAccount(String account, String password) {
		String[] names = new String[]{"", ""};
		if (account != null && password != null) {
			// An unchanged pair is not rewritten and returns the empty pair, just like a failure.
			if (account.equals(savedAccount) && password.equals(savedPassword)) {
				return names;
			} else if (saveSwordRecord(1, ConnectionThread.encodeString(account)) != -1 && saveSwordRecord(2, ConnectionThread.encodeString(password)) != -1) {
				savedAccount = account;
				savedPassword = password;
				names[0] = savedAccount;
				names[1] = savedPassword;
				return names;
			} else {
				return names;
			}
		} else {
			return names;
		}
	}

	/**
	 * Returns 0 when the store cannot be opened, when key 3 is missing, or when its payload is
	 * empty.
	 */
	public static byte loadNetMode() {
		ensureStoreOpen("swordRMS", true);
		byte[] data;
		int recordId;
		return recordStores[0] == null ? 0 : ((recordId = findSwordRecord(3)) != -1 && (data = readSwordRecord(recordId)) != null ? data[0] : 0);
	}

	public static void saveNetMode(byte value) {
		saveSwordRecord(3, new byte[]{value});
	}

	/**
	 * findSwordRecord opens swordRMS itself, so no separate open step is needed here.
	 */
	public static byte loadCacheLevel() {
		int recordId;
		byte[] data;
		return (recordId = findSwordRecord(4)) != -1 && (data = readSwordRecord(recordId)) != null ? data[0] : 0;
	}

	public static void saveCacheLevel(byte value) {
		saveSwordRecord(4, new byte[]{value});
	}

	/**
	 * Stored little-endian so readIntAt can read it back; 6000 is 0x1770 and is stored as 70 17 00
	 * 00.
	 */
	public static void saveFrameDelay(int value) {
		byte[] data = new byte[4];
		data[0] = (byte)value;
		data[1] = (byte)(value >> 8);
		data[2] = (byte)(value >> 16);
		data[3] = (byte)(value >> 24);
		saveSwordRecord(5, data);
	}

	/**
	 * The version is the first 4 bytes of header record 1. When the store cannot be opened, or the
	 * stored version is 0, it falls back to ClientSetup.resourceVersion while resourcesLoaded is
	 * set, and otherwise returns 0. A nonzero version is cached.
	 */
	public static int getSrcVersion() {
		if (cachedSrcVersion != 0) {
			return cachedSrcVersion;
		} else {
			ensureStoreOpen("srcRMS", true);
			if (recordStores[1] == null) {
				return ClientSetup.resourcesLoaded ? ClientSetup.resourceVersion : 0;
			} else {
				boolean read = false;
				RecordStore store = recordStores[1];

				try {
					byte[] record;
					if ((record = store.getRecord(1)) != null) {
						cachedSrcVersion = readIntAt(record, 0);
						read = true;
					}

					if (cachedSrcVersion == 0 && ClientSetup.resourcesLoaded) {
						return ClientSetup.resourceVersion;
					}

					return cachedSrcVersion;
				} catch (RecordStoreNotOpenException e) {
					e.printStackTrace();
				} catch (InvalidRecordIDException e) {
					e.printStackTrace();
				} catch (RecordStoreException e) {
					e.printStackTrace();
				}

				// Execution reaches this point only when getRecord threw, so the store is deleted
				// and will be recreated with a zero header on the next open.
				if (!read) {
					deleteStore("srcRMS");
				}

				return 0;
			}
		}
	}

	/**
	 * Counts records minus header record 1, then adds ClientSetup.resourceCount while resources
	 * are loaded; for example, 5 records and a resourceCount of 10 give 4 + 10 = 14.
	 */
	public static int getSrcCount() {
		ensureStoreOpen("srcRMS", true);
		if (recordStores[1] == null) {
			return ClientSetup.resourcesLoaded ? ClientSetup.resourceCount : 0;
		} else {
			RecordStore store = recordStores[1];

			try {
				int count;
				if ((count = store.getNumRecords()) >= 1) {
					--count;
				}

				if (ClientSetup.resourcesLoaded) {
					count += ClientSetup.resourceCount;
				}

				return count;
			} catch (RecordStoreNotOpenException e) {
				e.printStackTrace();
				return 0;
			}
		}
	}

	/**
	 * Reads the count from bytes 4-7 of header record 1. It returns 0 for a header shorter than 8
	 * bytes or a closed store, and deletes the store if the header cannot be read.
	 */
	public static int getSrcHeaderCount() {
		ensureStoreOpen("srcRMS", true);
		int value = 0;
		if (recordStores[1] == null) {
			return 0;
		} else {
			boolean read = false;
			RecordStore store = recordStores[1];

			try {
				byte[] record;
				if ((record = store.getRecord(1)) != null && record.length >= 8) {
					value = readIntAt(record, 4);
					read = true;
				}

				return value;
			} catch (RecordStoreNotOpenException e) {
				e.printStackTrace();
			} catch (InvalidRecordIDException e) {
				e.printStackTrace();
			} catch (RecordStoreException e) {
				e.printStackTrace();
			}

			if (!read) {
				deleteStore("srcRMS");
			}

			return value;
		}
	}

	/**
	 * When the header count differs from ClientSetup.resourceCount, this wipes srcRMS, which drops
	 * every resource record, and writes a new header holding that count and version 0. Returns
	 * true only when that header was written.
	 */
	public static boolean saveSrcCountIfChanged() {
		ensureStoreOpen("srcRMS", true);
		if (recordStores[1] == null) {
			return false;
		} else {
			int storedCount = getSrcHeaderCount();
			int count = ClientSetup.resourceCount;
			if (storedCount == count) {
				return false;
			} else {
				resetSrcStore();
				ensureStoreOpen("srcRMS", true);
				if (recordStores[1] == null) {
					return false;
				} else {
					byte[] header = new byte[8];
					// The version bytes are zero, so afterwards getSrcVersion falls back to
					// ClientSetup or returns 0 until saveSrcVersion runs.
					header[0] = 0;
					header[1] = 0;
					header[2] = 0;
					header[3] = 0;
					header[4] = (byte)count;
					header[5] = (byte)(count >> 8);
					header[6] = (byte)(count >> 16);
					header[7] = (byte)(count >> 24);

					try {
						// setRecord overwrites the zero header that openStore added as record 1 of
						// the recreated store.
						recordStores[1].setRecord(1, header, 0, 8);
						return true;
					} catch (RecordStoreNotOpenException e) {
						e.printStackTrace();
						return false;
					} catch (RecordStoreFullException e) {
						storageFull = true;
						return false;
					} catch (RecordStoreException e) {
						e.printStackTrace();
					}

					// Any other error deletes the store again, so it is recreated with a zero
					// header on the next open.
					resetSrcStore();
					return false;
				}
			}
		}
	}

	/**
	 * Returns the raw record, including the 17-byte prefix for resource records; record 1 is the
	 * 8-byte header, and parseIntFields decodes the prefix.
	 */
	public static byte[] readSrcRecord(int recordId) {
		ensureStoreOpen("srcRMS", true);
		if (recordStores[1] == null) {
			return null;
		} else {
			RecordStore store = recordStores[1];

			try {
				return store.getRecord(recordId);
			} catch (RecordStoreNotOpenException e) {
				e.printStackTrace();
				return null;
			} catch (InvalidRecordIDException e) {
				e.printStackTrace();
				return null;
			} catch (RecordStoreException e) {
				e.printStackTrace();
				return null;
			}
		}
	}

	/**
	 * Appends one record with the next free id and returns true; it returns false for null data,
	 * an unopenable store, errors, or once storageFull is set.
	 */
	public static boolean appendSrcRecord(byte[] data, int id, int width, int height) {
		if (storageFull) {
			return false;
		} else if (data == null) {
			return false;
		} else {
			ensureStoreOpen("srcRMS", true);
			RecordStore store;
			if ((store = recordStores[1]) == null) {
				return false;
			} else {
				try {
					int length;
					// Layout of a resource record, with all ints little-endian: byte 0 is 0, bytes
					// 1-4 hold width, bytes 5-8 height, bytes 9-12 the payload length,
					// and bytes 13-16 id. The payload follows from byte 17.
					// parseIntFields reads the same offsets.
					byte[] record = new byte[17 + (length = data.length)];
					System.arraycopy(data, 0, record, 17, data.length);
					record[0] = 0;
					record[1] = (byte)width;
					record[2] = (byte)(width >> 8);
					record[3] = (byte)(width >> 16);
					record[4] = (byte)(width >> 24);
					record[5] = (byte)height;
					record[6] = (byte)(height >> 8);
					record[7] = (byte)(height >> 16);
					record[8] = (byte)(height >> 24);
					record[9] = (byte)length;
					record[10] = (byte)(length >> 8);
					record[11] = (byte)(length >> 16);
					record[12] = (byte)(length >> 24);
					record[13] = (byte)id;
					record[14] = (byte)(id >> 8);
					record[15] = (byte)(id >> 16);
					record[16] = (byte)(id >> 24);
					store.addRecord(record, 0, record.length);
					return true;
				} catch (RecordStoreNotOpenException e) {
					e.printStackTrace();
					return false;
				} catch (RecordStoreFullException e) {
					storageFull = true;
					e.printStackTrace();
					return false;
				} catch (RecordStoreException e) {
					e.printStackTrace();
					return false;
				}
			}
		}
	}

	/**
	 * Returns width, height, payload length and id in that order. All four are 0 for null or a
	 * record of 8 bytes or fewer. Fields past the end read as -1: a 10-byte record yields width
	 * and height, then -1 and -1.
	 */
	public static int[] parseIntFields(byte[] record) {
		cachedValues[0] = 0;
		cachedValues[1] = 0;
		cachedValues[2] = 0;
		cachedValues[3] = 0;
		if (record != null && record.length > 8) {
			cachedValues[0] = readIntAt(record, 1);
			cachedValues[1] = readIntAt(record, 5);
			cachedValues[2] = readIntAt(record, 9);
			cachedValues[3] = readIntAt(record, 13);
		}

		return cachedValues;
	}

	/**
	 * Returns false when the version already matches. Otherwise it wipes srcRMS and writes a
	 * header holding the new version and the current ClientSetup.resourceCount. The cache is set
	 * only after setRecord succeeds.
	 */
	public static boolean saveSrcVersion(int value) {
		ensureStoreOpen("srcRMS", true);
		if (recordStores[1] == null) {
			return false;
		} else {
			// getSrcVersion may return ClientSetup.resourceVersion when the stored version is 0,
			// so a value equal to that fallback also counts as unchanged.
			if (getSrcVersion() == value) {
				return false;
			} else {
				// resourcesLoaded is cleared before the reset so that getSrcVersion and getSrcCount
				// stop falling back to ClientSetup while the store is rebuilt.
				ClientSetup.resourcesLoaded = false;
				resetSrcStore();
				ensureStoreOpen("srcRMS", true);
				if (recordStores[1] == null) {
					return false;
				} else {
					byte[] header = new byte[8];
					header[0] = (byte)value;
					header[1] = (byte)(value >> 8);
					header[2] = (byte)(value >> 16);
					header[3] = (byte)(value >> 24);
					int count = ClientSetup.resourceCount;
					header[4] = (byte)count;
					header[5] = (byte)(count >> 8);
					header[6] = (byte)(count >> 16);
					header[7] = (byte)(count >>> 24);

					try {
						recordStores[1].setRecord(1, header, 0, 8);
						cachedSrcVersion = value;
						return true;
					} catch (RecordStoreNotOpenException e) {
						e.printStackTrace();
						return false;
					} catch (RecordStoreFullException e) {
						storageFull = true;
						return false;
					} catch (RecordStoreException e) {
						e.printStackTrace();
					}

					resetSrcStore();
					return false;
				}
			}
		}
	}

	/**
	 * Same as getSrcVersion but without a ClientSetup fallback, so it returns 0 when the store
	 * cannot be opened or holds version 0.
	 */
	public static int getImgVersion() {
		if (cachedImgVersion != 0) {
			return cachedImgVersion;
		} else {
			ensureStoreOpen("imgRMS", true);
			if (recordStores[3] == null) {
				return 0;
			} else {
				boolean read = false;
				RecordStore store = recordStores[3];

				try {
					byte[] record;
					if ((record = store.getRecord(1)) != null) {
						cachedImgVersion = readIntAt(record, 0);
						read = true;
					}

					return cachedImgVersion;
				} catch (RecordStoreNotOpenException e) {
					e.printStackTrace();
				} catch (InvalidRecordIDException e) {
					e.printStackTrace();
				} catch (RecordStoreException e) {
					e.printStackTrace();
				}

				if (!read) {
					deleteStore("imgRMS");
				}

				return 0;
			}
		}
	}

	// Entries are 13 bytes each, 100 per record starting at record 2; byte 0 of a record holds its entry count.
	public static SpriteInfo readImageEntry(int index) {
		ensureStoreOpen("imgRMS", true);
		if (recordStores[3] == null) {
			return null;
		} else {
			try {
				// Record 1 is the version header, so entries start at record 2; index 250 gives
				// record 4, slot 50 and byte offset 50 * 13 + 1 = 651.
				int recordId = index / 100 + 2;
				int slot = index % 100;
				int numRecords = recordStores[3].getNumRecords();
				byte[] record;
				// Returns null when the record is past the end of the store, or when its leading
				// count byte is not above slot.
				if (numRecords < recordId || slot >= (record = recordStores[3].getRecord(recordId))[0]) {
					return null;
				}

				int offset = slot * 13 + 1;
				// Each entry holds six big-endian shorts and a flag byte, read high byte first by
				// readShortAt, unlike the little-endian ints used elsewhere.
				short id = readShortAt(record, offset);
				short imageId = readShortAt(record, offset + 2);
				short x = readShortAt(record, offset + 4);
				short y = readShortAt(record, offset + 6);
				short width = readShortAt(record, offset + 8);
				short height = readShortAt(record, offset + 10);
				byte flags = record[offset + 12];
				return new SpriteInfo(id, imageId, x, y, width, height, flags);
			} catch (RecordStoreNotOpenException e) {
				e.printStackTrace();
				return null;
			} catch (InvalidRecordIDException e) {
				e.printStackTrace();
				return null;
			} catch (RecordStoreException e) {
				e.printStackTrace();
				return null;
			}
		}
	}

	/**
	 * Stores a run of 13-byte entries. It first fills the free slots of the last record, then adds
	 * records of 1301 bytes: a count byte plus up to 100 entries. Counts are computed as bytes /
	 * 13, so a length that is not a multiple of 13 stores trailing bytes that are not counted.
	 */
	public static boolean appendImageData(byte[] data) {
		if (imageStoreFull) {
			return false;
		} else {
			if (recordStores[3] == null) {
				ensureStoreOpen("imgRMS", true);
			}

			RecordStore store;
			if ((store = recordStores[3]) == null) {
				return false;
			} else {
				try {
					int offset = 0;
					int numRecords;
					byte[] record;
					byte filled;
					// Top up the last record if it still has free slots.
					if ((numRecords = recordStores[3].getNumRecords()) > 1 && (filled = (record = recordStores[3].getRecord(numRecords))[0]) < 100) {
						if ((offset = (100 - filled) * 13) > data.length) {
							offset = data.length;
						}

						System.arraycopy(data, 0, record, filled * 13 + 1, offset);
						record[0] = (byte)(filled + offset / 13);
						// getRecord returns a copy, so the changed bytes must be written back with
						// setRecord.
						recordStores[3].setRecord(numRecords, record, 0, record.length);
					}

					// For example, with 2600 bytes and nothing topped up: the first pass adds a
					// full chunk of 100 entries, and the second pass has 1300 bytes left and adds
					// them as the last chunk, also 100 entries.
					for (; offset < data.length; offset += 1300) {
						if (data.length - offset <= 1300) {
							// The last chunk is allocated at full size so that a later call can
							// top it up in place.
							byte[] lastChunk = new byte[1301];
							lastChunk[0] = (byte)((data.length - offset) / 13);
							System.arraycopy(data, offset, lastChunk, 1, data.length - offset);
							recordStores[3].addRecord(lastChunk, 0, lastChunk.length);
							return true;
						}

						byte[] chunk = new byte[1301];
						chunk[0] = 100;
						System.arraycopy(data, offset, chunk, 1, 1300);
						recordStores[3].addRecord(chunk, 0, 1301);
					}

					// Reached when the top-up absorbed all the data or the data was empty.
					return true;
				} catch (RecordStoreNotOpenException e) {
					e.printStackTrace();
					return false;
				} catch (RecordStoreFullException e) {
					imageStoreFull = true;
					e.printStackTrace();
					return false;
				} catch (RecordStoreException e) {
					e.printStackTrace();
					return false;
				}
			}
		}
	}

	/**
	 * Changing the version deletes imgRMS with all its entries and writes only the 4 version bytes
	 * into the recreated header, so entries must be appended after this call.
	 */
	public static boolean saveImgVersion(int value) {
		ensureStoreOpen("imgRMS", true);
		if (recordStores[3] == null || getImgVersion() == value) {
			return false;
		} else {
			deleteStore("imgRMS");
			ensureStoreOpen("imgRMS", true);
			if (recordStores[3] == null) {
				return false;
			} else {
				byte[] header = new byte[8];
				header[0] = (byte)value;
				header[1] = (byte)(value >> 8);
				header[2] = (byte)(value >> 16);
				header[3] = (byte)(value >> 24);

				try {
					recordStores[3].setRecord(1, header, 0, 4);
					cachedImgVersion = value;
					return true;
				} catch (RecordStoreNotOpenException e) {
					e.printStackTrace();
					return false;
				} catch (RecordStoreFullException e) {
					imageStoreFull = true;
					return false;
				} catch (RecordStoreException e) {
					e.printStackTrace();
				}

				deleteStore("imgRMS");
				return false;
			}
		}
	}

	/**
	 * Opens without create, so a missing store gives 0 instead of creating one. Every record
	 * except the last is taken to hold 100 entries; with 4 records whose last holds 30 entries,
	 * the count is (4 - 2) * 100 + 30 = 230.
	 */
	public static int getImageEntryCount() {
		if (recordStores[3] == null) {
			ensureStoreOpen("imgRMS", false);
		}

		if (recordStores[3] == null) {
			return 0;
		} else {
			try {
				int numRecords;
				if ((numRecords = recordStores[3].getNumRecords()) <= 1) {
					return 0;
				}

				byte[] record = recordStores[3].getRecord(numRecords);
				if (numRecords == 2) {
					return record[0];
				}

				return (numRecords - 2) * 100 + record[0];
			} catch (RecordStoreNotOpenException e) {
				e.printStackTrace();
				return 0;
			} catch (InvalidRecordIDException e) {
				e.printStackTrace();
				return 0;
			} catch (RecordStoreException e) {
				e.printStackTrace();
				return 0;
			}
		}
	}

	/**
	 * Read and cached like getImgVersion; it is used only by saveSprVersion to skip unchanged
	 * versions.
	 */
	private static int getSprVersion() {
		if (cachedSprVersion != 0) {
			return cachedSprVersion;
		} else {
			ensureStoreOpen("sprRMS", true);
			if (recordStores[2] == null) {
				return 0;
			} else {
				boolean read = false;
				RecordStore store = recordStores[2];

				try {
					byte[] record;
					if ((record = store.getRecord(1)) != null) {
						cachedSprVersion = readIntAt(record, 0);
						read = true;
					}

					return cachedSprVersion;
				} catch (RecordStoreNotOpenException e) {
					e.printStackTrace();
				} catch (InvalidRecordIDException e) {
					e.printStackTrace();
				} catch (RecordStoreException e) {
					e.printStackTrace();
				}

				if (!read) {
					deleteStore("sprRMS");
				}

				return 0;
			}
		}
	}

	/**
	 * Record 1 is the version header, so sprite record ids start at 2; a zero-length record
	 * returns null without building a LevelData.
	 */
	public static LevelData readSprite(int recordId) {
		ensureStoreOpen("sprRMS", true);
		if (recordStores[2] == null) {
			return null;
		} else {
			RecordStore store = recordStores[2];

			try {
				byte[] record;
				if ((record = store.getRecord(recordId)) == null) {
					return null;
				}

				LevelData sprite = new LevelData();
				sprite.load(record);
				return sprite;
			} catch (RecordStoreNotOpenException e) {
				e.printStackTrace();
				return null;
			} catch (InvalidRecordIDException e) {
				e.printStackTrace();
				return null;
			} catch (RecordStoreException e) {
				e.printStackTrace();
				return null;
			}
		}
	}

	/**
	 * Writes big-endian shorts for key, originX and originY, then bytes for frameCount, loopCount
	 * and oneShot. Each frame adds a 6-byte block from frames[frame][0..3], where [2] is the point
	 * count, followed by 6 bytes per point taken as three shorts from column 4 on. frames[frame]
	 * therefore needs at least 4 + 3 * count values. A full error sets imageStoreFull.
	 */
	public static boolean saveSprite(short key, short originX, short originY, byte frameCount, short[][] frames, byte loopCount, byte oneShot) {
		ensureStoreOpen("sprRMS", true);
		RecordStore store;
		if ((store = recordStores[2]) == null) {
			return false;
		} else {
			try {
				int size = 9;
				// The size is 9 header bytes, plus 6 bytes for each frame, plus 6 bytes for each
				// count in frames[frame][2]. For example, two frames with counts 4 and 2 give 9 + 12
				// + 36 = 57 bytes.
				for (int frame = 0; frame < frameCount; frame++) {
					size += 6;
					size += frames[frame][2] * 6;
				}

				byte[] data = new byte[size];
				data[1] = (byte)key;
				data[0] = (byte)(key >> 8);
				data[3] = (byte)originX;
				data[2] = (byte)(originX >> 8);
				data[5] = (byte)originY;
				data[4] = (byte)(originY >> 8);
				data[6] = frameCount;
				data[7] = loopCount;
				data[8] = oneShot;
				int offset = 9;

				for (int frame = 0; frame < frameCount; frame++) {
					data[offset + 1] = (byte)frames[frame][0];
					data[offset] = (byte)(frames[frame][0] >> 8);
					data[offset + 3] = (byte)frames[frame][1];
					data[offset + 2] = (byte)(frames[frame][1] >> 8);
					data[offset + 4] = (byte)frames[frame][2];
					data[offset + 5] = (byte)frames[frame][3];
					int column = 4;

					for (int point = 0; point < frames[frame][2]; point++) {
						// The offset advances before each point, so the first point lands right
						// after its 6-byte frame block, and the final step below moves past the
						// last block.
						offset += 6;
						data[offset + 1] = (byte)frames[frame][column];
						data[offset] = (byte)(frames[frame][column] >> 8);
						data[offset + 3] = (byte)frames[frame][column + 1];
						data[offset + 2] = (byte)(frames[frame][column + 1] >> 8);
						data[offset + 5] = (byte)frames[frame][column + 2];
						data[offset + 4] = (byte)(frames[frame][column + 2] >> 8);
						column += 3;
					}
					offset += 6;
				}

				store.addRecord(data, 0, data.length);
				return true;
			} catch (RecordStoreNotOpenException e) {
				e.printStackTrace();
				return false;
			} catch (RecordStoreFullException e) {
				imageStoreFull = true;
				e.printStackTrace();
				return false;
			} catch (RecordStoreException e) {
				e.printStackTrace();
				return false;
			}
		}
	}

	/**
	 * Mirrors saveImgVersion: a changed version deletes every sprite record before the new 4-byte
	 * version header is written.
	 */
	public static boolean saveSprVersion(int value) {
		ensureStoreOpen("sprRMS", true);
		if (recordStores[2] == null || getSprVersion() == value) {
			return false;
		} else {
			deleteStore("sprRMS");
			ensureStoreOpen("sprRMS", true);
			if (recordStores[2] == null) {
				return false;
			} else {
				byte[] header = new byte[8];
				header[0] = (byte)value;
				header[1] = (byte)(value >> 8);
				header[2] = (byte)(value >> 16);
				header[3] = (byte)(value >> 24);

				try {
					recordStores[2].setRecord(1, header, 0, 4);
					cachedSprVersion = value;
					return true;
				} catch (RecordStoreNotOpenException e) {
					e.printStackTrace();
					return false;
				} catch (RecordStoreFullException e) {
					imageStoreFull = true;
					return false;
				} catch (RecordStoreException e) {
					e.printStackTrace();
				}

				deleteStore("sprRMS");
				return false;
			}
		}
	}

	/**
	 * Reports only storageFull, as 1 or 0; imageStoreFull is not reflected here.
	 */
	public static byte isStoreFull() {
		if (!storageFull) {
			return 0;
		} else {
			return 1;
		}
	}

	/**
	 * Reads a little-endian int and returns -1 when fewer than 4 bytes remain, so a stored -1
	 * cannot be told apart from a short record. For example, 70 17 00 00 reads as 6000.
	 */
	private static int readIntAt(byte[] data, int offset) {
		return data != null && offset >= 0 && offset + 4 <= data.length ? (data[offset] & 255 | data[offset + 1] << 8 & '\uff00' | data[offset + 2] << 24 >>> 8 | data[offset + 3] << 24) : -1;
	}

	/**
	 * Reads a big-endian short and returns 0 for null or when fewer than 2 bytes remain; for
	 * example, 01 2C reads as 300.
	 */
	private static short readShortAt(byte[] data, int offset) {
		return data == null ? 0 : (data != null && offset >= 0 && offset + 2 <= data.length ? (short)((data[offset++] & 255) << 8 | data[offset] & 255) : 0);
	}
}
