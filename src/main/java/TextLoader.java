import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Loads per-language string tables from "/txt", lays them out to fixed widths once per load, and
 * measures, draws and builds byte-coded text. Each text byte is a glyph index for fonts, and a
 * zero byte counts as half a space. A text value is either a byte[] or a short[] whose first
 * element is a string id.
 */
final class TextLoader
{

          //Per string: 0 = not wrapped, 1 and 2 = wrapped to one of the two menu widths
          private static final byte[] charTypes =
          {
                    0, 1, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1,
                    0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 1, 1, 1, 2, 2, 2, 2, 1, 1
          };

          /**
           * Line advance of each of the three fonts, filled from getLineHeight in loadTable. All
           * are zero until then.
           */
          static int[] fontAdvances =
          {
                    0,0,0
          };

          /**
           * A character's position in this string is the byte that appendChar and encodeString
           * write for it. It must be set before loadTable runs.
           */
          static String charMap = null;
          static Font[] fonts = null;
          /**
           * Number of languages kept after ordering, which is also the length of values and names.
           */
          static int stringCount = 0;
          /**
           * For each kept language, in display order, the bytes readEntry took from its directory
           * entry.
           */
          static Object[] values = null;
          static String[] names = null;
          /**
           * Maps a display position to an entry index in the resource. loadText goes through it.
           */
          static int[] order = null;

          /**
           * A byte array holding every string of the loaded language back to back. It is reused
           * across loads while it is big enough.
           */
          private static Object charData = null;
          /**
           * Size given by the last header, which can be smaller than the allocated charData.
           */
          private static int charDataSize = 0;

          /**
           * Has count + 1 entries. String i spans offsets[i] up to offsets[i + 1], and the last
           * entry is charDataSize.
           */
          private static short[] offsets = null;  //Pointers into char data
          /**
           * A value of 0 or more is the width of a single-line string. A negative value v means
           * wrapped, with per-line widths in lineBreaks[-v - 1], so -1 refers to lineBreaks[0].
           */
          private static short[] widths = null;

          /**
           * Font chosen for each string at layout, read back when measuring and drawing.
           */
          private static byte[] fontIndex = null;

          /**
           * Must stay ascending, because every search stops at the first offset at or past its
           * target. Holds the file's forced breaks plus those wrapString merges in. Only the first
           * breakCount entries count.
           */
          private static short[] breakOffsets = null; //Offsets to break lines at.
          private static int breakCount = 0;


          /**
           * Offsets where a line may end with the continuation glyph 0x11 (see lineIsWrapped).
           * They are searched the same way, so they must also be ascending.
           */
          private static short[] markerOffsets =  null;
          private static int markerCount = 0;

          /**
           * One slot per string whose charTypes value is 1 or 2. A slot stays null when that
           * string fits on one line.
           */
          private static short[][] lineBreaks = null;
          /**
           * End position of the last encode or copy call. Callers pass it back as the next write
           * position.
           */
          static int lastLength = 0;




          //Loads the text for a specific language.
          static final void loadText(int type) throws IOException
          {
                    // type is a display position, so loadTable must already have filled order. The
                    // whole layout is rebuilt here for the new language.
                    System.out.println("Text.loadText(" + type + ")");

                    // From here on type is the entry index in the resource.
                    type = order[type];

                    // Sized only once, to 14 slots, one per charTypes value of 1 or 2.
                    if (lineBreaks == null)
                    {
                              int lineCount = 0;
                              for (int i = 0; i < charTypes.length; i++)
                              {
                                        if (charTypes[i] == 1 || charTypes[i] == 2)
                                        {
                                                  lineCount++;
                                        }
                              }

                              lineBreaks = new short[lineCount][];
                    }

                    // Clears the line widths of the previous language so none outlive the reload.
                    for (int i = 0; i < lineBreaks.length; i++)
                    {
                              lineBreaks[i] = null;
                    }

                    if (widths != null)
                    {
                              for (int i = 0; i < widths.length; i++)
                              {
                                        widths[i] = 0;
                              }
                    }

                    // Requests a collection before readHeader may allocate larger buffers.
                    System.gc();

                    Game.showLoading(0,0, 1);
                    InputStream rez;
                    readHeader(rez = ResourceTable.openEntry("/txt",  type, true));
                    rez.close();
                    Game.setProgress(10,true);
                    // These two Menu values are the wrap widths for charTypes 1 and 2.
                    final int top = Menu.getListTop();
                    final int bottom = Menu.getListHeight();
                    int lineIndex = 0;

                    // 61 is both the string count readHeader insists on and the length of
                    // charTypes.
                    for (int i = 0; i < 61; i++)
                    {
                              if (charTypes[i] ==1)
                              {
                                        layoutString(i, 0, top, lineIndex);
                              }
                              else if (charTypes[i] == 2)
                              {
                                        layoutString(i, 0, bottom,  lineIndex);
                              }
                              else
                              {
                                        // Width 0 means no wrapping. The last argument is then
                                        // unused and lineIndex does not advance.
                                        layoutString(i, 0, 0,  0);
                                        continue;
                              }

                              // lineIndex counts only strings of the wrapped types, so it always
                              // matches a lineBreaks slot.
                              lineIndex++;

                              // Progress runs from 10 to 100. With 14 slots, the first wrapped
                              // string gives 10 + 1 * 90 / 14 = 16.
                              Game.setProgress(10 + (lineIndex * 90 / lineBreaks.length),  true );
                    }

                    Game.endLoading();
                    Game.refresh();
          }


