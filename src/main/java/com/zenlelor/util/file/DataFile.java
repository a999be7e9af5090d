package com.zenlelor.util.file;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * A name-to-name table kept in a private file of the app.
 */
public class DataFile {
    private Context context = null;
    private String fileName = null;
    private HashMap<String, String> table = null;

    /**
     * Reads the table from the private file; a file that does not exist yet gives an empty table.
     */
    public void loadDataFilePrivate(Context ctx, String name) {
        context = ctx;
        fileName = name;
        table = new HashMap<String, String>();
        try {
            DataInputStream in = new DataInputStream(ctx.openFileInput(name));
            try {
                for (int count = in.readInt(); count > 0; count--)
                    table.put(in.readUTF(), in.readUTF());
            } finally {
                in.close();
            }
        } catch (FileNotFoundException e) {
            // first use
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * @return the table last loaded, or null before any load
     */
    public HashMap<String, String> readHash() {
        return table;
    }

    /**
     * Writes the table back to the file it was loaded from.
     */
    public void saveDataFile() throws IOException {
        DataOutputStream out = new DataOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE));
        try {
            out.writeInt(table.size());
            for (Map.Entry<String, String> entry : table.entrySet()) {
                out.writeUTF(entry.getKey());
                out.writeUTF(entry.getValue());
            }
        } finally {
            out.close();
        }
    }
}
