import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class ResourceReader { 

    static final byte[] readResource(String name)
            throws IOException
    {
        // Reads the whole resource to its end, whatever available() and each read report, and
        // closes it.
        InputStream inputstream = "".getClass().getResourceAsStream(name);
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream(inputstream.available());
            byte buffer[] = new byte[4096];
            for(int i; (i = inputstream.read(buffer)) > 0;)
                out.write(buffer, 0, i);
            return out.toByteArray();
        }
        finally
        {
            inputstream.close();
        }
    }
    
    // The name argument is ignored; data is taken from the already loaded pack.
    static final byte[] readBytes(String name, int offset, int noOfBytes) throws IOException{
    	byte bytes[] = new byte[noOfBytes];
    	// Throws if offset plus length runs past the end of the pack; packData must already be
    	// loaded.
    	System.arraycopy(GameCanvas.packData, offset, bytes, 0, noOfBytes);
    	return bytes;
    }

    // Reads big-endian 16-bit values from the loaded pack.
    static final short[] readShorts(String name, int offset, int noOfShorts) throws IOException
    {
        byte bytes[] = new byte[noOfShorts * 2];
        System.arraycopy(GameCanvas.packData, offset, bytes, 0, noOfShorts * 2);

        short shorts[] = new short[noOfShorts];

        for(int i = 0; i < noOfShorts; i++)
        	shorts[i] = (short)(((bytes[i * 2] & 0xff) << 8) + (bytes[i * 2 + 1] & 0xff));

        return shorts;
    }
    
    // Reads big-endian 32-bit values from the loaded pack.
    static final int[] readInts(String name, int offset, int noOfInts) throws IOException{
        byte bytes[] = new byte[noOfInts << 2];
        System.arraycopy(GameCanvas.packData, offset, bytes, 0, noOfInts << 2);

        int ints[] = new int[noOfInts];

        for(int i = 0; i < noOfInts; i++)
        {
            // Four bytes per value, most significant first, so 00 00 01 00 gives 256.
            ints[i] = (bytes[i << 2] & 0xff) << 24;
            ints[i] |= (bytes[(i << 2) + 1] & 0xff) << 16;
            ints[i] |= (bytes[(i << 2) + 2] & 0xff) << 8;
            ints[i] |= bytes[(i << 2) + 3] & 0xff;
        }  
        return ints;
    }

}