          //Reads a little-endian 16-bit character.
          static final char readChar(InputStream rez) throws IOException
          {
                    // The first byte is the low half, so bytes 0x34 then 0x12 give 0x1234.
                    return (char) (ResourceTable.readByte(rez) + (ResourceTable.readByte(rez) << 8 ));
          }

          /**
           * Reads a fixed field of five characters (ten bytes), such as a language code like
           * "en-GB".
           */
          static final String readString(InputStream reader) throws IOException
          {
                    StringBuffer buf = new StringBuffer(5);

                    for      (int i = 0; i < 5; i++)
                    {
                              buf.append(readChar(reader));
                    }

                    return buf.toString();
          }


          /**
           * Reads one language entry. Its five-character code goes to info and a block of bytes to
           * data, both at infoOffset. The stream is left at the start of the next entry.
           */
          static final void readEntry(InputStream source, int infoOffset, String[] info, Object[] data) throws IOException
          {
                    info[infoOffset] = readString(source);
                    int dataSize;
                    int count;

                    // Every entry must hold exactly 61 strings, the same count readHeader
                    // enforces.
                    if ((count = ResourceTable.readShort(source)) != 61)
                    {
                              throw new IOException("Wrong string count: " + count);
                    }

                    int fieldX = ResourceTable.readShort(source);
                    int fieldY = ResourceTable.readShort(source);
                    dataSize = ResourceTable.readShort(source);

                    int entryIdA = ResourceTable.readShort(source);
                    int entryIdB = ResourceTable.readShort(source);

                    // Skips (59 + fieldX + fieldY) 16-bit values. For example, fieldX 2 and fieldY
                    // 3 skip 128 bytes.
                    ResourceTable.skipBytes(source, (59 + fieldX + fieldY) * 2);

                    // Only the span from entryIdA to entryIdB is kept. The rest of the dataSize
                    // bytes is skipped so the stream ends at the end of the entry. If entryIdB is
                    // less than entryIdA, this throws NegativeArraySizeException.
                    byte[] dest = new byte[entryIdB - entryIdA];
                    ResourceTable.readBytes(source, dest, 0, dest.length);
                    ResourceTable.skipBytes(source, dataSize - dest.length);

                    data[infoOffset] = dest;
          }


          /**
           * Reads one language's header and all its string bytes into the static buffers. A buffer
           * is replaced only when it is too small for the new counts, so repeated loads reuse
           * memory.
           */
          static final void readHeader(InputStream stream) throws IOException
          {
                    //Language code
                    readString(stream);

                    // Size from the previous load, used to decide whether charData can be kept.
                    int ddSize = charDataSize;

                    // Stream order is: count, break count, marker count, char data size, then the
                    // offset tables, then the char data.
                    int count = ResourceTable.readShort(stream);
                    breakCount = ResourceTable.readShort(stream);
                    markerCount = ResourceTable.readShort(stream);
                    charDataSize = ResourceTable.readShort(stream);

                    if (count != 61)
                    {
                              throw new IOException("Wrong string count: " + count);
                    }

                    // Arrays that are long enough are kept. Stale entries past the new counts are
                    // ignored because only breakCount and markerCount entries are ever searched.
                    if (breakOffsets != null && breakOffsets.length < breakCount)
                    {
                              breakOffsets = null;
                    }

                    if (markerOffsets != null && markerOffsets.length < markerCount)
                    {
                              markerOffsets = null;
                    }

                    if (charData != null && ddSize <  charDataSize)
                    {
                              charData = null;
                    }

                    // Lets the dropped arrays go before the replacements are allocated.
                    System.gc();

                    // Allocated once. count is always 61 here, so these sizes never change.
                    if (offsets == null)
                    {
                              widths = new  short[count];
                              offsets = new short[count + 1];
                              fontIndex = new byte[count];
                    }

                    if (breakOffsets == null)
                    {
                              breakOffsets = new short[breakCount];
                    }

                    if (markerOffsets == null)
                    {
                              markerOffsets = new short[markerCount];
                    }

                    if (charData == null)
                    {
                              charData = new byte[charDataSize];
                    }

                    // Sentinel that keeps offsets[i + 1] valid for the last string; the loop below
                    // never touches it. Offsets are stored as short, so values past 32767 would
                    // turn negative.
                    offsets[offsets.length - 1] = (short) charDataSize;

                    for (int i = 0; i < count; i++)
                    {
                              offsets[i] = (short) ResourceTable.readShort(stream);
                    }

                    for (int i = 0; i < breakCount; i++)
                    {
                              breakOffsets[i] = (short) ResourceTable.readShort(stream);
                    }

                    for (int i = 0; i < markerCount; i++)
                    {
                              markerOffsets[i] = (short) ResourceTable.readShort(stream);
                    }

                    byte[] charBuf = (byte[])charData;
                    ResourceTable.readBytes(stream, charBuf, 0,  charDataSize);
          }




