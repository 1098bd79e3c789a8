/*
 * Draws text with a bitmap font and holds the game's language strings, all loaded from packed
 * resource files. Each file starts with an entry count byte, then for each entry a three-byte
 * little-endian size and a flag byte, then the entry bodies in order. buildGlyphTables must run
 * before any text is encoded, because splitLines turns each CR LF terminated line into glyph
 * indices through charMap. Drawing clips each glyph out of a font image, and setTextWindow,
 * drawWindow and scroll page through wrapped text. It also reads and merges record 1 of the shared
 * record store.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class TextRenderer {

    // public static members
    public static byte      currentLanguage = 0;
    /**
     * Wrapped lines of the current text window, set by setTextWindow; each row holds glyph
     * indices.
     */
    public static byte[]    [] visibleLines = null;
    /**
     * Both flags are recomputed by each drawWindow call, so they describe the page last drawn.
     */
    public static boolean   canScrollUp = false;
    public static boolean   canScrollDown = false;
    /**
     * Opened by SuperMIDlet. When it is null, readRecord returns null and saveRecord writes
     * nothing.
     */
    public static RecordStore recordStore   = null;

    // private static members
    private static int      linesPerPage    = 0;
    /**
     * Index of the first visible line. It is static like linesPerPage, so all renderers share one
     * text window.
     */
    private static int      scrollOffset    = 0;

    // private members
    private byte            [] []   charMap         = null;
    /**
     * Per table and glyph, three bytes: x and y of the glyph inside the font image, then width in
     * the high nibble and height in the low nibble.
     */
    private byte            [] [] [] glyphs         = null;
    /**
     * Per table: index 0 is the line height and index 1 is the gap added after each glyph.
     */
    private byte            [] []   lineMetrics     = null;
    /**
     * Per table, the glyph index of the space character; wrapLines breaks lines there.
     */
    private byte []         spaceIndex              = null;
    /**
     * Encoded lines for pages 0 to 3. Page 0 is encoded with font table 0 and the others with
     * table 1.
     */
    private byte []         [] page0Lines           = null;
    private byte []         [] page1Lines           = null;
    private byte []         [] page2Lines           = null;
    private byte []         [] page3Lines           = null;
    /**
     * One image per font table holding all its glyphs; slots 0 and 1 are filled from entries 1 and
     * 2 of /pf2.
     */
    private Image []        fontImages              = null;


    /**
     * The font tables are built first because splitLines needs charMap. Only page 0 is loaded
     * here, from entry 0 of pf6, using table 0.
     */
    public void loadData() {
        buildGlyphTables();
        page0Lines = splitLines(readEntry(0,"pf6"),0);    
    }

    public void setLanguage(byte language) {
        currentLanguage = language;

        byte [] [] [] pageData = null;
        int pfNumber = -1;
        // Languages 0 to 4 select resources /pf6 to /pf10, and entry i of that file becomes page
        // i.
        switch (language) {
            case 0 :
                pfNumber = 6;
                break;
            case 1 :
                pfNumber = 7;
                break;
            case 2 :
                pfNumber = 8;
                break;
            case 3 :
                pfNumber = 9;
                break;
            case 4 :
                pfNumber = 10;
                break;
        }
        //get lines data
        pageData = readPageFile("/pf" + pfNumber);        

        //split lines of each entry
        page0Lines = splitLines(pageData[0][1],0);
        page1Lines = splitLines(pageData[1][1],1);
        page2Lines = splitLines(pageData[2][1],1);
        page3Lines = splitLines(pageData[3][1],1);            
        // Only the encoded copies are kept; dropping the raw entries lets them be collected.
        pageData = null;
    }

    /**
     * read all entries from file specified by filename in pageData[][][]
     * @param filename
     */
    public byte [][][] readPageFile(String filename) {
        byte[] [] [] pageData = null;
        try {
            //open file
            InputStream is = getClass().getResourceAsStream(filename);
            // The count is read as a signed byte, so a file can list at most 127 entries. A larger
            // value gives a negative array size, and the catch below then yields null.
            byte entryCount = (byte)(is.read() & 0xff);
            
            int []  sizes = null;

            //read entry sizes and flags
            sizes = new int[entryCount];
            pageData = new byte[entryCount][2][];
             
            //read entries sizes
            for (int p = 0;p < entryCount;++p) {
                byte [] flagsId = new byte[1];
                for (int i = 0;i < 3;++i) {
                    // Size bytes are little-endian: bytes 0x10, 0x02, 0x00 give 0x10 | 0x02 << 8 =
                    // 528.
                    sizes[p] |= (is.read() & 0xff) << (i * 8);
                }
                flagsId[0] = (byte)(is.read() & 0xff);  
                // Slot 0 of each entry keeps its one-byte flag, and slot 1 later gets its body.
                pageData[p][0] = flagsId;
            }                  

            //read entries
            for (int p = 0;p < entryCount;++p) {
                byte [] temp = new byte[sizes[p]];
                // A single read may return fewer bytes than requested, so the entry is read fully.
                new DataInputStream(is).readFully(temp);
                pageData[p][1] = temp; 
            }
            is.close();
            is = null;
            sizes = null;
        } catch (Exception e) {}        
        // Any failure is swallowed, including a missing resource where getResourceAsStream gives
        // null. The result is then null or a partly filled array.
        return pageData;        
    }

    /**
     * read one entry from file specified by filename in entryData[]
     * @param entryIndex
     * @param filename
     */
    public byte [] readEntry(int entryIndex,String filename) {
        byte [] entryData = null;
        try {                     
            Runtime.getRuntime().freeMemory();
            InputStream is = getClass().getResourceAsStream(filename);
            byte entryCount = (byte)(is.read() & 0xff);

            //read entry sizes and flags
            byte [] entryFlags = new byte[entryCount];
            int [] sizes = new int[entryCount];
            
            //read entries sizes
            for (int i = 0;i < entryCount;++i) {
                for (int j = 0;j < 3;++j) {
                    sizes[i] |= (is.read() & 0xff) << (j * 8);
                }
                entryFlags[i] = (byte)(is.read() & 0xff);      
            }
                        
            entryData = new byte[sizes[entryIndex]]; 
            int pos = 0;
            // Bodies follow the header in order, so the offset is the sum of the earlier sizes.
            // With sizes 10, 20 and 30 and entryIndex 2, it skips 30 bytes and reads 30.
            for (int i = 0;i < entryIndex;++i) {
                pos += sizes[i];
            }

            // DataInputStream adds no buffering, so separate wrappers around is continue from the
            // same stream position.
            new DataInputStream(is).skipBytes(pos);
            new DataInputStream(is).readFully(entryData,0,entryData.length);
            is.close();
            is = null;
            entryFlags = null;
            sizes = null;
            pos = 0;
        } catch (Exception e) {}
        // On failure this is null, or an allocated array left partly unread if the error came
        // while reading.
        return entryData;
    }  

    // private methods
    private void buildGlyphTables() {  
        byte [] buffer = null;
        byte size = 0;
        int pos = 0;
        fontImages = new Image[3];

        //font glyph
        byte [] [] [] fontData = readPageFile("/pf2");
        try {
            //font images
            for (int i = 0;i < 2;++i) {
                // Entries 1 and 2 hold encoded image data for font tables 0 and 1; entry 0 holds
                // the glyph tables.
                buffer = fontData[i + 1][1];
                fontImages[i] =  Image.createImage(buffer,0,buffer.length);                              
            }            

            buffer = fontData[0][1];            
            // Entry 0 layout: a table count, then for each table the line height, the glyph
            // spacing, the glyph count, and four bytes per glyph: x, y, packed size and character
            // code.
            size = buffer[pos++];
            glyphs = new byte[size][][];
            charMap = new byte[size][256];
            lineMetrics = new byte[size][];
            spaceIndex = new byte[size];

            for (int table = 0; table < size; ++table) {
                lineMetrics[table] = new byte[5];//font height, char spacing
                lineMetrics[table][0] = buffer[pos++];   
                lineMetrics[table][1] = buffer[pos++]; //text inter spacing   

                byte entrySize = buffer[pos++];   
                glyphs[table] = new byte[entrySize][3];
                byte [] chars = new byte[entrySize];
                for (int index = 0; index < entrySize; ++index) {
                    glyphs[table][index][0] = buffer[pos++]; //x offset 
                    glyphs[table][index][1] = buffer[pos++]; //y offset                     
                    glyphs[table][index][2]  = buffer[pos++]; //width and height (4 bit)
                    chars[index] = buffer[pos++]; //char ascii
                }           

                //clean chars
                for (int i = 0;i < charMap[table].length;++i)  charMap[table][i] = (byte)0xff;  

                //insert chars in charMap
                for (byte index = 0; index < chars.length; ++index) {
                    // charMap maps a code 0 to 255 to a glyph index, and the 0xff fill above marks
                    // codes without a glyph, so glyph indices must stay below 255. A later glyph
                    // for the same code overwrites an earlier one.
                    charMap[table][chars[index] & 0xff] = index;

                    //if is space save index
                    if (chars[index] == ' ') {
                        spaceIndex[table] = index;
                    }

                    //if uppercase twin with lowercase
                    if (((chars[index] & 0xff) > 64 && (chars[index] & 0xff) < 91)) {
                        // Codes 65 to 90 are A to Z. Adding 32 points the matching lowercase
                        // letter at the same glyph, so 'a' (97) draws the glyph of 'A' (65) unless
                        // a later glyph for 'a' replaces it.
                        charMap[table][(chars[index] & 0xff) + 32] = index;
                    }
                }      
                
            }
        } catch (Exception e) {}  

        // Runs even after a failed parse, keeping whatever tables were built.
        setCharMap(charMap);
    }


    /**
     * Splits on CR LF pairs (bytes 13, 10), so only text ending in CR LF becomes a line; bytes
     * after the last pair are dropped. type selects the charMap table used to encode each line.
     */
    private byte[] [] splitLines(byte [] buf,int type) {
        byte [] [] linesData = null;
        StringBuffer sb = null;
        Vector v = null;
        try { 
            v = new Vector();            
            sb = new StringBuffer();
            
            //separate a line from buffer to vector
            for (int i = 0; i < buf.length; ++i) {
                if ((buf[i] & 0xff) == 13 && (buf[i + 1] & 0xff) == 10) {                    
                    v.addElement(sb.toString());
                    sb.setLength(0);
                    ++i;
                } else {
                    // Bytes are widened to chars 0 to 255 here, and getBytes turns each line back
                    // into bytes with the platform default encoding.
                    sb.append((char)(buf[i] & 0xff));
                }
            }

            //copy vector to linesData
            linesData = new byte[v.size()][];            
            
            for (int i = 0;i < linesData.length; ++i) {
                linesData[i] = encodeText(type,((String)v.elementAt(i)).getBytes());
            }
            
        } catch (Exception e) {}
        
        return linesData;
    }    

    public void setCharMap(byte [] [] newCharMap) {
        charMap = newCharMap;
    }


    /**
     * Returns null for null input. Each other byte becomes a glyph index in the chosen table. A
     * backslash keeps its raw code 92 so wrapLines can treat it as a forced break. Codes without a
     * glyph become 0xff, which drawing skips.
     */
    public byte[] encodeText(int type,byte [] buf) {
        if (buf == null) return null;
        byte [] data = new byte[buf.length];
        for (int i = 0; i < buf.length; ++i) {
            if (buf[i] == '\\') {
                data[i] = buf[i];                
            } else {
                data[i] = charMap[type][buf[i] & 0xff];
            }
        }
        return data;
    }

    /**
     * type picks the page, and drawWordLine draws pages 2 and 3 with table 1. Returns the line's
     * width in pixels.
     */
    public int drawLine(Graphics g, int type, int lineId,int xPos, int yPos,int wrap) {
        if (type == 0) {
            return drawGlyphs(g,type,0,page0Lines[lineId],xPos,yPos,wrap);
        }
        if (type == 1) {
            return drawGlyphs(g,type,0,page1Lines[lineId],xPos,yPos,wrap);
        }
        if (type == 2) {
            return drawGlyphs(g,type,0,page2Lines[lineId],xPos,yPos,wrap);
        }
        //type == 3
        return drawGlyphs(g,type,0,page3Lines[lineId],xPos,yPos,wrap);
    }
    

    public int drawGlyphs(Graphics g,int type,int x,byte [] buf,int xPos,int yPos, int wrap) {
        // Clips against the whole screen, from row 0 to MidiGameCanvas.height.
        return drawWordLine(g,type,x,buf,xPos,yPos,wrap,0,0,MidiGameCanvas.width,MidiGameCanvas.height);
    }

    /**
     * Uses the same page selection as drawLine, but glyphs are clipped vertically to the band from
     * ry1 to ry2.
     */
    public int drawTextRange(Graphics g,int type,int lineId,int xPos,int yPos,int wrap, int rx1,int ry1,int rx2, int ry2) {
        if (type == 0) {
            return drawWordLine(g,type,0,page0Lines[lineId],xPos,yPos,wrap,rx1,ry1,rx2,ry2);
        }
        if (type == 1) {
            return drawWordLine(g,type,0,page1Lines[lineId],xPos,yPos,wrap,rx1,ry1,rx2,ry2);
        }
        if (type == 2) {
            return drawWordLine(g,type,0,page2Lines[lineId],xPos,yPos,wrap,rx1,ry1,rx2,ry2);
        }
        //type == 3
        return drawWordLine(g,type,0,page3Lines[lineId],xPos,yPos,wrap,rx1,ry1,rx2,ry2);
    }

    public void setTextWindow(int lineId, int textWindowLineWidth, int textWindowHeight, int type) {
        // linesPerPage is the window height divided by the line height, rounded down: 60 pixels
        // with 10-pixel lines gives 6. Scrolling restarts at the first line.
        visibleLines = wrapText(type,lineId,textWindowLineWidth); 
        linesPerPage = textWindowHeight / lineHeight(type);
        
        scrollOffset = 0;
    }

    
    public void drawWindow(Graphics g,int x,int y,int type,int wrap) {        
        // Rows step by one pixel less than the line height; with height 10 and y 20 they sit at
        // 20, 29 and 38.
        int interline = lineHeight(type) - 1;
        // Stops after linesPerPage rows or at the last line, whichever comes first.
        for (int i = scrollOffset,j = 0;(i < visibleLines.length) && (j != linesPerPage);++i,++j) {                      
            drawGlyphs(g,type,0,visibleLines[i], x,y + ((i - scrollOffset) * interline),wrap);
        }
        // Computed after drawing, for callers that show scroll indicators.
        canScrollUp = (scrollOffset != 0);
        canScrollDown = ((scrollOffset + linesPerPage) < (visibleLines.length));     
    }
    
    // 0 scrolls up a page, 1 scrolls down a page
    public void scroll(byte scrollDirection) {        
        switch (scrollDirection) {

            case 0 :
                // Moves back a whole page from any nonzero offset, so 12 goes to 6 and then to 0.
                if (scrollOffset != 0) {
                    scrollOffset -= linesPerPage;
                }
                break;
                
            case 1 :
                // Moves forward only while lines remain past this page. With 14 lines and 6 per
                // page, offsets go 0, 6, 12 and stop there, because 18 is not below 14.
                if ((scrollOffset + linesPerPage) < visibleLines.length) {
                    scrollOffset += linesPerPage;
                }
                break;
        }
    }

    
    public int drawWordLine(Graphics g,int type,int x,byte [] buf,int xPos,int yPos, int wrap,int rx1,int ry1,int rx2, int ry2) {
        // Wide screens draw text 4 pixels lower.
        if (Game.wideScreen) yPos += 4;
        int glyphYOffset = 0;
        // Pages 2 and 3 share font table 1 with page 1.
        if (type == 3 || type == 2) type = 1;
        int textWidth = measureWidth(buf,type);
        // wrap 1 centres the text on xPos and 2 right-aligns it; any other value draws from xPos.
        // A 40-pixel line centred at 88 starts at 68.
        if (wrap == 1) {
            xPos -= textWidth >> 1;
        } else if (wrap == 2) {
            xPos -= textWidth;
        }        
        for (int k = 0; k < buf.length; ++k) {
            // Bytes of 0xff have no glyph and take no space.
            if (buf[k] != (byte)0xff) {
                int gx = glyphs[type][buf[k]][0] & 0xff;
                int gy = glyphs[type][buf[k]][1] & 0xff;
                // The size is packed: 0x57 gives width 5 and height 7.
                int gw = (glyphs[type][buf[k]][2] & 0xf0) >> 4;
                int gh = (glyphs[type][buf[k]][2] & 0x0f);
                
                // A glyph straddling ry1 is clipped from ry1 down, one wholly inside the band is
                // drawn in full, and one straddling ry2 loses its part below ry2. Glyphs outside
                // the band are not drawn but still advance x. With yPos 10, ry1 14 and glyph
                // height 7, the clip starts at 14 and is 3 high.
                if (((yPos < ry1) && (yPos + lineMetrics[type][0] > ry1))) {
                    SuperMIDlet.game.setClipRect(g,xPos,yPos + (ry1 - yPos),gw, gh-(ry1 - yPos));
                    // Drawing the whole font image shifted by the glyph's position puts that glyph
                    // at xPos, yPos, and the clip hides the rest.
                    g.drawImage(fontImages[type], xPos - gx, yPos - gy, Graphics.TOP | Graphics.LEFT);
                }    
                else if ((yPos >= ry1) && (yPos + lineMetrics[type][0] <= ry2)) {
                    SuperMIDlet.game.setClipRect(g,xPos, yPos, gw, gh); 
                    g.drawImage(fontImages[type], xPos - gx, yPos - gy, Graphics.TOP | Graphics.LEFT);
                } else if (((yPos < ry2) && (yPos + lineMetrics[type][0] > ry2))) { 
                    SuperMIDlet.game.setClipRect(g,xPos, yPos, gw, gh - ((yPos + lineMetrics[type][0]) - ry2));  
                    g.drawImage(fontImages[type], xPos - gx, yPos - gy, Graphics.TOP | Graphics.LEFT);
                }                
                // Advances by the glyph width plus the table's spacing, the same sum measureWidth
                // uses, so the alignment offset computed above matches.
                xPos += gw + lineMetrics[type][1];                    
            }            
        }

        // The clip is reset once after all glyphs, so later drawing is not limited to the last
        // glyph's rectangle.
        SuperMIDlet.game.resetClip(g);    
        return textWidth;
    }


    
    /**
     * Each glyph adds its width nibble plus spacing, including after the last glyph: widths 5 and
     * 4 with spacing 1 give 11. A byte that indexes no glyph adds nothing because its exception is
     * caught. Callers pass table 0 or 1.
     */
    public int measureWidth(byte [] buf,int type) {
        int accum = 0;        
        for (int k = 0; k < buf.length; ++k) {
            try {
                if (buf[k] != (byte)0xff) {
                    accum += ((glyphs[type][buf[k]][2] & 0xf0) >> 4) + lineMetrics[type][1];
                }
            } catch (Exception e) {}            
        }
        return accum;
    }
    
    public int lineHeight(int type) {
        if (type == 3 || type == 2) type = 1;
        // Gives 0 for a table beyond those loaded.
        return (type < lineMetrics.length?lineMetrics[type][0]:0);
    }

    /**
     * Pages 2 and 3 wrap with table 1, the same table drawWordLine uses for them.
     */
    public byte[][] wrapText(int type, int lineId, int textWidth)
    {
        if   (type == 0)
        {
            return wrapLines(type, page0Lines[lineId], textWidth);  
        }        
        if   (type == 1)
        {
            return wrapLines(type, page1Lines[lineId], textWidth);  
        }
        if   (type == 2)
            return wrapLines(1   , page2Lines[lineId], textWidth);  
        //type == 3 here
        return wrapLines(1     , page3Lines[lineId], textWidth); 
    }

    
    /**
     * Runs the same break logic twice: the first pass only counts lines and sizes the result, and
     * the second copies each line. Returns rows of glyph indices, or null if anything throws.
     */
    public byte[][] wrapLines(int type,byte [] text,int textWidth) {
        byte [] [] lines = null;
        int width = 0;
        boolean wrap = false;    
        int lastWhiteSpace = 0;
        int lineStart = 0; 
        int lineStartWord = 0;
        int lineCount = 0;
        byte w;    
        try {
            for (int i = 0;i < 2;++i) {
                lineStart = 0;
                lineStartWord = 0;
                lineCount = 0;
                for (int j = 0;j < text.length;++j) {
                    // Width accumulates glyph by glyph. With 5-pixel glyphs, spacing 1 and
                    // textWidth 20, the fourth glyph brings it to 24 and forces a break.
                    if ((text[j] != (byte)0xff) && (text[j] != '\\')) { //'\'         as NewLine
                        w = glyphs[type][text[j]][2];
                        width += ((w & 0x00f0) >> 4) + lineMetrics[type][1];        
                    }    
                    // A line ends when it overflows, at a backslash, or at the last byte.
                    if ((width > textWidth) || (text[j] == '\\') || (j == (text.length - 1))) {//wrap
                        boolean dropBreakChar = true;    
                        // At a backslash the line ends before it and the backslash is dropped. At
                        // the end of the text the last byte is included.
                        if (text[j] == '\\') { //'\'       as NewLine 
                            lastWhiteSpace = j;
                        } else if (j == (text.length - 1)) {
                            lastWhiteSpace = j + 1;
                        } else { 
                            // On overflow it searches back from the byte before the overflowing
                            // one for a space after lineStart. If one is found, the line ends
                            // there and the space is dropped. Otherwise the line is cut at j - 1,
                            // and that byte starts the next line.
                            lastWhiteSpace = j - 1;
                            int space;
                            for (space = lastWhiteSpace; space > lineStart && text[space] != spaceIndex[type]; --space) {}
                            //break at the last space of the line if one was found
                            if (space != lineStart) lastWhiteSpace = space;
                            if (text[space] != spaceIndex[type]) {dropBreakChar = false;}
                        }

                        if   (i == 0)      //first pass only counts the lines
                        {
                            ++lineCount;
                            width = 0;
                            if (dropBreakChar == false) lineStart = lastWhiteSpace;
                            else                    lineStart = lastWhiteSpace + 1;
                            // The loop's ++j then starts the next line at lineStart itself.
                            j = lineStart - 1;
                            continue;
                        }
                        // The row is lastWhiteSpace - lineStart bytes long; 0xff and backslash
                        // bytes in that span are not copied.
                        lines[lineCount] = new byte[lastWhiteSpace - lineStart];

                        for (int k = lineStart;k < lastWhiteSpace;++k) {
                            if ((text[k] != (byte)0xff)&& (text[k] != '\\')) {
                                lines[lineCount][k - lineStart] = text[k];
                            }
                        }
                        ++lineCount;
                        width = 0;
                        if   (dropBreakChar == false) lineStart = lastWhiteSpace;
                        else                      lineStart = lastWhiteSpace + 1; 
                        // Uses the same restart as the counting pass, so both passes find
                        // identical breaks and the row count matches.
                        j = lineStart - 1;
                    }
                }
                // Allocated between passes, so the second pass fills exactly lineCount rows.
                if (i == 0) lines = new byte[lineCount][];
            }
        } catch (Exception e) {}
        return lines;
    }
    
    /**
     * Copies record 1 into a fresh array; returns null when the store is missing or has no record
     * 1.
     */
    public byte [] readRecord() {
        byte [] record = null;
        try {
            record = new byte[recordStore.getRecordSize(1)];
            System.arraycopy(recordStore.getRecord(1),0,record,0,record.length);      
        } catch (Exception e1) {
        }
        return record;
    }

    /**
     * Merges buf into record 1, and buf and flagMap are both changed in place. Bytes whose flag is
     * false take the stored value where the old record is long enough, and any still unflagged
     * bytes are zeroed. With buf length 4, flags true, false, false, false and a 2-byte old
     * record, byte 1 comes from the record and bytes 2 and 3 become 0.
     */
    public void saveRecord(byte [] buf,boolean [] flagMap) {
        boolean recordExists = false;
        byte [] record = null;
        try {
            record = recordStore.getRecord(1);
        } catch (Exception e1) {}
        //record exists
        if (record != null) {
            recordExists = true;
            //set old values for flag not set
            for (int i = 0;i < buf.length;++i) {
                if (flagMap[i] == false) {
                    if (i < record.length) {
                        buf[i] = record[i];
                        flagMap[i] = true;
                    }
                }
            }
        }
        //set 0 for next
        for (int i = 0;i < buf.length;++i) {
            if (flagMap[i] == false) buf[i] = (byte)0;
        }
        try {            
            if (recordExists == false) {
                // In a store that has never held a record, addRecord assigns id 1, which
                // readRecord and later saves use.
                recordStore.addRecord(buf,0,buf.length);
            } else {
                recordStore.setRecord(1,buf,0,buf.length);
            }            
        } catch (Exception e1) {}
    }

}
