/*
 * Writes hex dumps of byte and char arrays, and decoded block headers, for diagnostics. dump and
 * dumpChars print 16 values per row after a right-aligned decimal offset, then repeat the row as a
 * text column. Both share the static row buffers below under the BlockLog class lock.
 * dumpBlockHeader decodes the type byte and fixed header fields of a store block to Diagnostic.out
 * and can step through the block's rows; verifyBlock and verifyBlockHeader call it.
 */
package com.borland.datastore;

import com.borland.dbx.stream.DbxFieldPacker;
import com.borland.jb.util.Diagnostic;
import com.borland.jb.util.Hex;

import java.io.PrintStream;

public class BlockLog
{
  /**
   * Hold the values of the row being printed for the text column. rowLen counts them, and each row
   * printer resets it to 0.
   */
  private static byte[] rowBytes = new byte[16];
  private static char[] rowChars = new char[16];
  private static int rowLen;

  /**
   * Only codes 33 through 126 print as themselves; space, control codes and anything above 126
   * show as a dot.
   */
  private static void printCharRow(PrintStream out)
  {
    out.print("  ");
    for (int i = 0; i < rowLen; i++)
    {
      int value = rowChars[i] & 0xFFFF;
      if ((value < 127) && (value > 32))
        out.print((char)value);
      else
        out.print(".");
    }
    rowLen = 0;
    out.println("");
  }

  private static void printByteRow(PrintStream out)
  {
    out.print("  ");
    for (int i = 0; i < rowLen; i++)
    {
      int value = rowBytes[i] & 0xFF;
      if ((value < 127) && (value > 32))
        out.print((char)value);
      else
        out.print(".");
    }
    rowLen = 0;
    out.println();
  }

  /**
   * Pads to four columns for offsets below 1000: 7 prints as "   7" and 42 as "  42", while 1234
   * gets no padding.
   */
  private static void printOffset(PrintStream out, int offset)
  {
    if (offset < 10)
      out.print("   ");
    else if (offset < 100)
      out.print("  ");
    else if (offset < 1000)
      out.print(" ");
    out.print(Integer.toString(offset));
    out.print("  ");
  }

  static void dumpChars(String title, char[] chars, int offset, int len)
  {
    PrintStream out = System.out;
    synchronized (BlockLog.class)
    {
      // len becomes the end index, and that end is what the title line prints as len. Offset 5
      // with len 3 dumps elements 5, 6 and 7 and prints "len 8".
      len += offset;
      out.println(title + ":  Dumping off " + offset + " len " + len);
      rowLen = 0;
      printOffset(out, offset);
      for (int i = offset; i < len; i++)
      {
        // Starts a new row every 16 values after the first, flushing the previous row's text
        // column and printing the new row's offset.
        if (((i - offset) % 16 == 0) && (i != offset))
        {
          printCharRow(out);
          printOffset(out, i);
        }
        rowChars[(rowLen++)] = chars[i];
        int value = chars[i] & 0xFFFF;
        // Values below 16 get a leading zero, so 10 prints "0a". Chars above 0xFF print more than
        // two digits, for example "263a".
        if (value < 16)
          out.print("0" + Integer.toString(value, 16) + " ");
        else
          out.print(Integer.toString(value, 16) + " ");
      }
      printCharRow(out);
      out.println("------------");
    }
  }

  static void dumpString(String title, String text, int offset, int len)
  {
    char[] chars = new char[text.length()];
    text.getChars(0, chars.length, chars, 0);
    dumpChars(title, chars, offset, len);
  }

  public static boolean dump(PrintStream out, String title, byte[] bytes, int offset, int len)
  {
    synchronized (BlockLog.class)
    {
      // Same row layout as dumpChars, but each byte is masked to 0..255 and printed through
      // Hex.chars. A null title suppresses the header and footer lines, which readBlock relies on
      // when it embeds a dump in an error message.
      len += offset;
      if (title != null)
        out.println(title + ":  Dumping off " + offset + " len " + len);
      rowLen = 0;
      printOffset(out, offset);
      for (int i = offset; i < len; i++)
      {
        if (((i - offset) % 16 == 0) && (i != offset))
        {
          printByteRow(out);
          printOffset(out, i);
        }
        rowBytes[(rowLen++)] = bytes[i];
        int value = bytes[i] & 0xFF;
        if (value < 16)
        {
          out.print('0');
          out.print(Hex.chars[(value & 0xF)]);
          out.print(' ');
        }
        else
        {
          out.print(Hex.chars[(value >> 4 & 0xF)]);
          out.print(Hex.chars[(value & 0xF)]);
          out.print(' ');
        }
      }
      printByteRow(out);
      if (title != null)
        out.println("------------");
    }
    return true;
  }

