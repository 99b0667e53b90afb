package com.rentenex.SCL;

import android.app.Activity;
import android.view.View;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class MrGame extends Activity implements Runnable, View.OnTouchListener
{   
	public static int hs_currentTable;
	public static int[] hs_data_int;
	public static String[] hs_data_string;
    /**
     * Text runs take six shorts each (text start, length, x, y, width, font height), and a font or
     * color change takes one negative short. So 1500 shorts hold at most 250 runs, and since the
     * text start is a short, texts over 32767 chars overflow.
     */
    public static short p_tb_stuff[] = new short[1500];
    /**
     * Top y of each laid-out line, where index 0 is always 0.
     */
    public static short p_tb_lines[] = new short[250];
    /**
     * Each image takes four shorts (image number, x, y, height), so at most 23 images fit.
     */
    public static short p_tb_images[] = new short[92];

    public static String p_tb_text;
    public static int p_tb_stuffCount;
    public static int p_tb_imageCount;
    public static int p_tb_lineCount;
    public static int p_tb_realLineCount;
    public static int tb_lScrollLine;
    public static int p_tb_stuffHeight;
    public static int p_tb_boxSizeHeight;
    public static int tb_maxLines;        // Specifies the number of lines per page
    public static int tb_numLines;        // Specifies the total number of lines
    public static int p_tbCurrentLine;
    public static int p_tbMaxLineWidth;
    public static int p_tb_currenBoxId;
    public static int tb_numPages;
    public static int p_tb_avgLinesPerPage;
    public static boolean p_tb_oldBehavior;
    public static boolean tb_loadFinished;
    public static boolean p_lb_fillScreen;
    
    public static boolean p_inGame;
    public static boolean p_gameDisplay;
    
    
    public static boolean p_tbBackupEmulateOld;
    public static int p_tbBackupId;
    public static int p_tbBackupFont;
    public static int p_tbBackupWidth;
    public static int p_tbBackupHeight;
    public static String p_tbBackupString;

    public static ByteArrayOutputStream p_be_byteStream = null;
    public static DataOutputStream p_be_dataStream = null;
    
    public static ByteArrayInputStream p_bd_byteStream = null;
    public static DataInputStream p_bd_dataStream = null;

    /**
     * Loads a table from record "420"+table as 50 ints then 20 UTF strings, in the same order
     * hs_save writes them. With no record, the table is reset to defaults and saved, and false is
     * returned.
     */
    public static boolean hs_load( int table )
    {
        if (hs_data_int == null)
        {
            hs_data_int = new int[ 50 ];
            hs_data_string = new String[ 20 ];
        }
        hs_currentTable = table;
        boolean io = true;
        byte datageladen[] = null;
        datageladen = mrg_loadData( "420" + hs_currentTable );
        if (datageladen != null)
        {
            try
            {
                p_bd_byteStream = new ByteArrayInputStream( datageladen );
                p_bd_dataStream = new DataInputStream( p_bd_byteStream );
                int i;
                for (i = 0; i < hs_data_int.length; i++)
                {
                    hs_data_int[ i ] = p_bd_dataStream.readInt();
                }
                for (int s = 0; s < hs_data_string.length; s++)
                {
                    hs_data_string[ s ] = p_bd_dataStream.readUTF();
                }
                p_bd_byteStream = null;
                p_bd_dataStream = null;
            }
            catch (Exception e)
            {
            }
        }
        else
        {
            p_hs_reset(table);
            io = false;
        }

        return io;
    }

    /**
     * save all currently loaded highscore entries to the RMS
     */
    public static boolean hs_save()
    {
    	// not being loaded in any table
        if (hs_currentTable < 0)
            return false;
        boolean io = false;

        try
        {
            p_be_byteStream = new ByteArrayOutputStream();
            p_be_dataStream = new DataOutputStream( p_be_byteStream );
            int i;
            for (i = 0; i < hs_data_int.length; i++)
            {
                p_be_dataStream.writeInt( hs_data_int[ i ] );
            }
            for (int s = 0; s < hs_data_string.length; s++)
            {
                p_be_dataStream.writeUTF( hs_data_string[ s ] );
            }
            final byte tempData[] = p_be_byteStream.toByteArray();
            p_be_byteStream = null;
            p_be_dataStream = null;
            // The key and field order must match hs_load.
            return mrg_saveData( "420" + hs_currentTable, tempData );
        }
        catch (Exception e)
        {
        }
        return io;
    }

    public static void p_hs_resetAll()
    {
        // p_hs_reset changes hs_currentTable, so it is saved and put back, but the arrays keep the
        // data of table 6.
        int old = hs_currentTable;
        for (int i = 0; i < 7; i++)
        {
            p_hs_reset( i );
        }
        hs_currentTable = old;
    }

    /**
     * reset a highscore table to its initial state and save it
     *
     * @param table table to reset
     */
    public static void p_hs_reset(int table)
    {
        if (hs_data_int == null)
        {
            hs_data_int = new int[ 50 ];
            hs_data_string = new String[ 20 ];
        }

        // Set before hs_save so the data is saved under this table's key.
        hs_currentTable = table;
        // Layout per entry i in 0..9 puts the score at i, rank at i+10, extra at i+20, time in
        // seconds at i+30 and zero at i+40, with the name at string i and an empty string at i+10.
        for (int i = 0; i < 10; i++)
        {
            hs_data_int[ i + 10 ] = i + 1;
            hs_data_int[ i ] = game_hs_defaultscore( table, i );
            hs_data_int[ i + 20 ] = game_hs_defaultextra( table, i );
            hs_data_string[ i ] = game_hs_defaultname( table, i );
            hs_data_int[ i + 30 + 10 ] = 0;
            hs_data_int[ i + 30 ] = (int) (System.currentTimeMillis() / 1000);
            hs_data_string[ i + 10 ] = "";
        }
        hs_save();
    }

    /**
     * unloads the current highscore table.
     */
    public static void hs_unload()
    {
        if (hs_data_int != null)
        {
            for (int i = 0; i < 20; i++)
            {
                hs_data_string[ i ] = null;
            }

            hs_data_int = null;
            hs_data_string = null;
        }
    }

    /**
     * generate a session ID from the current time in seconds
     *
     * @return session ID
     */
    public static int hs_generateSessionID()
    {
        return (int) (System.currentTimeMillis() / 1000);
    }

    /**
     * Use this method to get a String that can be used in a TextBox.
     *
     * @param table
     * @return the ranks, names and scores of the table as text box markup
     */
    public static String hs_getHighscore_text(int table)
    {
        // Only reloads when a different table is asked for.
        if (hs_currentTable != table)
            hs_load( table );
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < 10; i++)
        {
            // Chars 20 and 21 are the left and right alignment codes of p_tb2_make, giving "rank
            // name" on the left and the score on the right.
            result.append( (char) 20 ).append( hs_data_int[ i + 10 ] ).append( ' ' );
            result.append( hs_data_string[ i ] ).append( (char) 21 ).append( hs_data_int[ i ] );
        }
        return result.toString();
    }

	/**
	 * Lays out two pixels narrower than the box in old mode, where text is centered by default.
	 */
	public static void p_tb_make( int font, String text, int boxWidth, int boxHeight, boolean backup )
	{
	    // Lays out the text in old-style mode and counts the pages
	    p_tb2_make( -1, font, text, boxWidth - 2, boxHeight, backup, true );

	    // Keeps at least one line per page even if the font is taller than the box.
	    tb_maxLines = boxHeight / gfx_getFontHeight( font );
	    if( tb_maxLines < 1 )
	        tb_maxLines = 1;

	    tb_numLines = p_tb_realLineCount;
	    tb_numPages = 1;
	    for( int i = 1; i < p_tb_realLineCount; i++ )
	    {
	        // A new page starts when a line lies a full box height below the current page start.
	        if( p_tb_lines[ i ] - p_tb_lines[ p_tbCurrentLine ] >= p_tb_boxSizeHeight )
	        {
	            p_tbCurrentLine = i - 1;
	            tb_numPages++;
	        }
	    }

	    // The last top line that still fills the box, which is the furthest the text can scroll.
	    tb_lScrollLine = p_tb_lineCount - 1;
	}

	public static void p_tb2_make( int id, int font, String text,
           int boxWidth, int boxHeight, boolean backup, boolean emulateOld )
    {
        int sp = 0;
        p_tbCurrentLine = 0;
        p_tb_realLineCount = 0;
        int tb_startTime = (int)System.currentTimeMillis();
        boolean loadingDrawn = false;
        tb_loadFinished = false;

        if ( backup )
        {
            p_tbBackupId = id;
            p_tbBackupFont = font;
            p_tbBackupWidth = boxWidth;
            p_tbBackupHeight = boxHeight;
            p_tbBackupString = text;
            p_tbBackupEmulateOld = emulateOld;
        }
        p_tb_currenBoxId = id;
        p_tb_oldBehavior = emulateOld;

        p_tb_text = null;
        p_tb_text = text;
        p_tb_boxSizeHeight = boxHeight;
        p_tb_stuffCount = 0;
        p_tb_lineCount = 0;

        p_tbMaxLineWidth = 0;
        int end = text.length();

        int i = 0; // Index
        int x = 0, y = 0; // Location where stuff is drawn...
        int fontHeight = gfx_getFontHeight( font ); // The height of the current font
        int spaceWidth = gfx_stringWidth( font, " " ); // The width of a space char for the current font
        int lineHeight = 0; // The height of the current line (Font height or Image height)

        // Alignment: 0 = left, 1 = right, 2 = centered
        int align;
        if ( emulateOld )
            align = 2;
        else
            align = 0;

        p_tb_lines[ 0 ] = 0;
        int line = 1;

        int minx = 0, maxx = boxWidth; // Where lines begin and end...
        int ip = 0; // Pointer in p_tb_images[]
        int imgminx = minx, imgmaxx = maxx, imgmaxy = -1;
        int lineStart = 0, lineStartImg = 0; // Where stuff on the current line begins...
        int alignmentStart = 0, alignmentStartImg = 0; // And where it may first be changed...
        int stringWidth = 0; // Prevent recalculation of width in some cases.
	    boolean doAlignment = false;
	    int lastSpot = 0; // The last spot on this line where something got placed.
	    int minx1 = 0; // The start position of this line try.
	    int newAlign = align; // The new alignment
	    boolean newLine, newPara;
	    int p, w;

        while( i < end )
        {
            if ( !p_inGame || (!p_gameDisplay && p_inGame))
            {
                // Redrawn every 250 ms while laying out outside the game display, and since
                // loadingDrawn is never set, it can repeat.
                if (( (int)(System.currentTimeMillis() - tb_startTime)) > 250 && !loadingDrawn )
                {
                    mrg_drawLoadingBox();
                    tb_startTime = (int)System.currentTimeMillis();
                }
            }
            newLine = false;
            newPara = false;

        	int c = text.charAt( i++ );
        	switch( c )
        	{
        	// The space only widens when something is already on the line, so leading spaces are
        	// dropped and runs collapse to one.
        	case 32: {
        		// Space
        		if ( minx > minx1 )
        			minx += spaceWidth;

        		// Trim spaces:
        		while( i < end && text.charAt( i ) == ' ' )
        			i++;
        		break;
        			 }
        	// Since y gets lineHeight added when the line closes, this makes the next line start
        	// just below a floating image.
        	case 10:
        		// \n
        		if ( y < imgmaxy - lineHeight )
        			y = imgmaxy - lineHeight;
        		imgmaxy = -1;
        		newLine = true;
        		newPara = true;
        		break;

        	case 20:
        	case 21:
        	case 22:
        		// Alignment change
        		doAlignment = true;
        		newAlign = c - 20;

				// In old mode, switching from right to left mid-line starts a new line.
				if ( emulateOld &&
				        align == 1  &&
				        newAlign == 0 &&
				        minx > minx1 )
					newLine = true;

				if  ( align == 2 &&
				      newAlign != 2 &&
	          			minx > minx1 )
	        		newLine = true;
				break;

        	case 19:
        	case 25:
        	case 27:
        	case 28:
        		// Image, font or color code followed by a number and ':'
        		p = i - 1; // Start of this code, so it can be redone on the next line
        		int value = 0;
        		// The digits must be closed by ':' before the text ends, or charAt throws. For
        		// example, char 27 followed by "12:" gives value 12, and non-digit chars are not
        		// rejected.
        		while ( true )
        		{
        			char charRead = text.charAt( i );
        			if ( charRead == ':' )
        				break;
        			value *= 10;
                	value += ( charRead - 48 );
        			i++;
        		}
        		i++;

                if ( ( c == 25 ) || ( c == 28 ) )
                {
                	// An image...
                	int size = tbi_getImageSize( id, value );
                	// Width is packed in the high 16 bits and height in the low 16.
                	int imgw = (int)( ( size >> 16 ) & 0xFFFF );
                	int imgh = ( size & 0xFFFF );

                	if ( c == 25 )
                	{
                	    // An image without special alignment:
                        x = minx;
                        minx += imgw;

                        // This only rewinds when the image could fit on an empty line, and a wider
                        // image is placed anyway so the loop can't repeat forever.
                        if ( ( minx > maxx ) && ( boxWidth >= imgw ) )
                        {
                            // Rewinding to the code start makes the image be parsed again on the
                            // next line.
                            i = p;
                            newLine = true;
                            minx -= imgw;
                        }
                        else
                        {
                        	p_tb_images[ ip++ ] = (short)value;
                        	p_tb_images[ ip++ ] = (short)x;
                        	p_tb_images[ ip++ ] = (short)y;
                        	p_tb_images[ ip++ ] = (short)imgh;
                            if ( lineHeight < imgh )
                                lineHeight = imgh;

                            lastSpot = minx;

                            if ( i == end )
                                newLine = true;
                        }
                	}
                	else
                	{
                		// An image with special alignment:
                	    if ( minx == 0 )
                	    {
                	        switch( align )
                	        {
                	        case 0:
                	            x = 0;
                                imgminx = imgw;
                	            minx = imgminx;
                	            break;
                	        case 1:
                                x = boxWidth - imgw;
                                int m = 0;
                	            imgmaxx = x - m;
                	            maxx = imgmaxx;
                	            break;
                	        case 2:
                	            x = ( boxWidth - imgw ) / 2;
                	            lineHeight = imgh;
                	            newLine = true;
                	            newPara = true;
                	            // A centered floating image gets its own block, with one line
                	            // entry per font height it covers so scrolling can stop inside it.
                	            for( int j = fontHeight; j < imgh; j += fontHeight )
                       	    	{
                       	    		p_tb_lines[ line ] = (short)( y + j );
                	        		line++;
                       	    	}
                	            break;
                	        }

                            minx1 = minx;
                	        // Two pixels below the image, and until y passes this, lines use the
                	        // narrowed imgminx..imgmaxx.
                	        imgmaxy = y + imgh + 2;
                        	p_tb_images[ ip++ ] = (short)value;
                        	p_tb_images[ ip++ ] = (short)x;
                        	p_tb_images[ ip++ ] = (short)y;
                        	p_tb_images[ ip++ ] = (short)imgh;

                        	lineStartImg = ip;
                        	alignmentStartImg = ip;
                	    }
                	    else
                	    {
                	        // new Line, image had to go to next line
                	        newLine = true;
                	        newPara = true;
                	        i = p;
                	    }
                	}
                }
                else
                {
                	// Font or color change, stored as negative values:
                	if ( c == 27 )
                	{
                		// Color codes are stored beyond 0x3FFF
                		p_tb_stuff[ sp++ ] = (short)( -( value + 1 + 0x3FFF ) );
                	}
                	else
                	{
                		// Font 0 is stored as -1 and makes tb_draw go back to the font it was
                		// called with. Color codes get an extra 0x3FFF, so color 3 is stored as
                		// -16387 and tb_draw subtracts the +1 and 0x3FFF to get 3 back. Font
                		// numbers must stay below 0x3FFF.
                		p_tb_stuff[ sp++ ] = (short)( -( value + 1 ) );

                		font = tbi_getFont( id, value );
                		spaceWidth = gfx_stringWidth( font, " " );
                		fontHeight = gfx_getFontHeight( font );
                		// With nothing yet on the line, the line height follows the new font.
                		if ( minx == minx1 )
                			lineHeight = fontHeight;
                	}
                }
                break;

        	default:
        		// A regular char to draw or a non formatting
        		i--;
        		// Search for spaces to find out how many chars fit in this line:
        		p = i;
        		int lastSpace = -1;
        		boolean gotSpace = false;
        		int maxwidth = ( maxx - minx );
        		int bw = ( imgmaxx - imgminx );
        		while( true )
        		{
        			if ( i == end )
        				c = -1;
        			else
        				c = text.charAt( i );

        			if ( ( c == 32 )  || // Space
        				 ( c == 10 )  || // \n
        				 ( c == 9 )  || // \t
        				 ( ( c >= 19 ) && ( c <= 28 ) ) || // Format
        				 ( c == -1 ) ) // This is last char and the search ends here
        			{
        				w = gfx_stringWidth( font, text.substring( p, i ) );
        				if ( w > maxwidth ) // line is full?
        				{
        					if ( lastSpace >= 0 ) // Was there a space?
        					{
        						i = lastSpace; // Only get chars until space
	        					if ( ( c == 32 ) && ( w - stringWidth < bw ) )
	        						gotSpace = true;

        					}
        					else
        					{
        						// A word with no break point that would fit in the full width
        						// beside a floating image is moved to the next line instead of
        						// being split.
        						if ( ( maxwidth < bw ) && ( w < bw ) )
        						{
        							i = p;
        							newLine = true;
        							break;
        						}
        						i = p + 1;
        						w = gfx_stringWidth( font, text.substring( p, i ) );
        						int tw = w;
        						// Adds chars until the width reaches maxwidth, and then i-- backs
        						// off to the last prefix that fit, whose width is tw.
        						while( w < maxwidth )
        						{
        							i++;
        							tw = w;
        							w = gfx_stringWidth( font, text.substring( p, i ) );
        						}
        						stringWidth = tw;
        						i--;

        						// Here not even one char fits. The run moves to the next line if
        						// it would fit there, or else one char is placed anyway so the
        						// loop always advances.
        						if ( p == i )
        						{
        							if ( w < bw )
        								newLine = true;
        							else
        							{
        								i++;
        								stringWidth = gfx_stringWidth( font, text.substring( p, i ) );
        							}
        						}
        					}
        					break;
        				}
        				else
        				{
        					lastSpace = i;
        					stringWidth = w;
        					// This only happens when the run ends at a non-space delimiter. The
        					// default case starts on a non-space char, so backing over spaces
        					// stops at p at the latest.
        					if ( c != ' ' )
        					{
        						// Drop trailing spaces
        						while( text.charAt( i - 1 ) == ' ' )
        							i--;
        						stringWidth = i > p ? gfx_stringWidth( font, text.substring( p, i ) ) : 0;
        						break;
        					}
        				}
        			}
        			i++;
        		}

				if ( !newLine )
				{
					x = minx;
					minx += stringWidth;
					lastSpot = minx;
	                p_tb_stuff[ sp++ ] = (short)p;
	                p_tb_stuff[ sp++ ] = (short)( i - p );
	                p_tb_stuff[ sp++ ] = (short)x;
	                p_tb_stuff[ sp++ ] = (short)y;
	                p_tb_stuff[ sp++ ] = (short)stringWidth;
	                p_tb_stuff[ sp++ ] = (short)fontHeight;
	                if ( gotSpace )
	                {
	                	newLine = true;
	                }
	                if ( lineHeight < fontHeight )
	        			lineHeight = fontHeight;
	        	}
        		break;
        	}

        	if ( i == end )
        	{
        		newLine = true;
        	}

    		// Now let's align the text within the box:
        	if ( doAlignment || newLine )
        	{
        		if ( p_tbMaxLineWidth < minx )
        			p_tbMaxLineWidth = minx;

        		if ( align != 0 )
        		{
        			// For example, maxx 100 and lastSpot 70 give a shift of 30 for right and 15
        			// for centered.
        			int d = ( maxx - lastSpot );
        			if ( align == 2 )
        				d = ( ( d + 1 ) / 2 );

            		while( alignmentStart < sp )
            		{
	        			// Style entries are one short, not six, so they are stepped over one at a
	        			// time.
	        			if ( p_tb_stuff[ alignmentStart ] < 0 )
	        			{
	        				alignmentStart++;
	        				continue;
	        			}
            			p_tb_stuff[ alignmentStart + 2 ] += d;
            			alignmentStart += 6;
            		}

            		while ( alignmentStartImg < ip )
            		{
                    	p_tb_images[ alignmentStartImg + 1 ] += d;
                    	alignmentStartImg += 4;
            		}

                	if ( align == 1 )
                	{
			            p_tbMaxLineWidth = maxx;
			            maxx = minx1 + d;
                	}
                	else
                	{
                		align = 1;
                		if ( newAlign == align )
                			minx1 = lastSpot;
                		else
                			maxx -= lastSpot;
                	}
                	minx = minx1;

            	}
        		else
        		{
	        		alignmentStart = sp;
	        		alignmentStartImg = ip;
        		}
        		minx1 = minx;
        		doAlignment = false;
        		align = newAlign;
            }
    		if ( newLine )
    		{
    			// Center the items of this line vertically:
    			while( lineStart < sp )
    			{
        			if ( p_tb_stuff[ lineStart ] < 0 )
        			{
        				lineStart++;
        				continue;
        			}
        			// For example, line height 20 and item height 12 move the item down 4.
        			p_tb_stuff[ lineStart + 3 ] += ( lineHeight - p_tb_stuff[ lineStart + 5 ] ) / 2;
        			lineStart += 6;
        		}

    			while( lineStartImg < ip )
        		{
                	p_tb_images[ lineStartImg + 2 ] += ( lineHeight - p_tb_images[ lineStartImg + 3 ] ) / 2;
                	lineStartImg += 4;
        		}

            	y += lineHeight;
            	if ( newPara)
            		y += 0; // spaceBetweenParagraphs...

                lineHeight = fontHeight;

                if ( y > imgmaxy )
                {
                    imgminx = minx1 = 0;
                    imgmaxx = maxx = boxWidth;
                }
                else
                {
                    minx1 = imgminx;
                    maxx = imgmaxx;
                }
                lastSpot = minx1;
                p_tb_lines[ line ] = (short)y;
        		line++;
        		minx = minx1;
    		}

        }

        // Extends the line list so the text height covers a floating image that reaches below the
        // last text line.
        while( y <= imgmaxy)
        {
        	// Add lines until below the last image
            y += fontHeight;
            p_tb_lines[ line ] = (short)y;
        	line++;
        }

        p_tb_stuffHeight = y;
        p_tb_stuffCount = sp;
        p_tb_imageCount = ip;
        p_tb_realLineCount = line;

        // For example, a stuff height of 300 over 20 lines is 15 per line, so a 90-high box gives
        // 6.
        if ( p_tb_stuffHeight > 0 )
            p_tb_avgLinesPerPage = boxHeight / ( p_tb_stuffHeight / p_tb_realLineCount );
        else
        	p_tb_avgLinesPerPage = 0;

        // Walks back from the last line to find the first top line from which the rest fits in
        // boxHeight, and p_tb_lineCount ends one past it.
        while( line > 1 )
        {
            line--;
            if ( (int)( p_tb_lines[ p_tb_realLineCount - 1 ] - p_tb_lines[ line - 1 ] ) > boxHeight )
            {
            	line++;
            	break;
            }
        }
        p_tb_lineCount = line;
        tb_loadFinished = true;
        p_lb_fillScreen = false;
    }

	public static void tb_draw( int font, int boxX, int boxY, int firstLine )
	{
	    if ( !tb_loadFinished )
	        return;
	    int oldColor = gfx_getColor();
	    int oldFont = font;

	    int sp = 0;
	    // Item y values are relative to the text top, so subtracting the first line's y scrolls
	    // the text.
	    int fl = p_tb_lines[ firstLine ];
	    while( sp < p_tb_stuffCount )
	    {
	        if ( p_tb_stuff[ sp ] < 0 )
	        {
	        	// Change font or color:
	        	int style = -p_tb_stuff[ sp ] - 1;
	        	if ( style < 0x3FFF )
	        	{
	        		if ( style == 0 )
	        			font = oldFont;
	        		else
	        			font = tbi_getFont( p_tb_currenBoxId, style );
	        	}
	        	else
	        	{
	        		style -= 0x3FFF;
	        		gfx_setColor( ( style == 0 ) ? oldColor : tbi_getFontColor( p_tb_currenBoxId, style ) );
	        	}
	        	sp++;
	        	continue;
	        }

	        int y = p_tb_stuff[ sp + 3 ] - fl;
	        // Text is drawn only if it fits fully inside the box, and because runs are stored top
	        // to bottom, the first one below the bottom ends the loop.
	        if ( ( y >= 0 ) && ( y <= p_tb_boxSizeHeight - p_tb_stuff[ sp + 5 ] ) )
	        {
                y += boxY;
                int x = boxX + p_tb_stuff[ sp + 2 ];
            	int p_tmp = p_tb_stuff[ sp ];
            	gfx_drawString( font, p_tb_text.substring( p_tmp, p_tmp + p_tb_stuff[ sp + 1 ] ),
                            x, y + 0, 20 );
	        }
	        else if ( y >= 0 )
	        	break;

	        sp += 6;
	    }

	    sp = 0;
	    while( sp < p_tb_imageCount )
	    {
	        int y = p_tb_images[ sp + 2 ] - fl;
	        // Images are drawn if any part of them is visible.
	        if ( ( y >= -p_tb_images[ sp + 3 ] ) && ( y < p_tb_boxSizeHeight ) )
	        {
                int x = boxX + p_tb_images[ sp + 1 ];
            	tbi_drawImage( p_tb_currenBoxId, p_tb_images[ sp ], x, y + boxY );
	        }
	        else if ( y >= 0 )
	        	break;
	        sp += 4;
	    }
	    // Restores the color changed by color codes, while the font change was only local.
	    gfx_setColor( oldColor );
	}
}