          /**
           * Loads the fonts, reads the language directory and entries, and builds order, values
           * and names. Must run before loadText.
           */
          static final void loadTable() throws IOException
          {
                    ResourceTable rez = ResourceTable.load("/txt", null, new byte[] { 0x0A, 0x0A, 0x0A }, 0);
                    // All three font slots come from the same handler, 10.
                    fonts = new Font[] { rez.getHandler(10), rez.getHandler(10), rez.getHandler(10) };

                    // charMap has to be set by now, for instance through setCharMap, or loading
                    // stops.
                    if (charMap == null)
                    {
                              throw new IOException("No char map");
                    }

                    fontAdvances[0] = getLineHeight(0);
                    fontAdvances[1] = getLineHeight(1);
                    fontAdvances[2] = getLineHeight(2);
                    int entryLength;
                    int langCount = 0;

                    //Get directory

                    InputStream input;
                    // The directory is a run of 6-byte records: a 4-byte entry length, then a type
                    // byte at offset 4. The entries follow on the same stream in directory order,
                    // so readEntry depends on the stream position left here.
                    byte[] dir = ResourceTable.readHeader(input = "/txt".getClass().getResourceAsStream("/txt"));

                    //Get number of languages
                    int p = 0;

                    // Counts only the leading records of type 9. The first record of any other
                    // type ends the count.
                    while (p < dir.length)
                    {
                              if (dir[p + 4] != 0x09) break;
                              p += 6;
                              langCount++;
                    }

                    String[] info = new String[langCount];
                    Object[] txts = new Object[langCount];
                    p = 0;

                    for (int i = 0; i < langCount; i++)
                    {
                              //Length of entry
                              entryLength = ResourceTable.readInt(dir, p + 0);
                              //Only entries of type 9 are read, others are skipped
                              if (dir[p + 4] == 0x09)
                              {
                                        // Reads sequentially, so the i-th call consumes the i-th
                                        // entry.
                                        readEntry(input,  i, info, txts);
                              }
                              else
                              {
                                        ResourceTable.skipBytes(input, entryLength);
                              }

                              p += 6;
                    }

                    input.close();

                    String list;

                    //Load the order from the manifest
                    if ((list = Game.midlet.getAppProperty("HO-LangList")) != null)
                    {
                              //If the list names en-GB, the en-US entry is relabelled as en-GB
                              int szech = list.indexOf("en-GB");

                              // Only the first en-US entry is renamed.
                              if (szech >= 0)
                              {
                                        for (int i = 0; i < info.length; i++)
                                        {
                                                  if ("en-US".equals(info[i]))
                                                  {
                                                            info[i] = "en-GB";
                                                            break;
                                                  }
                                        }
                              }

                              int exist = 0;
                              final int[] pos = new int[langCount];

                              //Languages missing from the list are left out.
                              for (int i = 0; i < pos.length; i++)
                              {
                                        // Matching is by substring position in the list. A code
                                        // found nowhere gets -1 and is left out of order.
                                        pos[i] = list.indexOf(info[i]);

                                        if (pos[i] >= 0) exist++;
                              }

                              //Order them by their position in the list
                              order = new int[exist];
                              int idx;

                              // Each round takes the entry with the lowest non-negative list
                              // position, then marks it -1. For example, list "fr-FR,en-GB" with
                              // info {en-GB, fr-FR} gives pos {6, 0} and order {1, 0}.
                              for (int i = 0; i < order.length; i++)
                              {
                                        idx = 0;

                                        for (int j = 0; j < pos.length; j++)
                                        {
                                                  if (pos[j] >= 0)
                                                  {
                                                            // The pos[idx] < 0 test lets a listed entry replace
                                                            // the starting guess 0 when entry 0 is already used
                                                            // or unlisted.
                                                            if (pos[j] < pos[idx] || pos[idx] < 0)
                                                            {
                                                                      idx = j;
                                                            }
                                                  }
                                        }

                                        pos[idx] = -1;
                                        order[i] = idx;
                              }
                    }
                    else
                    {
                              //Puts them in the order they appear if no manifest list
                              order = new int[langCount];

                              for (int i = 0; i < order.length; i++)
                              {
                                        order[i] = i;
                              }
                    }

                    stringCount = order.length;
                    values = new Object[stringCount];
                    names = new String[stringCount];

                    // Index i of values and names is display position i.
                    for (int i = 0; i < stringCount; i++)
                    {
                              values[i] = txts[order[i]];
                              names[i] = info[order[i]];
                    }
          }


          static final void setCharMap(String chars)
          {
                    charMap = chars;
          }


          /**
           * Fixes a string's font and width. A width above 0 wraps the string to that width, and
           * next is the lineBreaks slot used if wrapping yields more than one line.
           */
          static final void layoutString(int uniqueId, int fontId, int width, int next)
          {
                    fontIndex[uniqueId] = (byte)fontId;
                    int breakId = 1;

                    if (width > 0)
                    {
                              breakId = wrapString(uniqueId, fontId, width);
                    }

                    // Single line: the measured width is stored directly and the lineBreaks slot
                    // stays null.
                    if (breakId == 1)
                    {
                              widths[uniqueId] = (short) measureRange(charData,
                                        fontId,
                                        offsets[uniqueId],
                                        offsets[uniqueId + 1], false);
                    }
                    else
                    {
                              //A negative width refers to the entry in lineBreaks
                              widths[uniqueId] = (short) (-(next + 1));
                              // One width per line; breakId is the line count returned by
                              // wrapString.
                              lineBreaks[next] = new short[breakId];
                              short start = offsets[uniqueId];
                              short end = offsets[uniqueId + 1];
                              // Looks for the first break at or after the string's start.
                              int p = 0;

                              //Get first break
                              while (p < breakCount)
                              {
                                        if (breakOffsets[p] >= start)
                                        {
                                                  break;
                                        }

                                        p++;
                              }

                              // Every line except the last ends on a break and is measured with
                              // the end flag, so its width may include the continuation glyph.
                              int i = 0;
                              while (p < breakCount)
                              {
                                        if (breakOffsets[p] >= end)
                                        {
                                                  break;
                                        }

                                        lineBreaks[next][i] = (short) measureRange(charData,
                                                  fontIndex[uniqueId],
                                                  start,
                                                  breakOffsets[p], true);

                                        start = breakOffsets[p];
                                        p++;
                                        i++;
                              }

                              // The last line runs to the end of the string, with no continuation
                              // glyph.
                              lineBreaks[next][i] = (short) measureRange(charData,
                                        fontIndex[uniqueId],
                                        start,
                                        end, false);
                    }
          }

