package pl.rs.sip.softphone;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class CaManager
{

    private static final String TAG = "CallActivity";

    public static final String CA_FILE = "ca.crt";

    public static void copyCaToInternalFilesystem( Context context)
    {
        File outputFile = new File(context.getFilesDir() + "/" + CA_FILE );
        // Removing any earlier copy first means the file always holds the bundled raw resource,
        // not a stale one.
        if (outputFile.exists())
        {
            outputFile.delete();
        }

        try (InputStream inputStream = context.getResources().openRawResource( R.raw.ca );
             FileOutputStream outputStream = new FileOutputStream(outputFile))
        {
            byte[] buffer = new byte[1024];
            int read;
            // read() returns -1 at end of stream, which ends the loop.
            while ((read = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, read);
            }

        } catch (IOException e)
        {
            // A partial copy is removed, so the existence check does not take it for the CA.
            outputFile.delete();
        }
    }

    /**
     * This checks only that the file exists; a copy that failed part way is not left behind.
     */
    public static boolean isCaOnInternalFilesystem( Context context)
    {
        File outputFile = new File(context.getFilesDir() + "/" + CA_FILE );

        return outputFile.exists();
    }


}
