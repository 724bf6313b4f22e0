/*
 * Reads a count, count + 1 offsets and one length-prefixed UTF-8 block from a stream, and serves
 * entry i as the text between offsets i and i + 1.
 */
import java.io.DataInputStream;

public class StringTable {
   public int count;
   private String text;
   private short[] offsets;


   public StringTable(DataInputStream stream) {
      try {
         this.count = stream.readUnsignedShort();
         this.offsets = new short[this.count + 1];

         for(int i = 0; i <= this.count; ++i) {
            this.offsets[i] = stream.readShort();
         }

         int length = stream.readInt();
         byte[] bytes = new byte[length];
         stream.readFully(bytes, 0, length);
         this.text = new String(bytes, 0, length, "UTF-8");
         bytes = null;
      } catch (Exception ignored) {
         ;
      }

      System.gc();
   }

   public String getString(int index) {
      // Any index outside 0 to count - 1 returns an empty string.
      return index >= 0 && index < this.count ? this.text.substring(this.offsets[index], this.offsets[index + 1]) : "";
   }
}