          /**
           * Length in bytes, not pixels.
           */
          static final int getTextLength(int id)
          {
                    return offsets[id + 1] - offsets[id];
          }

          /**
           * A short[] holds a string id, and that string's byte length is returned. A byte[] is
           * counted up to its last nonzero byte: {5, 3, 0, 0} gives 2, and an all-zero array gives
           * 0.
           */
          static final int measureBytes(Object dataBytes)
          {
                    if (dataBytes instanceof short[])
                    {
                              short id = ((short[])dataBytes)[0];
                              return offsets[id + 1] - offsets[id];
                    }

                    byte[] ba =  (byte[])dataBytes;
                    int len = ba.length;

                    while (len > 0)
                    {
                              if (ba[len - 1] != 0) break;

                              len--;
                    }

                    return len;
          }

          /**
           * Width in pixels of the widest line of string id. A negative id gives 0.
           */
          static final int getMaxWidth(int id)
          {
                    short maxWidth, w;
                    maxWidth = 0;

                    if (id >= 0)
                    {
                              if (widths[id] >= 0)
                              {
                                        return widths[id];
                              }

                              // Turns the negative width back into its lineBreaks slot.
                              short[] wids = lineBreaks[-(widths[id] + 1)];

                              for (int i = 0; i < wids.length; i++)
                              {
                                        w = wids[i];

                                        if (w > maxWidth)
                                        {
                                                  maxWidth = w;
                                        }
                              }
                    }

                    return maxWidth;
          }

          /**
           * Pixel width of a text value. Raw bytes are measured in font 0.
           */
          static final int measureLine(Object txt)
          {
                    if (txt instanceof short[])
                    {
                              return getMaxWidth(((short[])txt)[0]);
                    }
                    else
                    {
                              return measureRange(txt,  0, 0, measureBytes(txt), false);
                    }
          }

          /**
           * Returns a height, not a width. For a string id that is its line count times the line
           * advance (see getWidth); raw bytes count as one line of font 0.
           */
          static final int measureFirstWidth(Object txt, boolean lessSpace)
          {
                    if (txt instanceof short[])
                    {
                              return getWidth(((short[])txt)[0], lessSpace);
                    }
                    else
                    {
                              return fontAdvances[0]; //Always one line.
                    }
          }



          /**
           * True when a line ending at endOffset needs a continuation glyph: the byte before
           * endOffset is not already 0x11, and a marker sits exactly at endOffset. endOffset must
           * be at least 1.
           */
          private static final boolean lineIsWrapped(Object field, int endOffset)
          {
                    boolean poss = ((byte[])field)[endOffset - 1] != 0x11;

                    if (poss)
                    {
                              int p;
                              p = 0;

                              while (p < markerCount)
                              {
                                        if (markerOffsets[p] >= endOffset)
                                        {
                                                  break;

                                        }
                                        p++;
                              }

                              poss = (markerCount > 0) && (p < markerCount) &&(markerOffsets[p] == endOffset);
                    }

                    return poss;
          }

          /**
           * Pixel width of the text bytes from breakStart up to breakEnd. Each glyph adds its
           * width plus the font's signed spacing, each zero byte adds half the space width, and a
           * leading zero byte is not counted. Glyphs 5 and 6 wide with spacing 1 give 5 + 1 + 6 +
           * 1 - 1 = 12. When breakEndChar is set and lineIsWrapped is true, the last spacing is
           * kept and the width of glyph 0x11 is added instead.
           */
          static final int measureRange(Object text, int fontId,   int breakStart,             int breakEnd, boolean breakEndChar)
          {
                    if (breakStart == breakEnd)
                    {
                              return 0;
                    }

                    final byte[] txt = (byte[])text;
                    int breaked = 0;
                    int slack = 0;

                    if (breakEndChar)
                    {
                              breaked = (lineIsWrapped(text, breakEnd) ? 1 : 0);
                    }

                    // Matches drawRange, which also skips one leading zero byte.
                    if (txt[breakStart] == 0)
                    {
                              breakStart++;
                    }

                    for (int i = breakStart; i < breakEnd; i++)
                    {
                              slack += (txt[i] == 0) ? (fonts[fontId].frame[2] >> 1) : (fonts[fontId].getGlyph(txt[i])[2] + (byte) fonts[fontId].pairs[0][0]);
                    }

                    //Drop the last kerning space, or add the continuation glyph if the line is wrapped
                    return breaked != 0 ? (slack + fonts[fontId].getGlyph(0x11)[2]) : (slack - (byte) fonts[fontId].pairs[0][0]);
          }



