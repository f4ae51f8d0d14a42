package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

/**
 * StringTable provides a simple Resourcemanager for Strings.<br />
 * Each entry maps a key to a String array; placeholders of the form ${key}
 * are replaced by application properties or given parameters.
 */
public class StringTable
{

    /**
     * List of all loaded text entries (Tag+String()[])
     */
    private Hashtable entries = new Hashtable();

    /**
     * Buffer reused for placeholder substitution.
     */
    private StringBuffer buffer = new StringBuffer(10);

    /**
     * Loads a further Resource file
     * @return boolean Was loading the resource possible?
     */
    public boolean load( MIDlet midlet, String tag )
    throws IOException
    {
        // build stream
        InputStream is = getClass().getResourceAsStream(tag);
        // A missing resource returns false; a file with bad data throws an IOException instead.
        if(is == null) return false;

        DataInputStream dis = new DataInputStream(is);

        String key;
        String[] value;
        // Format: an int entry count, then for each entry a UTF key, an int string count and that
        // many UTF strings.
        int count = dis.readInt();

        // read count entries
        for(int i = 0; i < count; i++)
        {
            key = dis.readUTF();
            value = new String[dis.readInt()];
            // replace placeholders with application properties
            for(int x = 0; x < value.length; x++)
            {
                // At load time only application properties are substituted; the remaining ${...}
                // stay in the text for getWithParams().
                value[x] = substitute(dis.readUTF(), midlet, null, null);
            }

            // add entries
            entries.put(key, value);
        }

        // close resource
        dis.close();

        return true;
    }

    /**
     * Returns the Strings by querying their name.
     * @param name - Name of the Entry
     * @return The Strings or NULL
     */
    public String[] get( String name )
    {
        // An unknown name gives null, which callers indexing [0] turn into a NullPointerException.
        if(entries.get(name) == null)
            System.out.println("**************** NULLPOINTER: name = "+name);
        return (String[]) entries.get(name);
    }

    /**
     * Return an entry replacing all parameter placeholders of the form ${key} with its
     * correspondant value hold by two String array, names and values
     * @param key The key to search in the table
     *
     * @param names An  array of String that lists names whose values have to be replaced with their value
     *
     * @param values an array of String that lists values which replace the respective name in names array.
     */
    public String[] getWithParams(String key, String[] names, String[] values) {
        String[] texts = (String[]) entries.get(key);
        // Allocate a String array for the final result
        String[] result = new String[texts == null ? 0 : texts.length];
        // Substitute each parameter in property file
        if (texts != null) {
            for (int i = 0; i < texts.length; i++) {
                // Passing no MIDlet means only the given names are used here, not application
                // properties.
                result[i] = substitute(texts[i], null, names, values);
            }
        }

        return result;
    }

    /**
     * Replaces all ${key} placeholders with the application property of that key or,
     * if there is none, with the matching value of the given names / values.
     * Unknown placeholders stay in the text.
     *
     * @param value - The text that contains the placeholders.
     * @return The fixed String.
     */
    private String substitute(String value, MIDlet midlet, String[] replacedNames, String[] replacedValues)
    {
        // start with clean buffer
        buffer.setLength(0);

        // lastPos marks the first character not yet copied to the buffer.
        int lastPos = 0;
        int startPos = -1, endPos = -1;
        String replacedKey = null;
        // analyse text
        while (true) {
            // find first placeholder after last position
            startPos = value.indexOf("${", lastPos);
            // sign for no property found - quit parsing
            if (startPos == -1) {
                break;
            }
            // copy text from 0 to start pos to buffer because it wasn't modified
            buffer.append(value.substring(lastPos, startPos));
            // find end of placeholder
            endPos = value.indexOf("}", startPos);
            // if endpos is not found, assume that rest of String is the unparsed placeholder
            if (endPos == -1) {
                // append rest of String and break
                buffer.append(value.substring(startPos));
                // An unclosed "${" is copied unchanged together with the rest of the text.
                lastPos = value.length();
                break;
            } else {
                // extract the key from placeholder ${key}
                replacedKey = value.substring(startPos + 2, endPos);
                // seek the value in the application properties, then in the given names
                if ((midlet == null || midlet.getAppProperty(replacedKey) == null) && indexOfKey(replacedNames, replacedKey) == -1) {
                    // no property found -> write pattern so user has feedback in application
                    // to lookup which property is missing
                    buffer.append(value.substring(startPos, endPos + 1));
                } else {
                    // Application properties take precedence over a given name with the same key.
                    if (midlet != null && midlet.getAppProperty(replacedKey) != null) {
                        // get property replacement
                        buffer.append(midlet.getAppProperty(replacedKey));
                    } else {
                        buffer.append(replacedValues[indexOfKey(replacedNames, replacedKey)]);
                    }

                }
                // Text after the closing brace is copied by the next loop pass or by the final
                // append.
                lastPos = endPos + 1;
            }

        }
        buffer.append(value.substring(lastPos));

        return buffer.toString();
    }

    /**
     * Return the index value of a given key inside a String array if found, or -1 otherwise
     * @param names the String array to browse to find the key location
     * @param key the key to search in the String array
     * @return int the key index value, or -1, if not found
     */
    private int indexOfKey(String[] names, String key) {
        if (names != null) {
            for (int i = 0; i < names.length; i++) {
                // A null entry in names throws a NullPointerException here.
                if (names[i].equals(key)) {
                    return i;
                }
            }
            return -1;
        }
        return -1;
    }
}
