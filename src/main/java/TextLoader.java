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
          private static final byte[] wrapTypes =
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
           * Number of languages kept after ordering, which is also the length of values and
           * languageCodes.
           */
          static int languageCount = 0;
          /**
           * For each kept language, in display order, the bytes readEntry took from its directory
           * entry.
           */
          static Object[] values = null;
          static String[] languageCodes = null;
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
           * One slot per string whose wrapTypes value is 1 or 2. A slot stays null when that
           * string fits on one line.
           */
          private static short[][] lineBreaks = null;
          /**
           * End position of the last encode or copy call. Callers pass it back as the next write
           * position.
           */
          static int lastLength = 0;




          //Loads the text for a specific language.
          static final void loadText(int language) throws IOException
          {
                    // language is a display position, so loadTable must already have filled order.
                    // The whole layout is rebuilt here for the new language.
                    System.out.println("Text.loadText(" + language + ")");

                    // From here on language is the entry index in the resource.
                    language = order[language];

                    // Sized only once, to 14 slots, one per wrapTypes value of 1 or 2.
                    if (lineBreaks == null)
                    {
                              int lineCount = 0;
                              for (int i = 0; i < wrapTypes.length; i++)
                              {
                                        if (wrapTypes[i] == 1 || wrapTypes[i] == 2)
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
                    readHeader(rez = ResourceTable.openEntry("/txt",  language, true));
                    rez.close();
                    Game.setProgress(10,true);
                    // These two Menu values are the wrap widths for wrapTypes 1 and 2.
                    final int type1Width = Menu.getWrapWidth();
                    final int type2Width = Menu.getNarrowWrapWidth();
                    int lineIndex = 0;

                    // 61 is both the string count readHeader insists on and the length of
                    // wrapTypes.
                    for (int i = 0; i < 61; i++)
                    {
                              if (wrapTypes[i] ==1)
                              {
                                        layoutString(i, 0, type1Width, lineIndex);
                              }
                              else if (wrapTypes[i] == 2)
                              {
                                        layoutString(i, 0, type2Width,  lineIndex);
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
           * data, both at index. The stream is left at the start of the next entry.
           */
          static final void readEntry(InputStream source, int index, String[] info, Object[] data) throws IOException
          {
                    info[index] = readString(source);
                    int dataSize;
                    int count;

                    // Every entry must hold exactly 61 strings, the same count readHeader
                    // enforces.
                    if ((count = ResourceTable.readShort(source)) != 61)
                    {
                              throw new IOException("Wrong string count: " + count);
                    }

                    int entryBreakCount = ResourceTable.readShort(source);
                    int entryMarkerCount = ResourceTable.readShort(source);
                    dataSize = ResourceTable.readShort(source);

                    int firstStringStart = ResourceTable.readShort(source);
                    int firstStringEnd = ResourceTable.readShort(source);

                    // Skips (59 + entryBreakCount + entryMarkerCount) 16-bit values. For example,
                    // entryBreakCount 2 and entryMarkerCount 3 skip 128 bytes.
                    ResourceTable.skipBytes(source, (59 + entryBreakCount + entryMarkerCount) * 2);

                    // Only the span from firstStringStart to firstStringEnd is kept. The rest of the
                    // dataSize bytes is skipped so the stream ends at the end of the entry. If
                    // firstStringEnd is less than firstStringStart, this throws
                    // NegativeArraySizeException.
                    byte[] dest = new byte[firstStringEnd - firstStringStart];
                    ResourceTable.readBytes(source, dest, 0, dest.length);
                    ResourceTable.skipBytes(source, dataSize - dest.length);

                    data[index] = dest;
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
                    int oldCharDataSize = charDataSize;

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

                    if (charData != null && oldCharDataSize <  charDataSize)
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
           * and languageCodes. Must run before loadText.
           */
          static final void loadTable() throws IOException
          {
                    ResourceTable rez = ResourceTable.load("/txt", null, new byte[] { 0x0A, 0x0A, 0x0A }, 0);
                    // All three font slots come from the same handler, 10.
                    fonts = new Font[] { rez.getFont(10), rez.getFont(10), rez.getFont(10) };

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
                              int enGbPos = list.indexOf("en-GB");

                              // Only the first en-US entry is renamed.
                              if (enGbPos >= 0)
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

                              int listedCount = 0;
                              final int[] listPos = new int[langCount];

                              //Languages missing from the list are left out.
                              for (int i = 0; i < listPos.length; i++)
                              {
                                        // Matching is by substring position in the list. A code
                                        // found nowhere gets -1 and is left out of order.
                                        listPos[i] = list.indexOf(info[i]);

                                        if (listPos[i] >= 0) listedCount++;
                              }

                              //Order them by their position in the list
                              order = new int[listedCount];
                              int idx;

                              // Each round takes the entry with the lowest non-negative list
                              // position, then marks it -1. For example, list "fr-FR,en-GB" with
                              // info {en-GB, fr-FR} gives listPos {6, 0} and order {1, 0}.
                              for (int i = 0; i < order.length; i++)
                              {
                                        idx = 0;

                                        for (int j = 0; j < listPos.length; j++)
                                        {
                                                  if (listPos[j] >= 0)
                                                  {
                                                            // The listPos[idx] < 0 test lets a listed entry replace
                                                            // the starting guess 0 when entry 0 is already used
                                                            // or unlisted.
                                                            if (listPos[j] < listPos[idx] || listPos[idx] < 0)
                                                            {
                                                                      idx = j;
                                                            }
                                                  }
                                        }

                                        listPos[idx] = -1;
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

                    languageCount = order.length;
                    values = new Object[languageCount];
                    languageCodes = new String[languageCount];

                    // Index i of values and languageCodes is display position i.
                    for (int i = 0; i < languageCount; i++)
                    {
                              values[i] = txts[order[i]];
                              languageCodes[i] = info[order[i]];
                    }
          }


          static final void setCharMap(String chars)
          {
                    charMap = chars;
          }


          /**
           * Fixes a string's font and width. A width above 0 wraps the string to that width, and
           * slot is the lineBreaks slot used if wrapping yields more than one line.
           */
          static final void layoutString(int uniqueId, int fontId, int width, int slot)
          {
                    fontIndex[uniqueId] = (byte)fontId;
                    int lineCount = 1;

                    if (width > 0)
                    {
                              lineCount = wrapString(uniqueId, fontId, width);
                    }

                    // Single line: the measured width is stored directly and the lineBreaks slot
                    // stays null.
                    if (lineCount == 1)
                    {
                              widths[uniqueId] = (short) measureRange(charData,
                                        fontId,
                                        offsets[uniqueId],
                                        offsets[uniqueId + 1], false);
                    }
                    else
                    {
                              //A negative width refers to the entry in lineBreaks
                              widths[uniqueId] = (short) (-(slot + 1));
                              // One width per line; lineCount is the line count returned by
                              // wrapString.
                              lineBreaks[slot] = new short[lineCount];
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

                                        lineBreaks[slot][i] = (short) measureRange(charData,
                                                  fontIndex[uniqueId],
                                                  start,
                                                  breakOffsets[p], true);

                                        start = breakOffsets[p];
                                        p++;
                                        i++;
                              }

                              // The last line runs to the end of the string, with no continuation
                              // glyph.
                              lineBreaks[slot][i] = (short) measureRange(charData,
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
          static final int measureBytes(Object text)
          {
                    if (text instanceof short[])
                    {
                              short id = ((short[])text)[0];
                              return offsets[id + 1] - offsets[id];
                    }

                    byte[] bytes =  (byte[])text;
                    int len = bytes.length;

                    while (len > 0)
                    {
                              if (bytes[len - 1] != 0) break;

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
                              short[] lineWidths = lineBreaks[-(widths[id] + 1)];

                              for (int i = 0; i < lineWidths.length; i++)
                              {
                                        w = lineWidths[i];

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
           * advance (see getHeight); raw bytes count as one line of font 0.
           */
          static final int measureFirstHeight(Object txt, boolean allLines)
          {
                    if (txt instanceof short[])
                    {
                              return getHeight(((short[])txt)[0], allLines);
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
          private static final boolean lineIsWrapped(Object text, int endOffset)
          {
                    boolean wrapped = ((byte[])text)[endOffset - 1] != 0x11;

                    if (wrapped)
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

                              wrapped = (markerCount > 0) && (p < markerCount) &&(markerOffsets[p] == endOffset);
                    }

                    return wrapped;
          }

          /**
           * Pixel width of the text bytes from start up to end. Each glyph adds its
           * width plus the font's signed spacing, each zero byte adds half the space width, and a
           * leading zero byte is not counted. Glyphs 5 and 6 wide with spacing 1 give 5 + 1 + 6 +
           * 1 - 1 = 12. When endsOnBreak is set and lineIsWrapped is true, the last spacing is
           * kept and the width of glyph 0x11 is added instead.
           */
          static final int measureRange(Object text, int fontId,   int start,             int end, boolean endsOnBreak)
          {
                    if (start == end)
                    {
                              return 0;
                    }

                    final byte[] bytes = (byte[])text;
                    int continued = 0;
                    int width = 0;

                    if (endsOnBreak)
                    {
                              continued = (lineIsWrapped(text, end) ? 1 : 0);
                    }

                    // Matches drawRange, which also skips one leading zero byte.
                    if (bytes[start] == 0)
                    {
                              start++;
                    }

                    for (int i = start; i < end; i++)
                    {
                              width += (bytes[i] == 0) ? (fonts[fontId].frame[2] >> 1) : (fonts[fontId].getGlyph(bytes[i])[2] + (byte) fonts[fontId].pairs[0][0]);
                    }

                    //Drop the last kerning space, or add the continuation glyph if the line is wrapped
                    return continued != 0 ? (width + fonts[fontId].getGlyph(0x11)[2]) : (width - (byte) fonts[fontId].pairs[0][0]);
          }



          /**
           * Returns the text's height. With allLines set, it counts one line per break inside
           * the string plus one, times the font's line advance; otherwise it is one line. A
           * negative id gives 0.
           */
          static final int getHeight(int id, boolean allLines)
          {
                    if (id < 0) return 0;

                    if (allLines)
                    {
                              int lines = 1;
                              short start = offsets[id];
                              short end  = offsets[id + 1];
                              int p = 0;

                              while (p < breakCount)
                              {
                                        if (breakOffsets[p] >= end)
                                        {
                                                  break;
                                        }

                                        // Breaks before the string's start are passed over, and
                                        // the loop ends at the first break at or past its end.
                                        if (breakOffsets[p] >= start)
                                        {
                                                  lines++;
                                        }

                                        p++;
                              }

                              return lines * fontAdvances[fontIndex[id]];
                    }
                    else
                    {
                              return fontAdvances[fontIndex[id]];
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
                    byte[] grown = null;

                    if (currentValue == null)
                    {
                              grown = new byte[newLen];
                    }
                    else
                    {
                              int oldLen = ((byte[])currentValue).length;

                              if      (newLen > oldLen)
                              {
                                        grown = new byte[newLen];
                                        from = oldLen;
                                        System.arraycopy(currentValue, 0, grown, 0, oldLen);
                              }
                    }

                    if (grown != null)
                    {
                              for (int k = from; k < grown.length; k++)
                              {
                                        grown[k] = 0;
                              }

                              return grown;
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

                    short[] addedBreaks = null;
                    //Number of added breaks
                    int addedCount = 0;
                    int takeOld = 0;

                    int lastFit;
                    int scanPos =    lastFit = offsets[uniqueId];
                    int lineStart = lastFit;
                    int stringEnd = offsets[uniqueId + 1];

                    // Puts the break and marker cursors at the first entries at or past the
                    // string's start.
                    int nextBreak = 0;

                    while (nextBreak < breakCount)
                    {
                              if      (breakOffsets[nextBreak] >= lastFit)
                              {
                                        break;
                              }

                              nextBreak++;
                    }

                    int nextMarker = 0;

                    while (nextMarker < markerCount)
                    {
                              if      (markerOffsets[nextMarker] >= lastFit)
                              {
                                        break;
                              }

                              nextMarker++;
                    }

                    // lastFit is the last candidate that still fit, and lineStart is where the
                    // current line begins.
                    while (lastFit < stringEnd)
                    {
                              // -1 means the scan reached the string's end without finding another
                              // candidate.
                              int candidate = 0xFFFFFFFF;

                              //Advance to the next possible break position
                              while      (++scanPos < stringEnd)
                              {
                                        if      (nextBreak < breakCount && scanPos == breakOffsets[nextBreak])
                                        {
                                                  candidate = 0x02;
                                                  break;
                                        }

                                        if      (nextMarker < markerCount && scanPos == markerOffsets[nextMarker])
                                        {
                                                  candidate = 0x01;
                                                  break;
                                        }

                                        if      (((byte[])charData)[scanPos] == 0x00)
                                        {
                                                  candidate = 0;
                                                  break;
                                        }

                                        byte c = ((byte[])charData)[scanPos - 1];

                                        if      (c == 0x11 || c == 0x13 || c == 0x14 || c == 0x15 || c == 0x16)
                                        {
                                                  candidate = 0;
                                                  break;
                                        }
                              }

                              // Measured as if the line ended here, so a continuation glyph counts
                              // against the width.
                              int lineWidth = measureRange(charData, fontId, lineStart, scanPos, true);

                              //Too wide: break the line at the last break position
                              if      (lineWidth > maxWidth)
                              {
                                        // No candidate has fit since the line began, so there is
                                        // nowhere to break.
                                        if      (lineStart == lastFit)
                                        {
                                                  throw new IllegalStateException("Word too long in string " + uniqueId + " at offset "
                                                            + (lineStart - offsets[uniqueId]));
                                        }

                                        // addedBreaks collects the added breaks in ascending order.
                                        // The scan then resumes from the new line start.
                                        addedBreaks = growShortArray(addedBreaks, addedCount + 1, 20);
                                        addedBreaks[addedCount++] = (short)lastFit;
                                        scanPos =      lastFit;
                                        lineStart =  lastFit;
                                        continue;
                              }

                              // The rest fits and no candidate remains, so the string is done.
                              if      (candidate == (-1))
                              {
                                        break;
                              }

                              lastFit = scanPos;

                              if      (candidate == 0x02)
                              {
                                        // Consumes every forced break at this offset. Duplicate
                                        // breaks each count as a line.
                                        while (nextBreak < breakCount)
                                        {
                                                  if (breakOffsets[nextBreak] != (lastFit))
                                                  {
                                                            break;
                                                  }

                                                  nextBreak++;
                                                  lines++;
                                        }

                                        lineStart = lastFit;
                              }
                              else if (candidate == 0x01)
                              {
                                        // A marker lets the line continue; only its cursor moves.
                                        nextMarker++;
                              }
                    }

                    if      (addedCount > 0)
                    {
                              //Merge the added breaks into breakOffsets
                              lines += addedCount;
                              int mergedCount = breakCount + addedCount;
                              // Merges from the back so breakOffsets can be filled in place. oldIndex
                              // walks the old breaks, addedIndex walks addedBreaks, and the larger of
                              // the two goes to insPos. On equal offsets the added break lands after the
                              // old one. Both inputs are ascending, so the result stays ascending.
                              int oldIndex = breakCount - 1;
                              int addedIndex = addedCount - 1;
                              breakOffsets = growShortArray(breakOffsets, mergedCount, 20);

                              int insPos;
                              insPos = mergedCount - 1;

                              while (insPos >= 0)
                              {
                                        takeOld = oldIndex < 0 ? 0 : (addedIndex < 0) ? 1 : (breakOffsets[oldIndex] > addedBreaks[addedIndex]) ? 1 : 0;
                                        breakOffsets[insPos] = takeOld != 0 ? breakOffsets[oldIndex--] : addedBreaks[addedIndex--];

                                        insPos--;
                              }

                              // These added breaks last until the next readHeader resets
                              // breakCount from the file.
                              breakCount = mergedCount;
                    }

                    return lines;
          }




          /**
           * A short[] is drawn as a laid-out string id. A byte[] is drawn on one line in fontId,
           * up to its last nonzero byte.
           */
          static final void drawText(Graphics gtx, Object text, int fontId, int x, int y, boolean centered, int visibleWidth)
          {
                    if (text instanceof short[])
                    {
                              drawString(gtx, ((short[])text)[0], x, y, true, centered, visibleWidth);
                              return;
                    }

                    int from = 0;
                    int to = measureBytes(text);
                    int width = measureRange(text, fontId, from, to, false);
                    drawRange(gtx, text, fontId, from, to, x, y, width, false, centered, visibleWidth);
          }




          /**
           * A negative id draws nothing.
           */
          static final void drawString(Graphics gtx, int uniqueId,        int x,             int y,    boolean lessSpace,
                                              boolean centered, int visibleWidth)
          {
                    if      (uniqueId < 0)
                    {
                              return;
                    }

                    drawStringInternal(gtx, uniqueId, x, y,
                              lessSpace,
                              centered, visibleWidth);
          }

          /**
           * Draws a laid-out string line by line downward from y, each line lineHeight below the
           * last. It skips lines outside Game.clipTop and Game.clipBottom and stops once y passes
           * clipBottom. Each line gets its stored width for centering and scrolling.
           */
          private static void drawStringInternal
                    (Graphics gtx,
                     int uniqueId,
                     int x,
                     int y,
                     boolean           lessSpace,
                     boolean centered, int visibleWidth)
          {
                    int nextBreak, lineBottom, clipTop;
                    int lineStart, end, lineHeight;
                    int lastLineBottom;
                    int lineWidth;
                    int widthIndex = 0;
                    end =     offsets[uniqueId + 1];
                    lineStart =    offsets[uniqueId];
                    int fontId = fontIndex[uniqueId];
                    lineHeight = (fontAdvances[fontId]);
                    // For an unwrapped string this is its width, and it is passed to drawRange as
                    // is.
                    lineWidth = widths[uniqueId];

                    if      (lineWidth < 0)                  //wrapped line
                    {
                              nextBreak = 0;               //search to >=lineStart

                              // Finds the first break that belongs to this string.
                              while (nextBreak < breakCount)
                              {
                                        if (breakOffsets[nextBreak] >= lineStart)
                                        {
                                                  break;
                                        }

                                        nextBreak++;
                              }

                              short[] lineWidths = lineBreaks[(-lineWidth) - 1];
                              widthIndex = 0;
                              // lineWidths holds one width per line, consumed in step with the
                              // breaks below.
                              lineWidth = lineWidths[widthIndex++];

                              //1 iteration = 1 line on screen
                              while (nextBreak < breakCount && breakOffsets[nextBreak] < end)
                              {
                                        if      (y > Game.clipBottom) return; // No need to continue with drawing

                                        //Skip lines above the clip
                                        lineBottom = (y + lineHeight);
                                        clipTop = Game.clipTop;
                                        // A line is drawn only if its bottom is below clipTop and
                                        // its range is not empty.
                                        if      (lineBottom > clipTop && lineStart < breakOffsets[nextBreak])
                                        {
                                                  drawRange(gtx, charData, fontIndex[uniqueId], lineStart, breakOffsets[nextBreak], x, y, lineWidth, true, centered, visibleWidth);
                                        }

                                        lineStart = breakOffsets[nextBreak];

                                        y += (lineHeight);
                                        nextBreak++;
                                        lineWidth = lineWidths[widthIndex++];
                              }
                    }

                    // Draws the last line, or the whole string when it is not wrapped.
                    if      (y < Game.clipBottom)
                    {
                              lastLineBottom = y + lineHeight;
                              if      (lastLineBottom > Game.clipTop)
                              {
                                        drawRange(gtx, charData, fontIndex[uniqueId], lineStart, end, x, y, lineWidth, false, centered, visibleWidth);
                              }
                    }
          }


          /**
           * Draws bytes start up to end. fontId selects the font, centered centers the text on
           * x, and visibleWidth is the visible width. When the visible width is narrower than
           * textWidth, the text scrolls inside it by scrollOffset and the clip is reset
           * afterwards. Advances match measureRange.
           */
          private static void drawRange(Graphics screen, Object text,     int fontId, int start,    int end,  int x, int y, int textWidth, boolean endsOnBreak,        boolean centered, int  visibleWidth)
          {
                    // Zero, negative, or wider-than-text values mean no scrolling, so the full
                    // textWidth is used.
                    if      (visibleWidth <= 0 || visibleWidth > textWidth)
                    {
                              visibleWidth = textWidth;
                    }

                    boolean showContinuation = endsOnBreak;
                    // The continuation glyph is drawn only for a line that ended on a break and
                    // where lineIsWrapped is true.
                    showContinuation = showContinuation ? lineIsWrapped(text, end) : false;
                    // Vertical offset taken from the font's signed layout[1][1].
                    y += (byte)fonts[fontId].pairs[1][1];
                    final byte[] bytes = (byte[]) text;
                    byte firstGlyph = bytes [start];

                    // One leading zero byte is skipped, as in measureRange. If nothing remains,
                    // nothing is drawn.
                    if      (firstGlyph == 0)
                    {
                              if      (++start >= end)
                              {
                                        return;
                              }
                    }

                    boolean clipped = false;
                    int savedClipLeft = Game.clipLeft;
                    int savedClipWidth = Game.clipWidth;

                    if      (centered)
                    {
                              x -= (visibleWidth >> 1);
                    }

                    // The whole box is skipped when it lies fully left or fully right of the clip.
                    if      (x + visibleWidth >= Game.clipLeft && x < Game.clipRight)
                    {
                              if      (visibleWidth < textWidth)
                              {
                                        Game.setClip(screen, x, Game.clipTop, visibleWidth, Game.clipHeight);
                                        x += scrollOffset(textWidth, visibleWidth);
                                        clipped = true;
                              }

                              int p = start;
                              int glyphWidth;

                              while (p < end)
                              {
                                        // Past the right edge: drawing stops, and the continuation
                                        // glyph is dropped since it would not show.
                                        if      (x    > Game.clipRight)
                                        {
                                                  showContinuation = false;
                                                  break;
                                        }

                                        byte glyph = bytes[p];
                                        if      (glyph != 0)
                                        {
                                                  short[] metrics = fonts[fontId].getGlyph(glyph);
                                                  glyphWidth = metrics[2];
                                                  //Don't draw what the clip cannot display.
                                                  if      (x + glyphWidth > Game.clipLeft)
                                                  {
                                                            fonts[fontId].drawGlyph(screen, x, y, glyph, 0);
                                                  }

                                                  x += glyphWidth + (byte)fonts[fontId].pairs[0][0];
                                        }
                                        else
                                        {
                                                  x += (fonts[fontId].frame[2] >> 1);
                                        }

                                        p++;
                              }

                              if      (showContinuation)
                              {
                                        short[] metrics = fonts[fontId].getGlyph(0x11);
                                        glyphWidth = metrics[2];

                                        if      (x < Game.clipRight && x + glyphWidth > Game.clipLeft)
                                        {
                                                  fonts[fontId].drawGlyph(screen, x, y, 0x11, 0);
                                        }
                              }

                              // Restores the clip saved before drawing, at clipTop and full line
                              // height.
                              if      (clipped)
                              {
                                        Game.setClip(screen, savedClipLeft, Game.clipTop, savedClipWidth,      Game.clipHeight);
                              }
                    }
          }


          /**
           * Scroll offset for text textWidth wide shown in visibleWidth pixels, driven by
           * Game.scrollPhase. The result always lies between minus the overflow and 0. For
           * example, textWidth 30 and visibleWidth 20 give an overflow of 10 and a period of
           * 40; phase 0 gives 0 and phase 10 gives -10.
           */
          static final int scrollOffset(int textWidth, int visibleWidth)
          {
                    int offset;
                    textWidth -= visibleWidth;
                    visibleWidth = textWidth + 10;

                    if      ((offset = ((Game.scrollPhase - visibleWidth + (5)) % (visibleWidth << 1) + visibleWidth)) > (5))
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
                    if      (offset < (-textWidth))
                    {
                              offset = (-textWidth);
                    }

                    return offset;
          }



          /**
           * Writes value as decimal digit bytes starting at pos, zero-padded to minLength
           * digits, and sets TextLoader.lastLength to the end. A negative value gets a leading
           * 0x11 byte. For example, -7 with minLength 2 and pos 3 writes 0x11, 1, 8 at
           * positions 3 to 5 and sets lastLength to 6.
           */
          static final Object encodeNumber(int value, int minLength, Object dataValue, int pos)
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

                    TextLoader.lastLength += pos;
                    final byte[] data = (byte[])growByteArray(dataValue, TextLoader.lastLength);

                    if (value < 0)
                    {
                              data[pos] = 0x11;
                              pos++;
                              value = -value;
                    }

                    int digit;

                    while (len > 0)
                    {
                              divisor /= 10;
                              digit = (value / divisor);
                              // Digit d is stored as d + 1, so a 0 digit never becomes the zero
                              // byte that measuring and drawing treat as a space.
                              data[pos] = (byte)(digit + 1);
                              value -= (divisor * digit);
                              pos++;
                              len--;
                    }

                    return data;
          }


          /**
           * Writes c at pos and sets TextLoader.lastLength past the written bytes. If c is
           * in charMap, one byte holds its position there. Otherwise the bytes are 0x12 followed
           * by c's four hex nibbles, high first, so 0x1234 gives 0x12, 1, 2, 3, 4.
           */
          static final Object appendChar(char c, Object dataValue, int pos)
          {
                    int letter = charMap.indexOf(c);

                    TextLoader.lastLength = pos + (letter >= 0 ? 1 : 5);

                    final byte[] data = (byte[])growByteArray(dataValue, TextLoader.lastLength);

                    if (letter >= 0)
                    {
                              data[pos] = (byte)letter;
                    }
                    else
                    {
                              data[pos++] = (byte)0x12;

                              data[pos++] = (byte)((c >>> 12) & 15);
                              data[pos++] = (byte)((c >>> 8) & 15);
                              data[pos++] = (byte)((c >>> 4)  & 15);
                              data[pos]   = (byte)(c & 15);
                    }

                    return data;
          }

          /**
           * Writes one byte per character at pos, after upper-casing. Characters not in
           * charMap become 0x15 rather than an escape, so the length written always equals
           * value.length().
           */
          static final Object encodeString(String value, Object dataValue, int pos)
          {
                    int i;
                    final int length = value.length();

                    TextLoader.lastLength = pos + length;

                    final byte[] data = (byte[])growByteArray(dataValue, TextLoader.lastLength);

                    char c;
                    i = 0;

                    while      (i < length)
                    {
                              c = value.charAt(i);

                              c = Character.toUpperCase(c);
                              final int idx = charMap.indexOf(c);

                              if      (idx >= 0)
                              {
                                        data[pos++] = (byte)idx;
                              }
                              else
                              {
                                        data[pos++] = 0x15;
                              }


                              i++;
                    }

                    return data;
          }

          /**
           * Appends the bytes of string id of the loaded language at pos, and sets
           * TextLoader.lastLength past them.
           */
          static final Object copyStringBytes(int id,      Object value, int pos)
          {
                    int start = offsets[id];
                    int length = offsets[id + 1] - start;
                    TextLoader.lastLength = pos + length;
                    value = growByteArray(value, TextLoader.lastLength);

                    System.arraycopy(charData, start, value, pos, length);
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

                    final byte[] bytes = (byte[])text;
                    final int length = bytes.length;
                    int i = 0;

                    while      (i < length)
                    {
                              bytes[i++] = 0;
                    }
          }


}