          /**
           * Returns a height, not a width. With poss set, it counts one line per break inside the
           * string plus one, times the font's line advance; otherwise it is one line. A negative
           * uid gives 0.
           */
          static final int getWidth(int uid, boolean poss)
          {
                    if (uid < 0) return 0;

                    if (poss)
                    {
                              int plusLines = 1;
                              short breakStart = offsets[uid];
                              short endOffset  = offsets[uid + 1];
                              int p = 0;

                              while (p < breakCount)
                              {
                                        if (breakOffsets[p] >= endOffset)
                                        {
                                                  break;
                                        }

                                        // Breaks before the string's start are passed over, and
                                        // the loop ends at the first break at or past its end.
                                        if (breakOffsets[p] >= breakStart)
                                        {
                                                  plusLines++;
                                        }

                                        p++;
                              }

                              return plusLines * fontAdvances[fontIndex[uid]];
                    }
                    else
                    {
                              return fontAdvances[fontIndex[uid]];
                    }
          }

          /**
           * The line advance is the signed byte at layout[0][1].
           */
          static final int getLineHeight(int fontId)
          {
                    return (byte) fonts[fontId].pairs[0][1];
          }

          /**
           * Returns breakers itself when it already holds numBreaks; otherwise returns a copy
           * grown by whole multiples of growBy. Length 20 with numBreaks 25 and growBy 20 gives 20
           * + (5 / 20 + 1) * 20 = 40.
           */
          static final short[] growShortArray(short[] breakers, int numBreaks, int growBy)
          {
                    short[] nBreakers;

                    if      (numBreaks > 0 && breakers == null)
                    {
                              // A null array gets exactly growBy slots.
                              nBreakers = new short[growBy]; //First time
                    }
                    else
                    {
                              if (breakers.length < numBreaks)
                              {
                                        int necLen = breakers.length + ((((numBreaks - breakers.length) / growBy) + 1) * growBy);
                                        nBreakers = new short[necLen];
                                        System.arraycopy(breakers, 0, nBreakers, 0, breakers.length);
                              }
                              else
                              {
                                        return breakers;
                              }
                    }

                    return nBreakers;
          }


          /**
           * Returns currentValue unchanged, old contents included, when it is at least newLen
           * long, so it never shrinks. Otherwise returns a new array with the old bytes copied and
           * zeros after them.
           */
          static final Object growByteArray(Object currentValue, int newLen)
          {
                    int from = 0;
                    byte[] field = null;

                    if (currentValue == null)
                    {
                              field = new byte[newLen];
                    }
                    else
                    {
                              int oldLen = ((byte[])currentValue).length;

                              if      (newLen > oldLen)
                              {
                                        field = new byte[newLen];
                                        from = oldLen;
                                        System.arraycopy(currentValue, 0, field, 0, oldLen);
                              }
                    }

                    if (field != null)
                    {
                              for (int k = from; k < field.length; k++)
                              {
                                        field[k] = 0;
                              }

                              return field;
                    }

                    return currentValue;
          }


