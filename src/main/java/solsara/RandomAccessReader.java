/*
 * Opens a file read-only together with its channel at construction, throwing if that fails. close
 * shuts the channel and then the file, skipping nulls and ignoring errors from either.
 */
package solsara;

import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;

public class RandomAccessReader{
    public RandomAccessFile file = null;
    public FileChannel channel = null;
    public RandomAccessReader (String name) throws Exception{
        this.open(name);
    }
    private void open (String name) throws Exception{
        file = new RandomAccessFile (name, "r");
        channel = file.getChannel ();
    }
    public void close (){
        try{
            if (channel != null)
                channel.close ();
        } catch (Exception e){}
        try{
            if (file != null)
                file.close ();
        } catch (Exception e){}
    }
}
