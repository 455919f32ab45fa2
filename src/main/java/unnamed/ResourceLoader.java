/*
 * Reads a text index of resource names from a classpath folder named after a given path, then
 * hands out the raw bytes of each listed resource in index order. load fills entries and allocates
 * the 25000-byte buffer, readEntry reads the resource at entryIndex through that buffer and
 * advances the index, skip moves past entries, and unload drops both arrays, so load has to run
 * before readEntry.
 */
package unnamed;

import java.io.DataInputStream;

public final class ResourceLoader
{
    public DataInputStream stream;
    public String[] entries;
    public int entryIndex;
    public String name;
    public String basePath;
    public byte[] buffer = null;

    public final void load(String path)
    {
        int i = 0;
        entryIndex = 0;
        splitPath(path);

        try
        {
            buffer = new byte[25000];
            stream = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append(basePath).append(name).append("/res.txt").toString()));

            // count the lines of the index until the stream ends
            try
            {
                while (true)
                {
                    if (stream.readByte() == '\n')
                    {
                        ++i;
                    }
                }
            }
            catch (Exception e)
            {
                stream.close();
            }
        }
        catch (Exception ignored)
        {
        }

        // i counts newline bytes, so a last line without a trailing newline gets no entry.
        entries = new String[i];

        try
        {
            stream = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append(basePath).append(name).append("/res.txt").toString()));

            for (i = 0; i < entries.length; ++i)
            {
                entries[i] = "";

                do
                {
                    entries[i] = new StringBuffer().append(entries[i]).append((char) stream.readByte()).toString();
                }
                while (entries[i].charAt(entries[i].length() - 1) != '\n');

                // drop the trailing line break pair
                entries[i] = entries[i].substring(0, entries[i].length() - 2);
            }

            stream.close();
        }
        catch (Exception e)
        {
        }

        stream = null;
    }

    public final void unload()
    {
        entries = null;
        buffer = null;
    }

    public final byte[] readEntry()
    {
        int length;
        byte[] data = null;

        try
        {
            stream = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append(basePath).append(name).append("/")
                                         .append(entries[entryIndex]).toString()));
            length = 0;

            try
            {
                while (true)
                {
                    buffer[length] = stream.readByte();
                    ++length;
                }
            }
            catch (Exception e)
            {
                // Reading stops when readByte throws at end of stream; the bytes read so far are
                // copied into an array of exactly that length.
                data = new byte[length];
                System.arraycopy(buffer, 0, data, 0, data.length);
                stream.close();
            }
        }
        catch (Exception e)
        {
        }

        stream = null;
        // entryIndex advances even when the resource could not be opened, and in that case null is
        // returned.
        ++entryIndex;
        return data;
    }

    public final void skip(int count)
    {
        entryIndex += count;
    }

    /**
     * For example, "/data/level1.bin" gives basePath "/data/" and name "level1", so the index is
     * read from "/data/level1/res.txt"; a path without a slash keeps basePath "/".
     */
    private void splitPath(String path)
    {
        name = path;
        basePath = "/";
        int index;
        if ((index = name.lastIndexOf('/')) >= 0)
        {
            basePath = name.substring(0, index + 1);
            name = name.substring(index + 1);
        }

        if ((index = name.lastIndexOf('.')) >= 0)
        {
            name = name.substring(0, index);
        }

    }
}