          /**
           * Finds where string uniqueId must break to fit maxWidth, merges the new breaks into
           * breakOffsets, and returns the line count: 1, plus one per forced break reached, plus
           * one per added break. Break candidates are forced breaks, markers, zero bytes, and the
           * positions right after bytes 0x11, 0x13, 0x14, 0x15 or 0x16.
           */
          private static int wrapString(int uniqueId, int fontId, int maxWidth)
          {
                    //number of lines is at least 1
                    int lines = 1;

                    short[] ph = null;
                    //Number of added breaks
                    int breakId = 0;
                    int breaked = 0;

                    int endOffset;
                    int penPos =    endOffset = offsets[uniqueId];
                    int chunkStart = endOffset;
                    int breakEnd = offsets[uniqueId + 1];

                    // Puts the break and marker cursors at the first entries at or past the
                    // string's start.
                    int breakLine = 0;

                    while (breakLine < breakCount)
                    {
                              if      (breakOffsets[breakLine] >= endOffset)
                              {
                                        break;
                              }

                              breakLine++;
                    }

                    int currentOffset = 0;

                    while (currentOffset < markerCount)
                    {
                              if      (markerOffsets[currentOffset] >= endOffset)
                              {
                                        break;
                              }

                              currentOffset++;
                    }

                    // endOffset is the last candidate that still fit, and chunkStart is where the
                    // current line begins.
                    while (endOffset < breakEnd)
                    {
                              // -1 means the scan reached the string's end without finding another
                              // candidate.
                              int breakTypeNext = 0xFFFFFFFF;

                              //Advance to the next possible break position
                              while      (++penPos < breakEnd)
                              {
                                        if      (breakLine < breakCount && penPos == breakOffsets[breakLine])
                                        {
                                                  breakTypeNext = 0x02;
                                                  break;
                                        }

                                        if      (currentOffset < markerCount && penPos == markerOffsets[currentOffset])
                                        {
                                                  breakTypeNext = 0x01;
                                                  break;
                                        }

                                        if      (((byte[])charData)[penPos] == 0x00)
                                        {
                                                  breakTypeNext = 0;
                                                  break;
                                        }

                                        byte c = ((byte[])charData)[penPos - 1];

                                        if      (c == 0x11 || c == 0x13 || c == 0x14 || c == 0x15 || c == 0x16)
                                        {
                                                  breakTypeNext = 0;
                                                  break;
                                        }
                              }

                              // Measured as if the line ended here, so a continuation glyph counts
                              // against the width.
                              int width1 = measureRange(charData, fontId, chunkStart, penPos, true);

                              //Too wide: break the line at the last break position
                              if      (width1 > maxWidth)
                              {
                                        // No candidate has fit since the line began, so there is
                                        // nowhere to break.
                                        if      (chunkStart == endOffset)
                                        {
                                                  throw new IllegalStateException("Word too long in string " + uniqueId + " at offset "
                                                            + (chunkStart - offsets[uniqueId]));
                                        }

                                        // ph collects the added breaks in ascending order. The
                                        // scan then resumes from the new line start.
                                        ph = growShortArray(ph, breakId + 1, 20);
                                        ph[breakId++] = (short)endOffset;
                                        penPos =      endOffset;
                                        chunkStart =  endOffset;
                                        continue;
                              }

                              // The rest fits and no candidate remains, so the string is done.
                              if      (breakTypeNext == (-1))
                              {
                                        break;
                              }

                              endOffset = penPos;

                              if      (breakTypeNext == 0x02)
                              {
                                        // Consumes every forced break at this offset. Duplicate
                                        // breaks each count as a line.
                                        while (breakLine < breakCount)
                                        {
                                                  if (breakOffsets[breakLine] != (endOffset))
                                                  {
                                                            break;
                                                  }

                                                  breakLine++;
                                                  lines++;
                                        }

                                        chunkStart = endOffset;
                              }
                              else if (breakTypeNext == 0x01)
                              {
                                        // A marker lets the line continue; only its cursor moves.
                                        currentOffset++;
                              }
                    }

                    if      (breakId > 0)
                    {
                              //Merge the added breaks into breakOffsets
                              lines += breakId;
                              int offsetsPlusBreaks = breakCount + breakId;
                              // Merges from the back so breakOffsets can be filled in place. px
                              // walks the old breaks, progress walks ph, and the larger of the two
                              // goes to insPos. On equal offsets the added break lands after the
                              // old one. Both inputs are ascending, so the result stays ascending.
                              int px = breakCount - 1;
                              int progress = breakId - 1;
                              breakOffsets = growShortArray(breakOffsets, offsetsPlusBreaks, 20);

                              int insPos;
                              insPos = offsetsPlusBreaks - 1;

                              while (insPos >= 0)
                              {
                                        breaked = px < 0 ? 0 : (progress < 0) ? 1 : (breakOffsets[px] > ph[progress]) ? 1 : 0;
                                        breakOffsets[insPos] = breaked != 0 ? breakOffsets[px--] : ph[progress--];

                                        insPos--;
                              }

                              // These added breaks last until the next readHeader resets
                              // breakCount from the file.
                              breakCount = offsetsPlusBreaks;
                    }

                    return lines;
          }




          /**
           * A short[] is drawn as a laid-out string id. A byte[] is drawn on one line in fontId,
           * up to its last nonzero byte.
           */
          static final void drawText(Graphics gtx, Object text, int fontId, int x, int y, boolean zoom, int centeringWidth)
          {
                    if (text instanceof short[])
                    {
                              drawString(gtx, ((short[])text)[0], x, y, true, zoom, centeringWidth);
                              return;
                    }

                    int from = 0;
                    int to = measureBytes(text);
                    int slack = measureRange(text, fontId, from, to, false);
                    drawRange(gtx, text, fontId, from, to, x, y, slack, false, zoom, centeringWidth);
          }




          /**
           * A negative id draws nothing.
           */
          static final void drawString(Graphics gtx, int uniqueId,        int x,             int y,    boolean lessSpace,
                                              boolean zoom, int centeringWidth)
          {
                    if      (uniqueId < 0)
                    {
                              return;
                    }

                    drawStringInternal(gtx, uniqueId, x, y,
                              lessSpace,
                              zoom, centeringWidth);
          }

