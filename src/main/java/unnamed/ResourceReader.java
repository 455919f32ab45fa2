/*
 * Reads a set of resource files listed in an index: load derives a folder from the given path,
 * reads res.txt inside it and keeps one entry name per line. readNextEntry then loads the listed
 * files one by one in index order, and skip moves past entries without reading them. load must run
 * before readNextEntry since it allocates the read buffer and the names; unload releases both.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.EOFException;

public final class ResourceReader {

	public String[] names;

	public DataInputStream stream;

	public int entryIndex;

	public String folder;

	public String baseName;

	public byte[] buffer = null;

	public final void load(String path) {
		int j = 0;
		int i = 0;
		entryIndex = 0;
		parsePath(path);
		try {
			buffer = new byte[25000];
			stream = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append(folder).append(baseName).append("/res.txt").toString()));
			// count the lines of the index file
			try {
				while (true) {
					// Counts newline bytes, so a final line without a trailing newline is not
					// listed.
					if (stream.readByte() == '\n') {
						i++;
					}
				}
			} catch (Exception e) {
				stream.close();
			}
		} catch (Exception e) {
		}
		names = new String[i];
		try {
			stream = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append(folder).append(baseName).append("/res.txt").toString()));
			for (j = 0; j < i; j++) {
				names[j] = "";
				while (true) {
					// Bytes are cast straight to char, so only single-byte names come through
					// intact.
					names[j] = new StringBuffer().append(names[j]).append((char) stream.readByte()).toString();
					int l = names[j].charAt(names[j].length() - 1);
					if (l == '\n') {
						// strip the trailing line break pair
						names[j] = names[j].substring(0, names[j].length() - 2);
						break;
					}
				}
			}
			stream.close();
		} catch (Exception e) {
		}
		stream = null;
	}

	public final void unload() {
		names = null;
		buffer = null;
	}

	public final byte[] readNextEntry() {
		int length = 0;
		byte data[] = null;
		try {
			// Reads the whole entry into buffer, then copies only the bytes read into an array of
			// exactly that length. A missing entry, or one larger than buffer, gives null.
			stream = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append(folder).append(baseName).append("/").append(names[entryIndex]).toString()));
			try {
				while (true) {
					buffer[length] = stream.readByte();
					length++;
				}
			} catch (EOFException e) {
				data = new byte[length];
				System.arraycopy(buffer, 0, data, 0, data.length);
				stream.close();
			}
		} catch (Exception e) {
		}
		stream = null;
		// Advances even when reading failed, so one bad entry does not stall the sequence; after
		// unload every call returns null.
		entryIndex++;
		return data;
	}

	public final void skip(int files) {
		entryIndex += files;
	}

	/**
	 * Splits the path into folder and base name without extension: "/data/level1.bin" gives folder
	 * "/data/" and base "level1", so the index is "/data/level1/res.txt"; "music.mid" gives folder
	 * "/".
	 */
	private void parsePath(String path) {
		baseName = path;
		folder = "/";
		int i = baseName.lastIndexOf('/');
		if (i >= 0) {
			folder = baseName.substring(0, i + 1);
			baseName = baseName.substring(i + 1);
		}
		i = baseName.lastIndexOf('.');
		if (i >= 0) {
			baseName = baseName.substring(0, i);
		}
	}
}