  public static boolean dump(String title, byte[] bytes, int offset, int len)
  {
    return dump(System.out, title, bytes, offset, len);
  }

  static boolean dumpBlockHeader(String title, byte[] block, int rowSize, boolean walkRows, boolean extended)
  {
    synchronized (Diagnostic.out)
    {
      int rowIndex = 0;
      // Byte 9 is the type flags: 0x02 packed rows, 0x04 root, 0x08 blob data, 0x10 directory
      // data, 0x20 file block, 0x40 leaf.
      int type = block[9];
      boolean packed = (type & 0x2) == 2;
      boolean leaf = (type & 0x40) == 64;
      boolean root = (type & 0x4) == 4;
      // The header length depends on the leaf, root and extended flags, and row walking starts
      // right after it.
      int headerSize = RecordPage.computeHeaderSize(leaf, root, extended);
      Diagnostic.out.print("Type(9):");
      if ((type & 0x20) == 32)
        Diagnostic.out.print("FileBlock");
      if ((type & 0x40) == 64)
        Diagnostic.out.print("|Leaf");
      if ((type & 0x20) == 32)
        Diagnostic.out.print("|FileBlock");
      if ((type & 0x10) == 16)
        Diagnostic.out.print("|DirectoryData");
      if ((type & 0x8) == 8)
        Diagnostic.out.print("|BlobData");
      if (root)
        Diagnostic.out.print("|RootBlock");
      // Root blocks show the next row id at a layout-dependent offset. Other blocks show the slot
      // at 11 and the revision at 15 instead.
      if (root)
        Diagnostic.out.print(" NextRow(" + StoreRowState.baseRowIdOffset(extended) + "):" + Packer.unpackLong(block, StoreRowState.baseRowIdOffset(extended)));
      else
      {
        Diagnostic.out.print(" Slot(11):" + DbxFieldPacker.unpackInt(block, 11));
        Diagnostic.out.print(" Revision(15):" + Packer.unpackShort(block, 15));
      }
      // NodeEnd at offset 17 is the end of the row data and bounds the row walk.
      int nodeEnd = Packer.unpackShort(block, 17);
      Diagnostic.out.print(" NodeEnd(17):" + nodeEnd);
      if (root)
      {
        Diagnostic.out.print(" RowCount(" + StoreRowState.totalRowsOffset(extended) + "):" + DbxFieldPacker.unpackInt(block, StoreRowState.totalRowsOffset(extended)));
        Diagnostic.out.print(" TreeDepth(" + StoreRowState.rowCountOffset(extended) + "):" + Packer.unpackShort(block, StoreRowState.rowCountOffset(extended)));
        Diagnostic.out.print(" LeftChildBlock(27):" + DbxFieldPacker.unpackInt(block, 27));
      }
      Diagnostic.out.print(" LeftSib(19):" + DbxFieldPacker.unpackInt(block, 19));
      Diagnostic.out.print(" RightSib(23):" + DbxFieldPacker.unpackInt(block, 23));
      Diagnostic.out.println(" packRow==" + packed);
      if (walkRows)
      {
        int pos = headerSize;
        int rows = 0;
        if (leaf)
          // leaf rows carry a two byte length prefix
          while (pos < nodeEnd)
          {
            int rowStart = pos;
            // The length prefix is big-endian, so the bytes 0x01 0x02 give 258. In packed blocks
            // one more byte follows before the row data.
            int rowLength = (block[(pos++)] & 0xFF) << 8 | block[(pos++)] & 0xFF;
            if (packed)
              Diagnostic.out.println("Packed:" + (block[(pos++)] & 0xFF));
            pos += rowLength;
            rows++;
          }
        else if (rowSize >= 1)
          while (pos < nodeEnd)
          {
            pos += rowSize;
            rows++;
          }
      }
    }
    return true;
  }

  static boolean checkBlock(String title, byte[] block, int rowSize, boolean extended)
  {
    return true;
  }

  static boolean verifyBlock(String title, byte[] block, int rowSize, boolean extended)
  {
    return dumpBlockHeader(title, block, rowSize, true, extended);
  }

  static boolean verifyBlockHeader(String title, byte[] block, boolean extended)
  {
    return verifyBlock(title, block, -1, extended);
  }
}