          /**
           * Draws a laid-out string line by line downward from y, each line lineHeight2 below the
           * last. It skips lines outside Game.clipTop and Game.clipBottom and stops once y passes
           * clipBottom. Each line gets its stored width for centering and scrolling.
           */
          private static void drawStringInternal
                    (Graphics gtx,
                     int uniqueId,
                     int x,
                     int y,
                     boolean           lessSpace,
                     boolean zoom, int centeringWidth)
          {
                    int breakLine, topY, bottomY;
                    int breakStart, endOffset, lineHeight2;
                    int yD;
                    int breaked;
                    int w2x = 0;
                    endOffset =     offsets[uniqueId + 1];
                    breakStart =    offsets[uniqueId];
                    int fontId = fontIndex[uniqueId];
                    lineHeight2 = (fontAdvances[fontId]);
                    // For an unwrapped string this is its width, and it is passed to drawRange as
                    // is.
                    breaked = widths[uniqueId];

                    if      (breaked < 0)                  //wrapped line
                    {
                              breakLine = 0;               //search to >=breakStart

                              // Finds the first break that belongs to this string.
                              while (breakLine < breakCount)
                              {
                                        if (breakOffsets[breakLine] >= breakStart)
                                        {
                                                  break;
                                        }

                                        breakLine++;
                              }

                              short[] lb = lineBreaks[(-breaked) - 1];
                              w2x = 0;
                              // lb holds one width per line, consumed in step with the breaks
                              // below.
                              breaked = lb[w2x++];

                              //1 iteration = 1 line on screen
                              while (breakLine < breakCount && breakOffsets[breakLine] < endOffset)
                              {
                                        yD = y;
                                        if      (yD > Game.clipBottom) return; // No need to continue with drawing

                                        //Skip lines above the clip
                                        topY = (y + lineHeight2);
                                        bottomY = Game.clipTop;
                                        // A line is drawn only if its bottom is below clipTop and
                                        // its range is not empty.
                                        if      (topY > bottomY && breakStart < breakOffsets[breakLine])
                                        {
                                                  drawRange(gtx, charData, fontIndex[uniqueId], breakStart, breakOffsets[breakLine], x, y, breaked, true, zoom, centeringWidth);
                                        }

                                        breakStart = breakOffsets[breakLine];

                                        y += (lineHeight2);
                                        breakLine++;
                                        breaked = lb[w2x++];
                              }
                    }

                    // Draws the last line, or the whole string when it is not wrapped.
                    if      (y < Game.clipBottom)
                    {
                              yD = y + lineHeight2;
                              if      (yD > Game.clipTop)
                              {
                                        drawRange(gtx, charData, fontIndex[uniqueId], breakStart, endOffset, x, y, breaked, false, zoom, centeringWidth);
                              }
                    }
          }


          /**
           * Draws bytes wrapPos up to end. textLength selects the font, isLeftAlign centers the
           * text on x, and polyScrollCredit is the visible width. When the visible width is
           * narrower than usedWidth, the text scrolls inside it by centerOffset and the clip is
           * reset afterwards. Advances match measureRange.
           */
          private static void drawRange(Graphics screen, Object text,     int textLength, int wrapPos,    int end,  int x, int y, int usedWidth, boolean wrapped,        boolean isLeftAlign, int  polyScrollCredit)
          {
                    // Zero, negative, or wider-than-text values mean no scrolling, so the full
                    // usedWidth is used.
                    if      (polyScrollCredit <= 0 || polyScrollCredit > usedWidth)
                    {
                              polyScrollCredit = usedWidth;
                    }

                    boolean fakeWrap = wrapped;
                    // The continuation glyph is drawn only for a line that ended on a break and
                    // where lineIsWrapped is true.
                    fakeWrap = fakeWrap ? lineIsWrapped(text, end) : false;
                    // Vertical offset taken from the font's signed layout[1][1].
                    y += (byte)fonts[textLength].pairs[1][1];
                    final byte[] array = (byte[]) text;
                    byte gv = array [wrapPos];

                    // One leading zero byte is skipped, as in measureRange. If nothing remains,
                    // nothing is drawn.
                    if      (gv == 0)
                    {
                              if      (++wrapPos >= end)
                              {
                                        return;
                              }
                    }

                    boolean clip = false;
                    int clip1 = Game.clipLeft;
                    int clip2 = Game.clipWidth;

                    if      (isLeftAlign)
                    {
                              x -= (polyScrollCredit >> 1);
                    }

                    // The whole box is skipped when it lies fully left or fully right of the clip.
                    if      (x + polyScrollCredit >= Game.clipLeft && x < Game.clipRight)
                    {
                              if      (polyScrollCredit < usedWidth)
                              {
                                        Game.setClip(screen, x, Game.clipTop, polyScrollCredit, Game.clipHeight);
                                        x += centerOffset(usedWidth, polyScrollCredit);
                                        clip = true;
                              }

                              int p = wrapPos;
                              int glyphWidth;

                              while (p < end)
                              {
                                        // Past the right edge: drawing stops, and the continuation
                                        // glyph is dropped since it would not show.
                                        if      (x    > Game.clipRight)
                                        {
                                                  fakeWrap = false;
                                                  break;
                                        }

                                        byte g1 = array[p];
                                        if      (g1 != 0)
                                        {
                                                  short[] metrics = fonts[textLength].getGlyph(g1);
                                                  glyphWidth = metrics[2];
                                                  //Don't draw what the clip cannot display.
                                                  if      (x + glyphWidth > Game.clipLeft)
                                                  {
                                                            fonts[textLength].drawGlyph(screen, x, y, g1, 0);
                                                  }

                                                  x += glyphWidth + (byte)fonts[textLength].pairs[0][0];
                                        }
                                        else
                                        {
                                                  x += (fonts[textLength].frame[2] >> 1);
                                        }

                                        p++;
                              }

                              if      (fakeWrap)
                              {
                                        short[] metrics = fonts[textLength].getGlyph(0x11);
                                        glyphWidth = metrics[2];

                                        if      (x < Game.clipRight && x + glyphWidth > Game.clipLeft)
                                        {
                                                  fonts[textLength].drawGlyph(screen, x, y, 0x11, 0);
                                        }
                              }

                              // Restores the clip saved before drawing, at clipTop and full line
                              // height.
                              if      (clip)
                              {
                                        Game.setClip(screen, clip1, Game.clipTop, clip2,      Game.clipHeight);
                              }
                    }
          }


