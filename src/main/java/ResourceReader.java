import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class ResourceReader { 

    static final byte[] readResource(String s)
            throws IOException
    {
        // Reads the whole resource to its end, whatever available() and each read report, and
        // closes it.
        InputStream inputstream = "".getClass().getResourceAsStream(s);
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream(inputstream.available());
            byte abyte0[] = new byte[4096];
            for(int i; (i = inputstream.read(abyte0)) > 0;)
                out.write(abyte0, 0, i);
            return out.toByteArray();
        }
        finally
        {
            inputstream.close();
        }
    }
    
    // The name argument is ignored; data is taken from the already loaded pack.
    static final byte[] readBytes(String s, int offset, int noOfBytes) throws IOException{
    	byte abyte0[] = 	GameCanvas.packData;
    	byte abyte1[] = new byte[noOfBytes];
    	// Throws if offset plus length runs past the end of the pack; packData must already be
    	// loaded.
    	System.arraycopy(abyte0, offset, abyte1, 0, noOfBytes);
    	return abyte1;
    }

    // Reads big-endian 16-bit values from the loaded pack.
    static final short[] readShorts(String s, int offset, int noOfShorts) throws IOException
    {
    	byte abyte0[] = GameCanvas.packData;
        byte abyte1[] = new byte[noOfShorts * 2];
        System.arraycopy(abyte0, offset, abyte1, 0, noOfShorts * 2);

        short aword0[] = new short[noOfShorts];

        for(int i = 0; i < noOfShorts; i++)
        	aword0[i] = (short)(((short)(abyte1[i * 2] & 0xff) << 8) + (short)(abyte1[i * 2 + 1] & 0xff));

        return aword0;
    }
    
    // Reads big-endian 32-bit values from the loaded pack.
    static final int[] readInts(String s, int offset, int noOfInts) throws IOException{
    	byte abyte0[] = GameCanvas.packData;
        byte abyte1[] = new byte[noOfInts << 2];
        System.arraycopy(abyte0, offset, abyte1, 0, noOfInts << 2);

        int word0[] = new int[noOfInts];

        for(int i = 0; i < noOfInts; i++)
        {
            // Four bytes per value, most significant first, so 00 00 01 00 gives 256.
            word0[i] = (abyte1[i << 2] & 0xff) << 24;
            word0[i] |= (abyte1[(i << 2) + 1] & 0xff) << 16;
            word0[i] |= (abyte1[(i << 2) + 2] & 0xff) << 8;
            word0[i] |= (abyte1[(i << 2) + 3] & 0xff) << 0;
        }  
        return word0;
    }

}
