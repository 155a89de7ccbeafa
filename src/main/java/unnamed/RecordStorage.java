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
	private static RecordStore[] recordStores = new RecordStore[4];
	private static String savedPairFirst = null;

	private static String savedPairSecond = null;

	private static boolean storageFull = false;

	private static boolean unusedFlag = false;

	private static boolean imageStoreFull = false;

	private static int cachedSrcValue = 0;
	private static int cachedImgValue = 0;
	private static int cachedSprValue = 0;

	private static int[] cachedValues = new int[]{0, 0, 0, 0};

	// Moves the settings of the old kinoRMS store into swordRMS, then deletes kinoRMS.
	public static void loadSettings() {
		RecordStore legacyStore = null;

		try {
			legacyStore = RecordStore.openRecordStore("kinoRMS", false);
			if (legacyStore != null && legacyStore.getNumRecords() > 0) {
				String first = null;
				String second = null;
				byte flagByte = -1;
				byte secondByte = -1;
				int intSetting = -1;

				byte[] record;
				if ((record = readLegacyRecord(legacyStore, 1)) != null) {
					String text = ConnectionThread.decodeString(record);
					int comma;
					// 44 is the comma character. The first name is the text before it and the
					// second name is the text after it.
					if ((comma = text.indexOf(44)) != -1 && comma < text.length()) {
						first = text.substring(0, comma);
						second = text.substring(comma + 1);
					}
				}

				if ((record = readLegacyRecord(legacyStore, 2)) != null) {
					flagByte = record[0];
				}

				if ((record = readLegacyRecord(legacyStore, 3)) != null) {
					secondByte = record[0];
				}

				if ((record = readLegacyRecord(legacyStore, 4)) != null) {
					intSetting = readIntAt(record, 0);
				}

				if (first != null && second != null) {
					saveNames(first, second);
				}

				if (flagByte != -1) {
					saveFlagByte(flagByte);
				}

				if (secondByte != -1) {
					saveSecondByte(secondByte);
				}

				if (intSetting != -1) {
					saveIntSetting(intSetting);
				} else {
					// When record 4 is missing or unreadable, the int setting defaults to 6000.
					saveIntSetting(6000);
				}
			}
		} catch (RecordStoreException e) {
			// Read errors are ignored; the legacy store is removed below either way.
		} finally {
			if (legacyStore != null) {
				try {
					legacyStore.closeRecordStore();
					// The store must be closed before deleteRecordStore will remove it.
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

	private static boolean openStore(String name, boolean create) {
		boolean opened = false;

		try {
			// Each branch opens only when the slot is still null, so asking for a store that is
			// already open falls through and returns false.
			if (name.equals("swordRMS") && recordStores[0] == null) {
				recordStores[0] = RecordStore.openRecordStore("swordRMS", create);
				opened = true;
				return true;
			}

			if (name.equals("srcRMS") && recordStores[1] == null) {
				recordStores[1] = RecordStore.openRecordStore("srcRMS", create);
				// Record 1 of srcRMS is an 8-byte header: the value at bytes 0-3 and the resource
				// count at bytes 4-7. Seeding it when the store is created lets the later
				// setRecord(1, ...) calls succeed, and keeps resource records at ids 2 and up.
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

		// A failed open deletes only swordRMS or srcRMS, so the next attempt creates them fresh. A
		// failed open of imgRMS or sprRMS leaves those stores on the device.
		if (!opened) {
			if (name.equals("swordRMS")) {
				deleteStore("swordRMS");
			} else if (name.equals("srcRMS")) {
				deleteStore("srcRMS");
			}
		}

		return false;
	}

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

	public static void resetSrcStore() {
		deleteStore("srcRMS");
		cachedSrcValue = 0;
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
	 * 1 and 2 for the name pair, 3 for the flag byte, 4 for the second byte, and 5 for the int
	 * setting.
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
			// The delete happens before the add, so if the add fails the previous value for this
			// key is gone.
			if ((oldRecordId = findSwordRecord(key)) != -1) {
				try {
					store.deleteRecord(oldRecordId);
				} catch (InvalidRecordIDException e) {
					e.printStackTrace();
				} catch (RecordStoreException e) {
					e.printStackTrace();
				}
			}

			byte[] record;
			(record = new byte[4 + data.length])[0] = (byte)key;
			record[1] = (byte)(key >> 8);
			record[2] = (byte)(key >> 16);
			record[3] = (byte)(key >> 24);
			System.arraycopy(data, 0, record, 4, data.length);

			try {
				int recordId = store.addRecord(record, 0, record.length);
				return recordId;
			} catch (RecordStoreNotOpenException e) {
				e.printStackTrace();
			} catch (RecordStoreFullException e) {
			} catch (RecordStoreException e) {
				e.printStackTrace();
			}

			return -1;
		}
	}

	public static byte[] readSwordRecord(int recordId) {
		// RMS record ids start at 1, so 0 and negative ids return null. This method does not open
		// the store itself; it relies on an earlier call having set recordStores[0].
		if (recordId > 0) {
			try {
				byte[] record = recordStores[0].getRecord(recordId);
				// A record holding only the key, 4 bytes or fewer, yields null rather than an
				// empty array.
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

	public static String[] loadNames() {
		String[] names = new String[]{"", ""};
		// Once both names are cached, the store is not read again.
		if (savedPairFirst != null && savedPairSecond != null) {
			names[0] = savedPairFirst;
			names[1] = savedPairSecond;
			return names;
		} else {
			int firstId = findSwordRecord(1);
			int secondId = findSwordRecord(2);
			if (firstId != -1 && secondId != -1) {
				byte[] firstData = readSwordRecord(firstId);
				byte[] secondData = readSwordRecord(secondId);
				if (firstData == null || secondData == null) {
					return names;
				}

				names[0] = ConnectionThread.decodeString(firstData);
				names[1] = ConnectionThread.decodeString(secondData);
				savedPairFirst = names[0];
				savedPairSecond = names[1];
			}

			return names;
		}
	}

	public static String[] saveNames(String first, String second) {
		String[] names = new String[]{"", ""};
		if (first != null && second != null) {
			// When the pair is unchanged or either save fails, the returned array holds two empty
			// strings. It is filled only after both records are written.
			if (first.equals(savedPairFirst) && second.equals(savedPairSecond)) {
				return names;
			} else if (saveSwordRecord(1, ConnectionThread.encodeString(first)) != -1 && saveSwordRecord(2, ConnectionThread.encodeString(second)) != -1) {
				savedPairFirst = first;
				savedPairSecond = second;
				names[0] = savedPairFirst;
				names[1] = savedPairSecond;
				return names;
			} else {
				return names;
			}
		} else {
			return names;
		}
	}

	public static byte loadFlagByte() {
		ensureStoreOpen("swordRMS", true);
		byte[] data;
		int recordId;
		// Opening with create set to true makes this call create swordRMS if it does not exist.
		return recordStores[0] == null ? 0 : ((recordId = findSwordRecord(3)) != -1 && (data = readSwordRecord(recordId)) != null ? data[0] : 0);
	}

	public static void saveFlagByte(byte value) {
		saveSwordRecord(3, new byte[]{value});
	}

	public static byte loadSecondByte() {
		int recordId;
		byte[] data;
		return (recordId = findSwordRecord(4)) != -1 && (data = readSwordRecord(recordId)) != null ? data[0] : 0;
	}

	public static void saveSecondByte(byte value) {
		saveSwordRecord(4, new byte[]{value});
	}

	public static void saveIntSetting(int value) {
		byte[] data;
		(data = new byte[4])[0] = (byte)value;
		data[1] = (byte)(value >> 8);
		data[2] = (byte)(value >> 16);
		data[3] = (byte)(value >> 24);
		saveSwordRecord(5, data);
	}

	public static int getSrcValue() {
		// 0 doubles as "not cached", so a stored value of 0 is read from the store again on every
		// call.
		if (cachedSrcValue != 0) {
			return cachedSrcValue;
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
						cachedSrcValue = readIntAt(record, 0);
						read = true;
					}

					// A zero header value falls back to ClientSetup.resourceVersion when resources
					// are marked loaded.
					if (cachedSrcValue == 0 && ClientSetup.resourcesLoaded) {
						return ClientSetup.resourceVersion;
					}

					return cachedSrcValue;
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

				return 0;
			}
		}
	}

	public static int getSrcCount() {
		ensureStoreOpen("srcRMS", true);
		if (recordStores[1] == null) {
			return ClientSetup.resourcesLoaded ? ClientSetup.resourceCount : 0;
		} else {
			RecordStore store = recordStores[1];

			try {
				int count;
				if ((count = store.getNumRecords()) >= 1) {
					// The header record is not counted as a resource.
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

	public static int getSrcSecondInt() {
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

	public static boolean saveSrcRecordIfChanged() {
		ensureStoreOpen("srcRMS", true);
		if (recordStores[1] == null) {
			return false;
		} else {
			int storedCount = getSrcSecondInt();
			int count = ClientSetup.resourceCount;
			if (storedCount == count) {
				return false;
			} else {
				// Resetting drops every resource record. The new header keeps 0 as its value and
				// stores only the new count.
				resetSrcStore();
				ensureStoreOpen("srcRMS", true);
				if (recordStores[1] == null) {
					return false;
				} else {
					byte[] header;
					(header = new byte[8])[0] = 0;
					header[1] = 0;
					header[2] = 0;
					header[3] = 0;
					header[4] = (byte)count;
					header[5] = (byte)(count >> 8);
					header[6] = (byte)(count >> 16);
					header[7] = (byte)(count >> 24);

					try {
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

					resetSrcStore();
					return false;
				}
			}
		}
	}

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

	public static boolean appendSrcRecord(byte[] data, int fourthField, int firstField, int secondField) {
		// Once any write has hit a full store, every later append is refused until the class is
		// reloaded. Nothing here clears storageFull.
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
					// 1-4 hold firstField, bytes 5-8 secondField, bytes 9-12 the payload length,
					// and bytes 13-16 fourthField. The payload follows from byte 17.
					// parseIntFields reads the same offsets.
					byte[] record = new byte[17 + (length = data.length)];
					System.arraycopy(data, 0, record, 17, data.length);
					record[0] = 0;
					record[1] = (byte)firstField;
					record[2] = (byte)(firstField >> 8);
					record[3] = (byte)(firstField >> 16);
					record[4] = (byte)(firstField >> 24);
					record[5] = (byte)secondField;
					record[6] = (byte)(secondField >> 8);
					record[7] = (byte)(secondField >> 16);
					record[8] = (byte)(secondField >> 24);
					record[9] = (byte)length;
					record[10] = (byte)(length >> 8);
					record[11] = (byte)(length >> 16);
					record[12] = (byte)(length >> 24);
					record[13] = (byte)fourthField;
					record[14] = (byte)(fourthField >> 8);
					record[15] = (byte)(fourthField >> 16);
					record[16] = (byte)(fourthField >> 24);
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

	public static int[] parseIntFields(byte[] record) {
		// The same static array is returned on every call, so a caller must copy the values before
		// calling again.
		cachedValues[0] = 0;
		cachedValues[1] = 0;
		cachedValues[2] = 0;
		cachedValues[3] = 0;
		// A field that runs past the end of a short record reads as -1, through readIntAt.
		if (record != null && record.length > 8) {
			cachedValues[0] = readIntAt(record, 1);
			cachedValues[1] = readIntAt(record, 5);
			cachedValues[2] = readIntAt(record, 9);
			cachedValues[3] = readIntAt(record, 13);
		}

		return cachedValues;
	}

	public static boolean saveSrcValue(int value) {
		ensureStoreOpen("srcRMS", true);
		if (recordStores[1] == null) {
			return false;
		} else {
			if (getSrcValue() == value) {
				return false;
			} else {
				// resourcesLoaded is cleared before the reset so that getSrcValue and getSrcCount
				// stop falling back to ClientSetup while the store is rebuilt.
				ClientSetup.resourcesLoaded = false;
				resetSrcStore();
				ensureStoreOpen("srcRMS", true);
				if (recordStores[1] == null) {
					return false;
				} else {
					byte[] header;
					(header = new byte[8])[0] = (byte)value;
					header[1] = (byte)(value >> 8);
					header[2] = (byte)(value >> 16);
					header[3] = (byte)(value >> 24);
					int count = ClientSetup.resourceCount;
					header[4] = (byte)count;
					header[5] = (byte)(count >> 8);
					header[6] = (byte)(count >> 16);
					// Using >>> here gives the same byte as >> because only the low 8 bits are
					// kept.
					header[7] = (byte)(count >>> 24);

					try {
						recordStores[1].setRecord(1, header, 0, 8);
						cachedSrcValue = value;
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

	public static int getImgValue() {
		if (cachedImgValue != 0) {
			return cachedImgValue;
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
						cachedImgValue = readIntAt(record, 0);
						read = true;
					}

					return cachedImgValue;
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
				// Record 1 of imgRMS is the 4-byte header, so entries start at record 2. For
				// example, index 250 gives record 4, slot 50, and byte offset 50 * 13 + 1 = 651.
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
				short first = readShortAt(record, offset);
				short second = readShortAt(record, offset + 2);
				short third = readShortAt(record, offset + 4);
				short fourth = readShortAt(record, offset + 6);
				short fifth = readShortAt(record, offset + 8);
				short sixth = readShortAt(record, offset + 10);
				byte last = record[offset + 12];
				return new SpriteInfo(first, second, third, fourth, fifth, sixth, last);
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
						// Here offset is the number of bytes copied into the free space of the
						// last record. For example, with 98 entries filled there is room for 2 *
						// 13 = 26 bytes, or fewer if data is shorter.
						if ((offset = (100 - filled) * 13) > data.length) {
							offset = data.length;
						}

						System.arraycopy(data, 0, record, filled * 13 + 1, offset);
						record[0] = (byte)(filled + offset / 13);
						recordStores[3].setRecord(numRecords, record, 0, record.length);
					}

					// Each full record holds 100 entries of 13 bytes, which is 1300 bytes of data
					// plus the count byte. The loop resumes from offset, so data already placed
					// into the last record is not written again.
					for (; offset < data.length; offset += 1300) {
						if (data.length - offset <= 1300) {
							byte[] lastChunk;
							(lastChunk = new byte[1301])[0] = (byte)((data.length - offset) / 13);
							System.arraycopy(data, offset, lastChunk, 1, data.length - offset);
							recordStores[3].addRecord(lastChunk, 0, lastChunk.length);
							return true;
						}

						byte[] chunk;
						(chunk = new byte[1301])[0] = 100;
						System.arraycopy(data, offset, chunk, 1, 1300);
						recordStores[3].addRecord(chunk, 0, 1301);
					}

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

	public static boolean saveImgValue(int value) {
		ensureStoreOpen("imgRMS", true);
		if (recordStores[3] == null || getImgValue() == value) {
			return false;
		} else {
			deleteStore("imgRMS");
			ensureStoreOpen("imgRMS", true);
			if (recordStores[3] == null) {
				return false;
			} else {
				byte[] header;
				(header = new byte[8])[0] = (byte)value;
				header[1] = (byte)(value >> 8);
				header[2] = (byte)(value >> 16);
				header[3] = (byte)(value >> 24);

				try {
					// Only the first 4 bytes of header are written, so record 1 of imgRMS stays 4
					// bytes long.
					recordStores[3].setRecord(1, header, 0, 4);
					cachedImgValue = value;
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

				// Every record before the last is assumed full. For example, 4 records whose last
				// count byte is 37 give (4 - 2) * 100 + 37 = 237 entries.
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

	private static int getSprValue() {
		if (cachedSprValue != 0) {
			return cachedSprValue;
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
						cachedSprValue = readIntAt(record, 0);
						read = true;
					}

					return cachedSprValue;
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

				LevelData sprite;
				(sprite = new LevelData()).load(record);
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

	public static boolean saveSprite(short firstValue, short secondValue, short thirdValue, byte partCount, short[][] parts, byte firstFlag, byte secondFlag) {
		ensureStoreOpen("sprRMS", true);
		RecordStore store;
		if ((store = recordStores[2]) == null) {
			return false;
		} else {
			try {
				int size = 9;
				// The size is 9 header bytes, plus 6 bytes for each part, plus 6 bytes for each
				// count in parts[part][2]. For example, two parts with counts 4 and 2 give 9 + 12
				// + 36 = 57 bytes.
				for (int part = 0; part < partCount; part++) {
					size += 6;
					size += parts[part][2] * 6;
				}

				byte[] data;
				(data = new byte[size])[1] = (byte)firstValue;
				data[0] = (byte)(firstValue >> 8);
				data[3] = (byte)secondValue;
				data[2] = (byte)(secondValue >> 8);
				data[5] = (byte)thirdValue;
				data[4] = (byte)(thirdValue >> 8);
				data[6] = partCount;
				data[7] = firstFlag;
				data[8] = secondFlag;
				int offset = 9;

				for (int part = 0; part < partCount; part++) {
					data[offset + 1] = (byte)parts[part][0];
					data[offset] = (byte)(parts[part][0] >> 8);
					data[offset + 3] = (byte)parts[part][1];
					data[offset + 2] = (byte)(parts[part][1] >> 8);
					data[offset + 4] = (byte)parts[part][2];
					data[offset + 5] = (byte)parts[part][3];
					int column = 4;

					for (int point = 0; point < parts[part][2]; point++) {
						offset += 6;
						data[offset + 1] = (byte)parts[part][column];
						data[offset] = (byte)(parts[part][column] >> 8);
						data[offset + 3] = (byte)parts[part][column + 1];
						data[offset + 2] = (byte)(parts[part][column + 1] >> 8);
						data[offset + 5] = (byte)parts[part][column + 2];
						data[offset + 4] = (byte)(parts[part][column + 2] >> 8);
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

	public static boolean saveSprValue(int value) {
		ensureStoreOpen("sprRMS", true);
		if (recordStores[2] == null || getSprValue() == value) {
			return false;
		} else {
			deleteStore("sprRMS");
			ensureStoreOpen("sprRMS", true);
			if (recordStores[2] == null) {
				return false;
			} else {
				byte[] header;
				(header = new byte[8])[0] = (byte)value;
				header[1] = (byte)(value >> 8);
				header[2] = (byte)(value >> 16);
				header[3] = (byte)(value >> 24);

				try {
					// Only the first 4 bytes of header are written, so record 1 of sprRMS stays 4
					// bytes long.
					recordStores[2].setRecord(1, header, 0, 4);
					cachedSprValue = value;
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
	 * Returns 1 after a RecordStoreFullException while writing srcRMS, and 0 otherwise.
	 */
	public static byte isStoreFull() {
		if (!storageFull) {
			return 0;
		} else {
			return 1;
		}
	}

	private static int readIntAt(byte[] data, int offset) {
		// Decodes four bytes as a little-endian int, low byte first. For example, bytes 0x70 0x17
		// 0x00 0x00 give 6000. It returns -1 when the array is null or fewer than four bytes
		// remain from offset, so a stored value of -1 cannot be told apart from a missing one.
		return data != null && offset >= 0 && offset + 4 <= data.length ? (data[offset] & 255 | data[offset + 1] << 8 & '\uff00' | data[offset + 2] << 24 >>> 8 | data[offset + 3] << 24) : -1;
	}

	private static short readShortAt(byte[] data, int offset) {
		// Decodes two bytes as a big-endian short, high byte first, which is the opposite order to
		// readIntAt. It returns 0 when the array is null or fewer than two bytes remain.
		return data == null ? 0 : (data != null && offset >= 0 && offset + 2 <= data.length ? (short)((data[offset++] & 255) << 8 | data[offset] & 255) : 0);
	}
}