          /**
           * Scroll offset for text usedWidth wide shown in polyScrollCredit pixels, driven by
           * Game.scrollPhase. The result always lies between minus the overflow and 0. For
           * example, usedWidth 30 and polyScrollCredit 20 give an overflow of 10 and a period of
           * 40; phase 0 gives 0 and phase 10 gives -10.
           */
          static final int centerOffset(int usedWidth, int polyScrollCredit)
          {
                    int offset;
                    usedWidth -= polyScrollCredit;
                    polyScrollCredit = usedWidth + 10;

                    if      ((offset = ((Game.scrollPhase - polyScrollCredit + (5)) % (polyScrollCredit << 1) + polyScrollCredit)) > (5))
                    {
                              offset = 5 - offset;
                    }
                    else if (offset < (-5))
                    {
                              offset += (5);
                    }
                    else
                    {
                              offset = 0;
                    }

                    // Never scrolls further than the overflow.
                    if      (offset < (-usedWidth))
                    {
                              offset = (-usedWidth);
                    }

                    return offset;
          }



          /**
           * Writes value as decimal digit bytes starting at lastLength, zero-padded to minLength
           * digits, and sets TextLoader.lastLength to the end. A negative value gets a leading
           * 0x11 byte. For example, -7 with minLength 2 and lastLength 3 writes 0x11, 1, 8 at
           * positions 3 to 5 and sets lastLength to 6.
           */
          static final Object encodeNumber(int value, int minLength, Object dataValue, int lastLength)
          {
                    int len = 1;
                    int divisor = 10;

                    // len is the digit count and divisor is 10 to the power len. Zero counts as
                    // one digit.
                    while ((value / divisor) != 0)
                    {
                              divisor *= 10;
                              len++;
                    }

                    while (minLength > len)
                    {
                              divisor *= 10;
                              len++;
                    }

                    if (value < 0)
                    {
                              TextLoader.lastLength = len + 1;
                    }
                    else
                    {
                              TextLoader.lastLength = len;
                    }

                    TextLoader.lastLength += lastLength;
                    final byte[] data = (byte[])growByteArray(dataValue, TextLoader.lastLength);

                    if (value < 0)
                    {
                              data[lastLength] = 0x11;
                              lastLength++;
                              value = -value;
                    }

                    int r;

                    while (len > 0)
                    {
                              divisor /= 10;
                              r = (value / divisor);
                              // Digit d is stored as d + 1, so a 0 digit never becomes the zero
                              // byte that measuring and drawing treat as a space.
                              data[lastLength] = (byte)(r + 1);
                              value -= (divisor * r);
                              lastLength++;
                              len--;
                    }

                    return data;
          }


          /**
           * Writes c at lastLength and sets TextLoader.lastLength past the written bytes. If c is
           * in charMap, one byte holds its position there. Otherwise the bytes are 0x12 followed
           * by c's four hex nibbles, high first, so 0x1234 gives 0x12, 1, 2, 3, 4.
           */
          static final Object appendChar(char c, Object dataValue, int lastLength)
          {
                    int letter = charMap.indexOf(c);

                    TextLoader.lastLength = lastLength + (letter >= 0 ? 1 : 5);

                    final byte[] data = (byte[])growByteArray(dataValue, TextLoader.lastLength);

                    if (letter >= 0)
                    {
                              data[lastLength] = (byte)letter;
                    }
                    else
                    {
                              data[lastLength++] = (byte)0x12;

                              data[lastLength++] = (byte)((c >>> 12) & 15);
                              data[lastLength++] = (byte)((c >>> 8) & 15);
                              data[lastLength++] = (byte)((c >>> 4)  & 15);
                              data[lastLength]   = (byte)(c & 15);
                    }

                    return data;
          }

          /**
           * Writes one byte per character at lastLength, after upper-casing. Characters not in
           * charMap become 0x15 rather than an escape, so the length written always equals
           * value.length().
           */
          static final Object encodeString(String value, Object dataValue, int lastLength)
          {
                    int breaked;
                    final int length2 = value.length();

                    TextLoader.lastLength = lastLength + length2;

                    final byte[] data = (byte[])growByteArray(dataValue, TextLoader.lastLength);

                    char c;
                    breaked = 0;

                    while      (breaked < length2)
                    {
                              c = value.charAt(breaked);

                              c = Character.toUpperCase(c);
                              final int idx = charMap.indexOf(c);

                              if      (idx >= 0)
                              {
                                        data[lastLength++] = (byte)idx;
                              }
                              else
                              {
                                        data[lastLength++] = 0x15;
                              }


                              breaked++;
                    }

                    return data;
          }

          /**
           * Appends the bytes of string field3 of the loaded language at lastLength, and sets
           * TextLoader.lastLength past them.
           */
          static final Object copyStringBytes(int field3,      Object value, int lastLength)
          {
                    int dataStart = offsets[field3];
                    int length3 = offsets[field3 + 1] - dataStart;
                    TextLoader.lastLength = lastLength + length3;
                    value = growByteArray(value, TextLoader.lastLength);

                    System.arraycopy(charData, dataStart, value, lastLength, length3);
                    return value;
          }



          /**
           * Zeroes every byte, so measureBytes then reports length 0. Null is ignored.
           */
          static final void release(Object text)
          {
                    if (text == null)
                    {
                              return;
                    }

                    final byte[] name2 = (byte[])text;
                    final int length2 = name2.length;
                    int length1 = 0;

                    while      (length1 < length2)
                    {
                              name2[length1++] = 0;
                    }
          }


}
