/*
 * Loads a packed little-endian font and sprite resource into per-glyph size tables, composite part
 * records, animation frame tables, ARGB palettes and per-glyph compressed pixel data, then draws
 * text, numbers and animations from it with MIDP Graphics. Text, numbers and animation frames
 * resolve to groups, drawComposite draws each part record of a group through drawGlyph, and leaf
 * parts reach drawCachedGlyph, which takes an Image from im or decodes one on demand with
 * getGlyphImage. Images are doubled in size, so every draw position is doubled too. Images are
 * built either all at once by configureImages with buildPartly false, which then drops the raw
 * pixel data, or lazily through a small ring cache. The active palette lives in currentPalette and
 * '^' codes in strings switch it. Layout results (textWidth, textHeight, fromChar, toChar,
 * lineEnds, lineCount) are static and shared by every instance, so a measure or split call must
 * come right before the code that reads its results.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

final class BitmapFont
{
	/**
	 * Built images indexed by palette * numChars + glyph. A null entry means that glyph has not
	 * been built in that palette yet, or that the ring cache has evicted it.
	 */
	Image[] im;
	/**
	 * Unscaled pixel size of each glyph, read as unsigned with & 0xff. Glyph 0 also gives the
	 * width of a space and the height of a text line.
	 */
	byte[]	charWidths, charHeights;
	/**
	 * charPartCounts[g] is how many consecutive 4-byte records of gm make up group g, and
	 * charGroups[g] is the index of the first of those records.
	 */
	byte[]	charPartCounts;
	/**
	 * gm holds 4-byte part records: glyph index, signed x offset, signed y offset and flags. ga
	 * and ga2 hold 4 bytes per group and are read only when the load flags allow it. getGlyphWidth
	 * and getGlyphHeight read bytes 2 and 3 of each ga entry.
	 */
	byte[]	ga, ga2, gm;
	short[]	charGroups;
	int		numChars;
	
	/**
	 * animGroup[a] is the first frame index of animation a inside anim, and animGroupCount[a] is
	 * how many frames it has.
	 */
	byte[] anim;
	short[] animGroup;
	byte[] animGroupCount;
	
	/**
	 * Up to 16 palette slots of ARGB ints. Only the first numPalettes slots are filled by load.
	 */
	int[][]	palettes;
	int		numPalettes;
	
	private int currentPalette;
	
	/**
	 * Set by load as soon as any palette entry is not fully opaque. Lazily built images pass it to
	 * createRGBImage as their alpha flag.
	 */
	boolean hasAlpha; // some colors in palette have alpha channel?
	
	/**
	 * Selects the pixel decoder in getGlyphImage. bpp and bpp_mask are only computed and used for
	 * the 0x64F0 form.
	 */
	short encoding;
	int bpp, bpp_mask;
	
	/**
	 * Pixel data of all glyphs packed back to back. charDataOffsets gives each glyph's start
	 * inside it.
	 */
	byte[] charData;
	short[] charDataOffsets;
	
	/**
	 * When set, codes from 97 upward keep their raw value as the group index instead of being
	 * folded onto the 33-based range.
	 */
	public boolean noLowercase;
	
	/**
	 * Per-slot animation state for 10 slots. The overloads that take no slot argument use slot 0.
	 */
	int[] animFrame = new int[ 10 ];
	int[] animFrameTimer = new int[ 10 ];
	boolean[] animCycle = new boolean[ 10 ];
	int[] animCurrent = new int[ 10 ];
	
	/**
	 * A ring of im indices stored plus one, so 0 means an empty entry. Only configureImages with
	 * buildPartly true allocates it.
	 */
	int[] imageCache;
	int imageCachePos;
	int imageCacheSize;
	
	public int lineSpacing = 1;
	public int letterSpacing = 0;
	
	/**
	 * Results of the last measureText or measureNumber call on any font instance.
	 */
	static int textWidth, textHeight;
	
	/**
	 * When 0 or above, these limit measureText, drawString and drawTextAt to the characters in
	 * [fromChar, toChar). A value of -1 means the whole string.
	 */
	static int fromChar = -1;
	static int toChar = -1;
	
	/**
	 * Palette that drawTextBlockAnchored reapplies after a '|' break. drawTextAt stores the
	 * current palette here each time it meets a '|'.
	 */
	private int savedPalette = 0;
	
	static final int MAX_LINES = 200;
	/**
	 * Holds the end index of each row from splitText. A row ends at its '|', at the space where it
	 * wrapped, or at the string length.
	 */
	static int[] lineEnds = new int[ MAX_LINES ];
	static int lineCount; // number of lines
	
	/**
	 * When true, drawTextBlockAnchored skips splitText and reuses the lineEnds and lineCount left
	 * by an earlier layout.
	 */
	static boolean lineEndsReady = false;
	
	/**
	 * Leaves every table null, so load must run before anything is drawn or measured.
	 */
	BitmapFont()
	{
	}
	
	BitmapFont( byte data[], int offset )
	{
		load( data, offset );
	}
	
	/**
	 * Reads the sections in this fixed order: skipped header, flags, glyph sizes, part records,
	 * groups, animation frames, animation groups, then palettes, encoding and pixel data when
	 * there are glyphs. All multi-byte values are little-endian. Any exception, such as running
	 * past the end of the array, is swallowed, which leaves the fields filled only up to that
	 * point.
	 */
	final void load( byte afont[], int o )
	{
		try
		{
			collectGarbage();
			
			// skip header bytes
			o++;
			o++;
			
			// -------------------------- Load glyph info --------------------------
			int flags = ( ( afont[ o++ ] ) & 0xFF ) | ( ( afont[ o++ ] & 0xFF ) << 8 ) | ( ( afont[ o++ ] & 0xFF ) << 16 ) | ( ( afont[ o++ ] & 0xFF ) << 24 );
			
			// A 16-bit count. For example, the bytes 0x2C 0x01 give 300 glyphs.
			numChars = ( ( afont[ o++ ] ) & 0xFF ) | ( ( afont[ o++ ] ) & 0xFF ) << 8;
			if ( numChars > 0 )
			{
				charWidths = new byte[ numChars ];
				charHeights = new byte[ numChars ];
				
				for ( int i = 0; i < numChars; i++ )
				{
					charWidths[ i ] = afont[ o++ ];
					charHeights[ i ] = afont[ o++ ];
				}
			}
			
			int group_info_len;
			// The length counts 4-byte records, so gm gets group_info_len << 2 bytes.
			if ( ( group_info_len = ( ( afont[ o++ ] ) & 0xFF ) | ( ( afont[ o++ ] & 0xFF ) << 8 ) ) > 0 )
			{
				gm = new byte[ group_info_len << 2 ];
				System.arraycopy( afont, o, gm, 0, gm.length );
				o += gm.length;
			}
			
			int groups;
			if ( ( groups = ( ( afont[ o++ ] ) & 0xFF ) | ( ( afont[ o++ ] & 0xFF ) << 8 ) ) > 0 )
			{	
				charPartCounts = new byte[ groups ];
				charGroups = new short[ groups ];
				
				// Each group entry is 4 bytes: the part count, a byte that is skipped, and a
				// 16-bit index of the group's first record in gm.
				for ( int i = 0; i < groups; i++ )
				{
					charPartCounts[ i ] = afont[ o++ ];
					o++;
					charGroups[ i ] = ( short ) ( ( ( afont[ o++ ] ) & 0xFF ) | ( ( afont[ o++ ] & 0xFF ) << 8 ) );
				}
				
				if ( ( flags & 0x1000 ) != 0x1000 )
				{
					ga = new byte[ groups << 2 ];
					
					for ( int i = 0; i < ga.length; i++ )
						ga[ i ] = afont[ o++ ];
				}
				
				if ( ( flags & 0x2000 ) == 0x2000 )
				{
					ga2 = new byte[ groups << 2 ];
					
					for ( int i = 0; i < ga2.length; i++ )
						ga2[ i ] = afont[ o++ ];
				}
			}
			
			int animations;
			if ( ( animations = ( ( afont[ o++ ] ) & 0xFF ) | ( ( afont[ o++ ] & 0xFF ) << 8 ) ) > 0 )
			{
				anim = new byte[ animations * 5  ];	// 5 bytes per frame: glyph, ticks, x offset, y offset, flags
				System.arraycopy( afont, o, anim, 0, anim.length );
				o += anim.length;
			}
			
			int animGroups;
			if ( ( animGroups = ( ( afont[ o++ ] ) & 0xFF ) | ( ( afont[ o++ ] & 0xFF ) << 8 ) ) > 0 )
			{	
				animGroupCount = new byte[ animGroups ];
				animGroup = new short[ animGroups ];
				
				for ( int i = 0; i < animGroups; i++ )
				{
					animGroupCount[ i ] = afont[ o++ ];
					o++;
					animGroup[ i ] = ( short ) ( ( ( afont[ o++ ] ) & 0xFF ) | ( ( afont[ o++ ] & 0xFF ) << 8 ) );
				}
			}
			
			// With no glyphs, palettes and pixel data are not read. The font then holds only its
			// tables and cannot produce images.
			if ( numChars <= 0 )
			{
				collectGarbage();
				
				return;
			}
			
			// -------------------------- Load images --------------------------
			short colorModel = ( short ) ( ( ( afont[ o++ ] ) & 0xFF ) | ( ( afont[ o++ ] & 0xFF ) << 8 ) );			
			// palettes has 16 slots, so the stored count must be 16 or less.
			numPalettes = ( ( afont[ o++ ] ) & 0xFF );
			int numColors;
			
			// A stored count of 0 stands for 256 colours.
			if ( ( numColors = ( ( afont[ o++ ] ) & 0xFF ) ) == 0 )
				numColors = 256;
			
			palettes = new int[ 16 ][ ];
			
			for ( int i = 0; i < numPalettes; i++ )
			{
				palettes[ i ] = new int[ numColors ];
				
				// Bytes arrive blue, green, red, alpha, because the first byte lands in the low 8
				// bits.
				if ( colorModel == ( short ) 0x8888 ) // ARGB8888
				{
					for ( int i2 = 0; i2 < numColors; i2++ )
					{
						int c = ( afont[ o++ ] & 0xff ) | ( ( afont[ o++ ] & 0xff ) << 8 ) | ( ( afont[ o++ ] & 0xff ) << 16 ) | ( ( afont[ o++ ] & 0xff ) << 24 );
						
						if ( ( c & 0xff000000 ) != 0xff000000 )
							hasAlpha = true;
						
						palettes[ i ][ i2 ] = c;
					}
				}
				else if ( colorModel == 0x4444 ) // ARGB4444
				{
					for ( int i2 = 0; i2 < numColors; i2++ )
					{
						int c =  ( afont[ o++ ] & 0xff ) | ( ( afont[ o++ ] & 0xff ) << 8 );
						
						if ( ( c & 0xf000 ) != 0xf000 )
							hasAlpha = true;
						
						// Each 4-bit channel is copied into both nibbles of its byte. For example,
						// 0xF84C becomes 0xFF8844CC.
						palettes[ i ][ i2 ] = (c & 0xf000) << 16 | (c & 0xf000) << 12 | (c & 0x0f00) << 12 | (c & 0x0f00) << 8 | (c & 0x00f0) << 8 | (c & 0x00f0) << 4 | (c & 0x000f) << 4 | (c & 0x000f);
					}
				}
				else if ( colorModel == 0x5515 ) // ARGB1555
				{
					for ( int i2 = 0; i2 < numColors; i2++ )
					{
						int c = ( ( afont[ o++ ] & 0xff ) | ( ( afont[ o++ ] & 0xff ) << 8 ) );
						// The hasAlpha assignment only has a side effect; both branches of the
						// inner conditional yield 0, so a clear top bit gives a fully transparent
						// colour. The 5-bit channels are shifted into 8 bits without filling the
						// low bits, so full red 0x1F maps to 0xF8.
						int ac =  ( ( c & 0x8000 ) == 0x8000 ) ? 0xff000000 : ( hasAlpha = true ) ? 0 : 0;
						
						palettes[ i ][ i2 ] = ac | ( ( c & 0x7c00 ) << 9 ) | ( ( c & 0x03e0 ) << 6 ) | ( ( c & 0x001f ) << 3 );
					}
				}			
				else if ( colorModel == 0x6505 ) // RGB565, magenta is transparent
				{
					for ( int i2 = 0; i2 < numColors; i2++ )
					{
						int c = ( ( afont[ o++ ] & 0xff ) | ( ( afont[ o++ ] & 0xff ) << 8 ) );
						// Only the exact value 0xF81F becomes fully transparent and sets hasAlpha.
						// Every other colour is opaque.
						int ac =  ( c == 0xf81f ) ? ( ( hasAlpha = true ) ? 0 : 0 ) : 0xff000000;
						
						// Green has 6 bits and is shifted so its top bit lands at bit 15. For
						// example, 0x07E0 becomes 0xFF00FC00.
						palettes[ i ][ i2 ] = ac | ( ( c & 0xf800 ) << 8 ) | ( ( c & 0x07e0 ) << 5 ) | ( ( c & 0x001f ) << 3 );
					}
				}
			}
			
			encoding = ( short ) ( ( ( afont[ o++ ] ) & 0xFF ) | ( ( afont[ o++ ] & 0xFF ) << 8 ) );
			
			// Finds the bit layout of run bytes from the colour count. For 16 colours, m goes 15,
			// 7, 3, 1, 0 over four passes, which leaves bpp at 5 and bpp_mask at 15 after the
			// decrement. For 256 colours, bpp is 9, so sb >> bpp is always 0 and every byte gives
			// a single pixel.
			if ( encoding == 0x64F0 )
			{
				int m = numColors - 1;
				bpp_mask = 1;
				bpp = 1;
				
				while ( m != 0 )
				{
					m >>= 1;
					bpp_mask <<= 1;
					bpp++;
				}
				
				bpp_mask--;
			}
			
			if ( numChars > 0 )
			{
				charDataOffsets = new short[ numChars ];
				
				// The first pass only walks the length prefixes to compute each glyph's offset
				// into charData and the total size. The second pass copies the bytes.
				// charDataOffsets stores offsets as shorts and is read with & 0xffff, so the total
				// must stay below 65536.
				int p = o;
				int dataSize = 0;

				for ( int i = 0; i < numChars; i++ )
				{
					int bytes;
					bytes = ( ( afont[ p++ ] ) & 0xFF ) | ( ( afont[ p++ ] & 0xFF ) << 8 );		
					charDataOffsets[ i ] = ( short ) dataSize;
					p += bytes;
					dataSize += bytes;
				}
				
				charData = new byte[ dataSize ];
				
				for ( int i = 0; i < numChars; i++ )
				{
					int bytes;
					// Each glyph's data is a 16-bit length followed by that many bytes, which are
					// copied to the offset found in the first pass.
					bytes = ( ( afont[ o++ ] ) & 0xFF ) | ( ( afont[ o++ ] & 0xFF ) << 8 );			
					System.arraycopy( afont, o, charData, charDataOffsets[ i ] & 0xffff, bytes );
					o += bytes;
				}
			}
			
			collectGarbage();
		}
		catch ( Exception e )
		{
		}
	}
	
	/**
	 * Once the raw data is dropped, getGlyphImage returns null, so only images already present in
	 * im can be drawn.
	 */
	final void release()
	{
		charData = null;
		charDataOffsets = null;
		
		collectGarbage();
	}
	
	/**
	 * Frees the decode buffer shared by all fonts. getGlyphImage and buildImages allocate a new
	 * one when they next need it.
	 */
	static final void clear()
	{
		pixelBuffer = null;
		
		collectGarbage();
	}
	
	/**
	 * Builds images for glyphs char_from through char_to, both inclusive, in palette pal. A
	 * char_to of -1 means the last glyph. When usePal is 0 or above, the Image references of that
	 * palette are shared instead of decoding anything.
	 */
	final void buildImages( int pal, int char_from, int char_to, int usePal )
	{
		if ( numChars == 0 )
			return;
		
		if ( char_to == -1 )
			char_to = numChars - 1;
		
		// im has room for numPalettes palettes, so pal and usePal must both be below numPalettes.
		if ( im == null )
			im = new Image[ numPalettes * numChars ];
		
		// 4096 ints hold one decoded unscaled glyph, so w * h must fit in it, for example 64 x 64.
		if ( pixelBuffer == null )
			pixelBuffer = new int[ 64 << 6 ];
		
		if ( usePal >= 0 )
		{
			for ( int i = char_from; i <= char_to; i++ )
			{
				im[ pal * numChars + i ] = im[ usePal * numChars + i ];
			}
		}
		else
		{
			// getGlyphImage reads currentPalette, so it is switched to pal while decoding and put
			// back afterwards.
			int orgPal = currentPalette;
			currentPalette = pal;
			
			collectGarbage();
			java.lang.Runtime.getRuntime().freeMemory();
			{
				for ( int i = char_from; i <= char_to; i++ )
				{
					int gw = charWidths[ i ] & 0xff;
					int gh = charHeights[ i ] & 0xff;
					int bw = gw * 2;
					int bh = gh * 2;
					
					if ( bw > 0 )
					{
						if ( bh > 0 )
						{
							int[] buf = getGlyphImage( i, 0 );
							
							if ( buf != null )
							{
								boolean alpha = false;
								
								// Each image's alpha flag is set only when one of its own pixels
								// is not fully opaque. Glyphs with zero width or height, or with
								// no pixel data, keep a null image.
								for ( int i2 = 0, l = bw * bh; i2 < l; i2++ )
								{
									if ( ( buf[ i2 ] & 0xff000000 ) != 0xff000000 )
									{
										alpha = true;
										
										break;
									}
								}
								
								im[ pal * numChars + i ] = Image.createRGBImage( buf, bw, bh, alpha );
							}
						}
					}
				}
			}
			collectGarbage();
			currentPalette = orgPal;
		}
		
		collectGarbage();
	}
	
	/**
	 * Bit i of char_need requests palette i, so 0x5 builds palettes 0 and 2. After a full build
	 * the raw data is released, and any palette that was not built can no longer be decoded. The
	 * partial path instead sets up a 30-entry ring and an empty im, so images are built when first
	 * drawn.
	 */
	final void configureImages( int char_need, boolean buildPartly )
	{
		int c = 1;
		
		collectGarbage();
		
		if ( !buildPartly )
		{
			for ( int i = 0; i < 16; i++ )
			{
				if ( ( char_need & c ) != 0 )
				{
					buildImages( i, 0, -1, -1 );
					collectGarbage();
				}
				
				c <<= 1;
			}
			
			release();
		}
		else
		{
			imageCacheSize = 30;
			imageCache = new int[ imageCacheSize ];
			im = new Image[ numPalettes * numChars ];
		}
		
		collectGarbage();
	}
	
	
	/**
	 * Returns the unsigned ticks byte of the frame record, which is how many animate calls the
	 * frame stays on screen.
	 */
	final int getAnimFrameDelay( int fi, int frame )
	{
		return ( anim[ ( animGroup[ fi ] + frame ) * 5 + 1 ] & 0xff );
	}
	
	final int getFrameCount( int fi )
	{
		return ( animGroupCount[ fi ] & 0xff );
	}
	
	/**
	 * ga is null when load saw flag 0x1000, so these two getters need a font whose flags leave
	 * that bit clear.
	 */
	final int getGlyphWidth( int glyphIndex )
	{
		return ga[ ( glyphIndex << 2 ) + 2 ] & 0xff;
	}
	
	final int getGlyphHeight( int glyphIndex )
	{
		return ( ga[ ( glyphIndex << 2 ) + 3 ] & 0xff );
	}

	final void setAnimation( int fi, boolean cycle )
	{
		setAnimation( 0, fi, cycle );
	}
	
	/**
	 * Restarts the given slot (0 to 9) at frame 0 with a cleared timer.
	 */
	final void setAnimation( int slot, int fi, boolean cycle )
	{
		animCurrent[ slot ] = fi;
		animFrame[ slot ] = 0;
		animFrameTimer[ slot ] = 0;
		animCycle[ slot ] = cycle;
	}
	
	final int getAnimID()
	{
		return getAnimID( 0 );
	}
	
	final int getAnimID( int slot )
	{
		return animCurrent[ slot ];
	}
	
	final int drawAnimatedFrame( ScaledGraphics g, int x, int y, int mirror, int x_origin, int y_origin )
	{
		return animate( g.graphics, x, y, mirror, x_origin, y_origin );
	}
	
	final int animate( Graphics g, int x, int y, int mirror, int x_origin, int y_origin )
	{
		return animate( g, 0, x, y, mirror, x_origin, y_origin );
	}
	
	final int animate( ScaledGraphics g, int slot, int x, int y, int mirror, int x_origin, int y_origin )
	{
		return animate( g.graphics, slot, x, y, mirror, x_origin, y_origin );
	}
	
	final int animate( Graphics g, int slot, int x, int y, int mirror, int x_origin, int y_origin )
	{
		return animate( g, slot, x, y, mirror, x_origin, y_origin, true );
	}
	
	final int animate( ScaledGraphics g, int slot, int x, int y, int mirror, int x_origin, int y_origin, boolean advance )
	{
		return animate( g.graphics, slot, x, y, mirror, x_origin, y_origin, advance );
	}
	
	/**
	 * Draws the slot's current frame, then counts one tick when advance is true. The frame's x and
	 * y offsets are added when the matching mirror bit is set and subtracted otherwise, and the
	 * frame's low 4 flag bits are XORed into mirror. The returned value is the frame index after
	 * advancing.
	 */
	final int animate( Graphics g, int slot, int x, int y, int mirror, int x_origin, int y_origin, boolean advance )
	{
		int o = ( animGroup[ animCurrent[ slot ] ] + animFrame[ slot ] ) * 5;
		int glyphIndex = anim[ o ] & 0xff;
		
		if ( ( mirror & 1 ) != 0 )
			x_origin = x_origin + anim[ o + 2 ];
		else
			x_origin = x_origin - anim[ o + 2 ];
		
		if ( ( mirror & 2 ) != 0 )
			y_origin = y_origin + anim[ o + 3 ];
		else
			y_origin = y_origin - anim[ o + 3 ];
		
		drawComposite( g, glyphIndex, x - x_origin, y - y_origin, mirror ^ ( anim[ o + 4 ] & 0xf ), x_origin, y_origin );
		
		// The timer counts draws. With a delay of 3, draws 1 and 2 keep the frame and draw 3 moves
		// on and resets the timer. A delay of 0 or 1 advances on every draw.
		if ( advance && ++animFrameTimer[ slot ] >= ( anim[ o + 1 ] & 0xff ) )
		{
			// At the end, a cycling slot wraps to frame 0. A non-cycling slot steps back to its
			// last frame and leaves the timer at or above that frame's delay, which is what
			// animDone checks.
			if ( ++animFrame[ slot ] >= ( animGroupCount[ animCurrent[ slot ] ] & 0xff ) )
			{
				if ( animCycle[ slot ] )
				{
					animFrameTimer[ slot ] = 0;
					animFrame[ slot ] = 0;
				}
				else
					animFrame[ slot ]--;
			}
			else
				animFrameTimer[ slot ] = 0;
		}
		
		return animFrame[ slot ];
	}
	
	final boolean isSequenceDone()
	{
		return animDone( 0 );
	}
	
	/**
	 * True only for a non-cycling slot that sits on its last frame and has reached that frame's
	 * delay. A cycling slot never reports done.
	 */
	final boolean animDone( int slot )
	{
		int o = ( animGroup[ animCurrent[ slot ] ] + animFrame[ slot ] ) * 5;
		
		if ( !animCycle[ slot ] && animFrame[ slot ] + 1 == ( animGroupCount[ animCurrent[ slot ] ] & 0xff ) && animFrameTimer[ slot ] >= ( anim[ o + 1 ] & 0xff ) )
			return true;
		
		return false;
	}
	
	final void drawSequenceFrame( ScaledGraphics g, int fi, int frame, int x, int y, int mirror, int x_origin, int y_origin )
	{
		drawFrame( g.graphics, fi, frame, x, y, mirror, x_origin, y_origin );
	}
	
	/**
	 * Places and draws a frame like animate but reads and changes no slot state.
	 */
	final void drawFrame( Graphics g, int fi, int frame, int x, int y, int mirror, int x_origin, int y_origin )
	{
		int o = ( animGroup[ fi ] + frame ) * 5;
		int glyphIndex = anim[ o ] & 0xff;
		
		if ( ( mirror & 1 ) != 0 )
			x_origin = x_origin + anim[ o + 2 ];
		else
			x_origin = x_origin - anim[ o + 2 ];
		
		if ( ( mirror & 2 ) != 0 )
			y_origin = y_origin + anim[ o + 3 ];
		else
			y_origin = y_origin - anim[ o + 3 ];

		drawComposite( g, glyphIndex, x - x_origin, y - y_origin, mirror ^ ( anim[ o + 4 ] & 0xf ), x_origin, y_origin );
	}
	
	final void drawComposite( ScaledGraphics g, int glyphIdx, int x, int y, int mirror, int x_origin, int y_origin )
	{
		drawComposite( g.graphics, glyphIdx, x, y, mirror, x_origin, y_origin );
	}
	
	/**
	 * glyphIdx is a group index. Its parts are drawn in record order, so later parts cover earlier
	 * ones.
	 */
	final void drawComposite( Graphics g, int glyphIdx, int x, int y, int mirror, int x_origin, int y_origin )
	{
		for ( int i = 0, partCount = charPartCounts[ glyphIdx ] & 0xff; i < partCount; i++ )
			drawGlyph( g, glyphIdx, i, x, y, mirror, x_origin, y_origin );	
	}
	
	final void drawGlyph( ScaledGraphics g, int glyphIndex, int part, int x, int y, int mirror, int x_origin, int y_origin )
	{
		drawGlyph( g.graphics, glyphIndex, part, x, y, mirror, x_origin, y_origin );
	}
	
	/**
	 * Draws one part of a glyph group, using the 4-byte gm record: index, x offset, y offset and
	 * flags. Flag 0x10 makes the part a reference to another composite, which is drawn
	 * recursively. The low 4 flag bits are XORed into the mirror bits.
	 */
	final void drawGlyph( Graphics g, int glyphIndex, int part, int x, int y, int mirror, int x_origin, int y_origin )
	{
			// init local variables
			int o = ( charGroups[ glyphIndex ] + part ) << 2;	// glyph part offset;
			// Offsets are signed bytes, and with mirroring they are subtracted so the part lands
			// on the other side of the group's origin.
			int partFlags = gm[ o + 3 ] & 0xff; 				// gm glyph info (flags)	
			int partGlyph = gm[ o ] & 0xff; 							// gm glyph index			
			int xOffset, yOffset;
			
			// calculate local x and y
			if ( ( mirror & 1 ) != 0 )
				xOffset = x - gm[ o + 1 ];
			else
				xOffset = x + gm[ o + 1 ];
			
			if ( ( mirror & 2 ) != 0 )
				yOffset = y - gm[ o + 2 ];
			else
				yOffset = y + gm[ o + 2 ];
			
			if ( ( partFlags & 0x10 ) != 0 ) // reference glyph
			{
				drawComposite( g, partGlyph, xOffset, yOffset, mirror ^ ( partFlags & 0xf ), x_origin, y_origin );
			}
			else
			{
				// A mirrored leaf spans leftwards from its offset point, so its width is
				// subtracted to get the top-left corner. For example, with x 100, offset 10 and
				// width 8, the part is drawn at 82.
				if ( ( mirror & 1 ) != 0 )
					xOffset -= charWidths[ partGlyph ] & 0xff; // GLYPH WIDTH
				
				if ( ( mirror & 2 ) != 0 )
					yOffset -= charHeights[ partGlyph ] & 0xff; // GLYPH HEIGHT
				
				drawCachedGlyph( g, partGlyph, xOffset, yOffset, mirror ^ ( partFlags & 0xf ) );
			}
	}
	
	/**
	 * Positions and sizes are in unscaled glyph units and are doubled here, because every image is
	 * twice the glyph size.
	 */
	final void drawCachedGlyph( Graphics g, int glyphIndex, int x, int y, int mirror )
	{
		int w = charWidths[ glyphIndex ] & 0xff;  // GLYPH WIDTH
		int h = charHeights[ glyphIndex ] & 0xff; // GLYPH HEIGHT
		
		// Glyphs with zero width or height are skipped before any cache work.
		if ( w <= 0 || h <= 0 )
			return;
		
		Image tmpim = null;
		
		if ( im != null )
			tmpim = im[ currentPalette * numChars + glyphIndex ];
		
		// Decodes the glyph lazily when im has no image for it in the current palette.
		if ( tmpim == null )
		{
			// imageCache holds image slot + 1 so that 0 marks an empty ring entry. Writing a new
			// entry evicts whatever image was stored imageCacheSize draws ago. This path requires
			// configureImages(..., true) to have created imageCache and im.
			int imref = currentPalette * numChars + glyphIndex;
			
			// evict the oldest cached image from the ring
			if ( imageCache[ imageCachePos ] > 0 )
				im[ imageCache[ imageCachePos ] - 1 ] = null;

			imageCache[ imageCachePos ] = imref + 1;
			// The position wraps around. With a ring of 30, position 29 is followed by 0.
			imageCachePos = ( imageCachePos + 1 ) % imageCacheSize;
			
			int[] buf;
			
			// If decoding fails, the ring entry still names this index while im stays null, and
			// evicting it later just writes null again.
			if ( ( buf = getGlyphImage( glyphIndex, mirror ) ) == null )
				return;
						
			// The lazy path uses the font-wide hasAlpha flag instead of scanning the pixels.
			tmpim = Image.createRGBImage( buf, w * 2, h * 2, hasAlpha );
			im[ imref ] = tmpim;
		}
		
		try
		{
		// Bit 1 is the horizontal mirror, bit 2 the vertical mirror and bit 4 adds a rotation. For
		// example, mirror 1 gives TRANS_MIRROR and mirror 3 gives TRANS_ROT180. Any exception from
		// drawRegion is swallowed.
		if ( ( mirror & 1 ) != 0 )
			if ( ( mirror & 2 ) != 0 )
				if ( ( mirror & 4 ) != 0 )
					g.drawRegion( tmpim, 0, 0, ( w ) * 2, ( h ) * 2, Sprite.TRANS_ROT270, x * 2, y * 2, 0 );
				else
					g.drawRegion( tmpim, 0, 0, ( w ) * 2, ( h ) * 2, Sprite.TRANS_ROT180, x * 2, y * 2, 0 );
			else
				if ( ( mirror & 4 ) != 0 )
					g.drawRegion( tmpim, 0, 0, ( w ) * 2, ( h ) * 2, Sprite.TRANS_MIRROR_ROT90, x * 2, y * 2, 0 );
				else
					g.drawRegion( tmpim, 0, 0, ( w ) * 2, ( h ) * 2, Sprite.TRANS_MIRROR, x * 2, y * 2, 0 );
		else
			if ( ( mirror & 2 ) != 0 )
				if ( ( mirror & 4 ) != 0 )
					g.drawRegion( tmpim, 0, 0, ( w ) * 2, ( h ) * 2, Sprite.TRANS_MIRROR_ROT270, x * 2, y * 2, 0 );
				else 
					g.drawRegion( tmpim, 0, 0, ( w ) * 2, ( h ) * 2, Sprite.TRANS_MIRROR_ROT180, x * 2, y * 2, 0 );
			else
				if ( ( mirror & 4 ) != 0 )
					g.drawRegion( tmpim, 0, 0, ( w ) * 2, ( h ) * 2, Sprite.TRANS_ROT90, x * 2, y * 2, 0 );
				else
					g.drawRegion( tmpim, 0, 0, ( w ) * 2, ( h ) * 2, Sprite.TRANS_NONE, x * 2, y * 2, 0 );
		} catch( Exception e ) {}
	}
	
	static int[] pixelBuffer;
	
	/**
	 * Decodes the glyph's bytes into the shared pixelBuffer using the current palette, then
	 * returns a new array that doubles the glyph in both directions. It returns null when the raw
	 * data was released or the palette slot is empty.
	 */
	final int[] getGlyphImage( int glyphIndex, int mirror )
	{
		if ( charData == null || charDataOffsets == null )
			return null;
		
			int w = charWidths[ glyphIndex ] & 0xff; // GLYPH WIDTH
			int h = charHeights[ glyphIndex ] & 0xff; // GLYPH HEIGHT
			int t;
									
			if ( pixelBuffer == null )
				pixelBuffer = new int[ 64 << 6 ];

			int[] buf = pixelBuffer;
			int[] pal;
			
			if ( ( pal = palettes[ currentPalette ] ) == null )
				return null;
			
				// The offset is stored as a short, so & 0xFFFF reads it back as unsigned.
				int ix = charDataOffsets[ glyphIndex ] & 0xFFFF;
								
				t = 0;
				int max_t = w * h;
				
				int sb;
				
				if ( encoding == 0x64F0 )
				{
					// Each byte packs a palette index in the bits under bpp_mask and a repeat
					// count in the bits from bpp up, and it gives count + 1 pixels. With bpp 5,
					// the byte 0x43 gives 3 pixels of colour 3.
					while ( t < max_t )
					{
						sb = charData[ ix++ ] & 0xff;
						
						int b = pal[ sb & bpp_mask ];
						
						for ( int i = sb >> bpp; i >= 0; i-- )
						{
							buf[ t++ ] = b;
						}
					}
				}
				else if ( encoding == 0x27F1 )
				{
					// A byte above 127 starts a run of (byte - 128) pixels in the colour of the
					// next byte. Any other byte is a single palette index. For example, 0x83 0x05
					// gives three pixels of colour 5.
					while ( t < max_t )
					{
						sb = charData[ ix++ ] & 0xff;
						
						if ( sb > 127 )
						{
							int c = pal[ charData[ ix++ ] & 0xff ];
							
							for ( int i = sb - 128; i > 0; i-- )
								buf[ t++ ] = c;
						}
						else
							buf[ t++ ] = pal[ sb ];
					}
				}
				else if ( encoding == 0x56F2 )
				{
					// A byte above 127 is followed by (byte - 128) literal indices. Any other byte
					// is a run length followed by one colour byte. For example, 0x82 0x01 0x02
					// gives colours 1 and 2, and 0x04 0x07 gives four pixels of colour 7.
					while ( t < max_t )
					{
						sb = charData[ ix++ ] & 0xff;
						
						if ( sb > 127 )
						{
							sb -= 128;
							
							while ( sb-- > 0 )
								buf[ t++ ] = pal[ charData[ ix++ ] & 0xff ];
						}
						else
						{
							int c = pal[ ( charData[ ix++ ] & 0xff ) ];
							
							for ( int i = sb; i > 0; i-- )
								buf[ t++ ] = c;	
						}						
					}
				}
				else if ( encoding == 0x1600 ) // 4 bits per pixel
				{
					// Writes two pixels per byte, high nibble first. When w * h is odd, one extra
					// entry past max_t is written into the buffer.
					while ( t < max_t )
					{
						sb = charData[ ix ] & 0xff;
						
						buf[ t++ ] = pal[ ( sb >> 4 ) & 0xf ];
						buf[ t++ ] = pal[sb & 0xf];
						ix++;
					}
				}
				else if ( encoding == 0x400 ) // 2 bits per pixel
				{
					// Writes four pixels per byte, from the top bits down.
					while ( t < max_t )
					{
						sb = charData[ ix ] & 0xff;
						buf[ t++ ] = pal[ ( sb >> 6 ) & 0x3 ];
						buf[ t++ ] = pal[ ( sb >> 4 ) & 0x3 ];
						buf[ t++ ] = pal[ ( sb >> 2 ) & 0x3 ];
						buf[ t++ ] = pal[ sb & 0x3 ];
						ix++;
					}
				}
				else if ( encoding == 0x200 ) // 1 bit per pixel
				{
					// Writes eight pixels per byte, from the most significant bit down.
					while ( t < max_t )
					{
						sb = charData[ ix ] & 0xff;
						
						buf[ t++ ] = pal[ ( sb >> 7 ) & 0x1 ];
						buf[ t++ ] = pal[ ( sb >> 6 ) & 0x1 ];
						buf[ t++ ] = pal[ ( sb >> 5 ) & 0x1 ];
						buf[ t++ ] = pal[ ( sb >> 4 ) & 0x1 ];
						buf[ t++ ] = pal[ ( sb >> 3 ) & 0x1 ];
						buf[ t++ ] = pal[ ( sb >> 2 ) & 0x1 ];
						buf[ t++ ] = pal[ ( sb >> 1 ) & 0x1 ];
						buf[ t++ ] = pal[ sb & 0x1 ];
						ix++;		
					}
				}
				else if ( encoding == 0x5602 )
				{
					// Each byte is a full palette index for one pixel.
					while ( t < max_t )
					{
						buf[ t++ ] = pal[ charData[ ix++ ] & 0xff ];						
					}
				}
				
				// scale the glyph up by 2 in both directions
				int[] nb = new int[ buf.length * 4 ];
								
				for ( int y = 0; y < h; y++ )
					for ( int x = 0; x < w; x++ )
					{
						nb[ ( y * 2 * ( w * 2 ) ) + x * 2 ] = buf[ y * w + x ];
						nb[ ( y * 2 * ( w * 2 ) ) + x * 2 + 1 ] = buf[ y * w + x ];
						nb[ ( ( y * 2 + 1 ) * ( w * 2 ) ) + x * 2 ] = buf[ y * w + x ];
						nb[ ( ( y * 2 + 1 ) * ( w * 2 ) ) + x * 2 + 1 ] = buf[ y * w + x ];
					}
				
				return nb;				
	}
	
	/**
	 * No range check is made. The value must name a loaded palette below numPalettes.
	 */
	final void setPalette( int palette )
	{
		currentPalette = palette;
	}
	
	final int getPalette() // return active palette
	{
		return currentPalette;
	}
	
	/**
	 * Sums the advance of each decimal digit, using record (digit + 16) of gm directly and record
	 * 13 for a minus sign. Each advance is the glyph width plus letterSpacing, minus the record's
	 * x offset, plus gm[1]. Because the loop tests n >= 0 and breaks at 0, the number 0 still
	 * counts one digit.
	 */
	final void measureNumber( int n )
	{
		textWidth = 0;
		textHeight = charHeights[ 0 ] & 0xff;
	
		int tw = 0;
		if ( n < 0 )
		{
			n = -n;
			int c = ( gm[ 13 << 2 ] & 0xff ) ;
			tw += ( charWidths[ c ] & 0xff ) + letterSpacing - gm[ ( 13 << 2 ) + 1 ] + gm[ 1 ];
		}
		
		while ( n >= 0 )
		{	
			// For 47, t is 23 for the 7 and then 20 for the 4. The order does not change the sum.
			int t = ( n % 10 ) + '0' - 32;
			n /= 10;
			
			int i2 = ( gm[ t << 2 ] & 0xff );
			tw += ( charWidths[ i2 ] & 0xff ) + letterSpacing - gm[ ( t << 2 ) + 1 ] + gm[ 1 ];
			
			if ( n == 0 )
				break;
		}
		
		if ( tw > textWidth )
			textWidth = tw;
		
		// Removes the gm[1] gap added after the last digit.
		if ( textWidth > 0 )
		 		textWidth -= gm[ 1 ];
	}
	
	/**
	 * Measures the characters in the fromChar and toChar range. textWidth becomes the widest line
	 * and textHeight grows by one line height for each '|'. Each glyph's advance comes from the
	 * first part of its group.
	 */
	final void measureText( String a )
	{
		textWidth = 0;
		textHeight = charHeights[ 0 ] & 0xff;
   
		int tw = 0;
		int oldPal = currentPalette;
		
		int fr = ( fromChar >= 0 ) ? fromChar : 0;
		int tc = ( toChar >= 0 ) ? toChar : a.length();
		
		for ( int i = fr; i < tc; i++ )
		{
				int ch;
				
				// Only the low 8 bits of each char are used, so codes above 255 fold into 0 to
				// 255.
				if ( ( ch = a.charAt( i ) & 0xff ) == ' ' )
				{
					tw += letterSpacing + ( charWidths[ 0 ] & 0xff ) + gm[ 1 ];
					
					continue;
				}

				// A line break puts the palette back to the value it had on entry.
				if ( ch == '|' )
				{
						if ( tw > textWidth )
							textWidth = tw;
						
						tw = 0;
						currentPalette = oldPal;	
						textHeight +=  lineSpacing + ( charHeights[ 0 ] & 0xff );
				
					continue;
				}
				
				{
					// Codes 128 to 175, except 161, are first mapped to 1025 + (code - 129) and
					// then remapped by the list below. For example, 129 becomes 1025 and then 187.
					// Values that are not in the list stay at 1025 or above and are used directly
					// as group indices.
					int xx = ch;
					if ( xx == 128 )
						xx = 179;
					else if ( xx > 128 && xx <= 175 && xx != 161 )
					{
						xx = 1025 + ( xx - 128 - 1 );
						
						if ( xx == 1041 )
							xx = 157;
						
						if ( xx == 1043 )
							xx = 158;
						
						if ( xx == 1044 )
							xx = 159;
						
						if ( xx == 1046 )
							xx = 160;
						
						if ( xx == 1047 )
							xx = 161;
						
						if ( xx == 1051 )
							xx = 162;
						
						if ( xx == 1055 )
							xx = 163;
						
						if ( xx == 1060 )
							xx = 164;
						
						if ( xx == 1062 )
							xx = 165;
						
						if ( xx == 1063 )
							xx = 166;
						
						if ( xx == 1064 )
							xx = 167;
						
						if ( xx == 1065 )
							xx = 168;
						
						if ( xx == 1066 )
							xx = 169;
						
						if ( xx == 1070 )
							xx = 170;
						
						if ( xx == 1067 )
							xx = 171;
						
						if ( xx == 1069 )
							xx = 172;
						
						if ( xx == 1049 )
							xx = 173;
						
						if ( xx == 1048 )
							xx = 174;
						
						if ( xx == 1071 )
							xx = 175;
						
						if ( xx == 1068 )
							xx = 176;
						
						if ( xx == 1040 )
							xx = 177;
						
						if ( xx == 1042 )
							xx = 178;
						
						if ( xx == 1053 )
							xx = 180;
						
						if ( xx == 1052 )
							xx = 181;
						
						if ( xx == 1054 )
							xx = 182;
						
						if ( xx == 1056 )
							xx = 183;
						
						if ( xx == 1058 )
							xx = 184;
						
						if ( xx == 1061 )
							xx = 185;
						
						if ( xx == 1059 )
							xx = 186;
						
						if ( xx == 1025 )
							xx = 187;
						
						if ( xx == 1045 )
							xx = 188;
						
						if ( xx == 1050 )
							xx = 189;
					}
					else
					{
						// A '^' takes the next character as a palette: a digit d selects palette
						// d, and a letter counts from 'a' as 10, so "^b" selects 11. Nothing is
						// drawn or measured for these two characters.
						if ( ch == '^' )
						{	
							i++;
							// if first char after '^' is a digit load it else use it as a single char offset based on 'a' char
							currentPalette = Character.isDigit( a.charAt( i ) ) ? a.charAt( i ) - '0' : ( a.charAt( i ) - 'a' ) + 10;
							
							continue;
						}
						
						// Uppercase and lowercase letters share groups: 'A' (65) gives 65 - 32 =
						// 33 and 'a' (97) gives 97 - 97 + 33 = 33. Control codes below 32 keep
						// their raw value.
						if ( ch == '{' )
							xx = 95;
						else if ( ch >= 191 ) // from CP1251 to JS table
						{
							if ( ch >= 224 )
								ch -= 32;
							
							xx = ( ch - 191 ) + 64;
						}
						else if ( ch == 186 ) // from CP1251 to JS table
							xx = 96;
						else if ( ch == '_' )
							xx = 125;
						else if ( ch == 161 )
							xx = 63;
						else if ( ch >= 97 )
							xx = ( ch - 97 ) + 33;
						else if ( ch > 32 )
							xx = ch - 32;
				
					}
				
					// The advance is the width of the group's first part glyph plus letterSpacing
					// and gm[1], minus that part's x offset.
					int i2 = ( gm[ charGroups[ xx ] << 2 ] & 0xff );
					tw += letterSpacing + ( charWidths[ i2 ] & 0xff ) + gm[ 1 ] - gm[ ( charGroups[ xx ] << 2 ) + 1 ];
				}
		}
		
		if ( tw > textWidth )
			textWidth = tw;
		
		// Removes the gap and letter spacing added after the last glyph of the widest line.
		if ( textWidth > 0 )
		{	
			textWidth -= gm[ 1 ];
	 		textWidth -= letterSpacing;
		}
		
		currentPalette = oldPal;
	}
	
	final void drawAlignedNumber( ScaledGraphics g, int a, int x, int y, int anchor )
	{
		drawNumber( g.graphics, a, x, y, anchor );
	}
	
	/**
	 * The value is made non-negative before it is measured, so textWidth covers only the digits.
	 * The digits are drawn right to left from the end of that width, and the minus sign is placed
	 * to their left.
	 */
	final void drawNumber( Graphics g, int a, int x, int y, int anchor )
	{
		boolean minus = false;
		if ( a < 0 )
		{
			a = -a;
			minus = true;
		}
		
		// Shifts y by the y offset of the first record. drawString and drawTextAt do the same.
		y -= gm[ 2 ];
		measureNumber( a );
		
		if ( ( anchor & ( Graphics.HCENTER | Graphics.VCENTER | Graphics.RIGHT | Graphics.BOTTOM ) ) != 0 )
		{
			if ( ( anchor & Graphics.RIGHT ) != 0 )
				x -= textWidth;
			else if ( ( anchor & Graphics.HCENTER ) != 0 )
				x -= textWidth >> 1;
			
			if ( ( anchor & Graphics.BOTTOM ) != 0 )
				y -= textHeight;
			else if ( ( anchor & Graphics.VCENTER ) != 0 )
				y -= textHeight >> 1;
		}
		
		int tpx = x + textWidth;
		int tpy = y;
		
		while ( a >= 0 )
		{
			int t = ( a % 10 ) + '0' - 32;
			a /= 10;
			
			int glyph = gm[ t << 2 ] & 0xff;
			tpx -= ( charWidths[ glyph ] & 0xff ) + letterSpacing - gm[ ( t << 2 ) + 1 ] + gm[ 1 ];
			
			// Draws record charGroups[0] + t, which matches the record measureNumber reads only
			// when charGroups[0] is 0.
			drawGlyph( g, 0, t, tpx, tpy, 0, 0, 0 );
			
			if ( a == 0 )
				break;
		}
		
		if ( minus )
		{
			int m = gm[ 13 << 2 ] & 0xff;
			int m2 = ( charWidths[ m ] & 0xff ) + letterSpacing - gm[ ( 13 << 2 ) + 1 ] + gm[ 1 ];
			drawGlyph( g, 0, 13, tpx - m2, tpy, 0, 0, 0 );
		}
	}
	
	final void drawString( ScaledGraphics g, String a, int x, int y, int anchor, int mirror )
	{
		drawString( g.graphics, a, x, y, anchor, mirror );
	}
	
	final void drawAlignedString( ScaledGraphics g, String a, int x, int y, int anchor )
	{
		drawString( g.graphics, a, x, y, anchor, 0 );
	}
	
	/**
	 * Measures the text only when the anchor needs its size. Palette changes made with '^' last
	 * until the next '|' or the end of the string, and then the entry palette comes back.
	 */
	final void drawString( Graphics g, String a, int x, int y, int anchor, int mirror )
	{
		y -= gm[ 2 ];
		
		if ( ( anchor & ( Graphics.HCENTER | Graphics.VCENTER | Graphics.RIGHT | Graphics.BOTTOM ) ) != 0 )
		{
			measureText( a );
			
			if ( ( anchor & Graphics.RIGHT ) != 0 )
				x -= textWidth;
			else if ( ( anchor & Graphics.HCENTER ) != 0 )
				x -= textWidth >> 1;
			
			if ( ( anchor & Graphics.BOTTOM ) != 0 )
				y -= textHeight;
			else if ( ( anchor & Graphics.VCENTER ) != 0 )
				y -= textHeight >> 1;
		}
		
		int tpx = x;
		int tpy = y;
		int oldPal = currentPalette;
		
		int fr = ( fromChar >= 0 ) ? fromChar : 0;
		int tc = ( toChar >= 0 ) ? toChar : a.length();
		
		for ( int i = fr; i < tc; i++ )
		{
			int i3;
			
			if ( ( i3 = a.charAt( i ) & 0xff ) == ' ' )
			{
				tpx += letterSpacing + ( charWidths[ 0 ] & 0xff ) + gm[ 1 ];
				
				continue;
			}
			
			if ( i3 == '|' )
			{
				tpx = x;
				tpy += lineSpacing + ( charHeights[ 0 ] & 0xff );
				
				currentPalette = oldPal;
				
				continue;
			}
			
			{
				if ( i3 == '^' )
				{
					i++;
					
					currentPalette = Character.isDigit( a.charAt( i ) ) ? a.charAt( i ) - '0'
							: ( a.charAt( i ) - 'a' ) + 10;
					
					continue;
				}
			}
			
			// The mapping matches measureText for these codes. Codes 128 to 175 have no table here
			// and fall into the lowercase branch.
			if ( i3 == '{' )
				i3 = 95;
			else if ( i3 == '_' )
				i3 = 125;
			else if ( i3 >= 191 ) // from CP1251 to JS table
			{
				if ( i3 >= 224 )
					i3 -= 32;
				
				i3 = ( i3 - 191 ) + 64;
			}
			else if ( i3 == 186 ) // from CP1251 to JS table
				i3 = 96;
			else if ( i3 == 161 )
				i3 = 63;
			else if ( i3 >= 97 )
			{
				// With noLowercase set, the raw code from 97 upward is used as the group index.
				if ( !noLowercase )
					i3 = ( i3 - 97 ) + 33;
			}
			else if ( i3 > 32 )
				i3 = i3 - 32;
							
			// When mirror is 1, drawGlyph subtracts offsets and widths, so the width shift here
			// puts the mirrored glyph back on its spot.
			int i2 = ( gm[ charGroups[ i3 ] << 2 ] & 0xff );
												
			// When mirror is 1, the glyph is shifted by its width so that the horizontal mirror
			// keeps it in place.
			if ( mirror == 1 )
				drawGlyph( g, i3, 0, tpx + ( charWidths[ i2 ] & 0xff ), tpy, mirror, 0, 0 );	
			else
				drawGlyph( g, i3, 0, tpx, tpy, mirror, 0, 0 );	

			tpx += letterSpacing + ( charWidths[ i2 ] & 0xff ) + gm[ 1 ] - gm[ ( charGroups[ i3 ] << 2 ) + 1 ];
		}
		
		currentPalette = oldPal;
	}
	
	final void drawTextAt( ScaledGraphics g, String a, int x, int y, int anchor )
	{
		drawTextAt( g.graphics, a, x, y, anchor );
	}
	
	/**
	 * Draws the characters in [fromChar, toChar). Unlike drawString, a '|' stores the current
	 * palette in savedPalette instead of resetting it, so colour carries into the next row of a
	 * text block.
	 */
	final void drawTextAt( Graphics g, String a, int x, int y, int anchor )
	{
		y -= gm[ 2 ];	
		
		if ( ( anchor & ( Graphics.HCENTER | Graphics.VCENTER | Graphics.RIGHT | Graphics.BOTTOM ) ) != 0 )
		{
			measureText( a );
			
			if ( ( anchor & Graphics.RIGHT ) != 0 )
				x -= textWidth;
			else if ( ( anchor & Graphics.HCENTER ) != 0 )
				x -= textWidth >> 1;
			
			if ( ( anchor & Graphics.BOTTOM ) != 0 )
				y -= textHeight;
			else if ( ( anchor & Graphics.VCENTER ) != 0 )
				y -= textHeight >> 1;
		}
		
		int tpx = x;
		int tpy = y;
		int oldPal = currentPalette;
		
		int fr = ( fromChar >= 0 ) ? fromChar : 0;
		int tc = ( toChar >= 0 ) ? toChar : a.length();
		
		for ( int i = fr; i < tc; i++ )
		{
			int ch;
			
			if ( ( ch = a.charAt( i ) & 0xff ) == ' ' )
			{
				tpx += letterSpacing + ( charWidths[ 0 ] & 0xff ) + gm[ 1 ];
				
				continue;
			}
			
			if ( ch == '|' )
			{
				tpx = x;
				tpy += lineSpacing + ( charHeights[ 0 ] & 0xff );
				
				savedPalette = currentPalette;
				
				continue;
			}
			
			if ( ch == '^' )
			{
				i++;
				
				currentPalette = Character.isDigit( a.charAt( i ) ) ? a.charAt( i ) - '0' : ( a.charAt( i ) - 'a' ) + 10;
				
				continue;
			}
			
			// replacement for foreign characters like ñáàôäø...
			int xx = ch;
			// The specific codes must be tested before the general 191-and-up range. 220 and 252
			// both give 94, '_' gives 156, 191 gives 154, 41 gives 152 and 223 gives 153.
			if ( ch == '{' )
				xx = 95;
			else if ( xx == 128 )
				xx = 179;
			else if ( xx > 128 && xx <= 175 && xx != 161 )
			{
				xx = 1025 + ( xx - 128 - 1 );
				
				if ( xx == 1041 )
					xx = 157;
				
				if ( xx == 1043 )
					xx = 158;
				
				if ( xx == 1044 )
					xx = 159;
				
				if ( xx == 1046 )
					xx = 160;
				
				if ( xx == 1047 )
					xx = 161;
				
				if ( xx == 1051 )
					xx = 162;
				
				if ( xx == 1055 )
					xx = 163;
				
				if ( xx == 1060 )
					xx = 164;
				
				if ( xx == 1062 )
					xx = 165;
				
				if ( xx == 1063 )
					xx = 166;
				
				if ( xx == 1064 )
					xx = 167;
				
				if ( xx == 1065 )
					xx = 168;
				
				if ( xx == 1066 )
					xx = 169;
				
				if ( xx == 1070 )
					xx = 170;
				
				if ( xx == 1067 )
					xx = 171;
				
				if ( xx == 1069 )
					xx = 172;
				
				if ( xx == 1049 )
					xx = 173;
				
				if ( xx == 1048 )
					xx = 174;
				
				if ( xx == 1071 )
					xx = 175;
				
				if ( xx == 1068 )
					xx = 176;
				
				if ( xx == 1040 )
					xx = 177;
				
				if ( xx == 1042 )
					xx = 178;
				
				if ( xx == 1053 )
					xx = 180;
				
				if ( xx == 1052 )
					xx = 181;
				
				if ( xx == 1054 )
					xx = 182;
				
				if ( xx == 1056 )
					xx = 183;
				
				if ( xx == 1058 )
					xx = 184;
				
				if ( xx == 1061 )
					xx = 185;
				
				if ( xx == 1059 )
					xx = 186;
				
				if ( xx == 1025 )
					xx = 187;
				
				if ( xx == 1045 )
					xx = 188;
				
				if ( xx == 1050 )
					xx = 189;
			}
			else if ( ch == 161 )
				xx = 63;
			else if ( ch == 220 || ch == 252) // 'Ü' | 'ü'
				xx = 94; 
			else if ( ch == '_' )
				xx = 156;
			else if ( ch == 191 )
				xx = 154;
			else if ( ch == 41 )
				xx = 152;
			else if ( ch == 223 )
				xx = 153;
			else if ( ch >= 191 ) // from CP1251 to JS table
			{
				// Codes from 224 are first lowered by 32. For example, 200 gives 73 and 240 gives
				// 81.
				if ( ch >= 224 )
					xx = ch - 32;
				
				xx = ( xx - 191 ) + 64;
			}
			else if ( xx == 186 ) // from CP1251 to JS table
				xx = 96;
			else if ( xx == 161 )
				xx = 63;
			else if ( xx >= 97 )
			{
				if ( !noLowercase )
					xx = ( xx - 97 ) + 33;
			}
			else if ( xx > 32 )
				xx = xx - 32;
					
			int i2 = ( gm[ charGroups[ xx ] << 2 ] & 0xff );

			drawGlyph( g, xx, 0, tpx, tpy, 0, 0, 0 );
			
			tpx += letterSpacing + ( charWidths[ i2 ] & 0xff ) + gm[ 1 ] - gm[ ( charGroups[ xx ] << 2 ) + 1 ];
		}

		// If the range ended just before a '|', the entry palette is restored, matching what a
		// line break does in drawString.
		if ( tc >= 0 && tc < a.length() )
			if ( ( a.charAt( tc ) & 0xff ) == '|' )
				currentPalette = oldPal;
		
	}
	
	/**
	 * Fills lineEnds with the index of each line's end (a '|', the space where a wrap occurred, or
	 * len) and sets lineCount to the row count. At most 200 rows fit.
	 */
	final void splitText( String a, int width )
	{
		int tw = 0;
		int len = a.length();
		
		int spi = 0;
		
		int rows = 0;

		for ( int i = 0; i < len; i++ )
		{
			int ch;
			
			if ( ( ch = a.charAt( i ) & 0xff ) == ' ' )
			{	
				// spi records the width before this space, and lineEnds[rows] records the space as
				// the row's end for now. Each later space on the row overwrites both, so a wrap
				// breaks at the last space that fitted.
				spi = tw;
				lineEnds[ rows ] = i;
				
				tw += letterSpacing + ( charWidths[ 0 ] & 0xff ) + gm[ 1 ];
				
				continue;
			}
			
			// An explicit break closes the row at the '|' and starts the next row at width 0.
			if ( ch == '|' )
			{
				tw = 0;
				spi = 0;
				
				lineEnds[ rows++ ] = i; 
			}
			else if ( ch == '^' )
			{
				// Skips the palette character after '^', so palette codes add no width.
				i++;
			}
			else
			{
				int i2 = 0;
				
				{
					int xx = ch;
					
					if ( ch == '{' )
						xx = 95;
					else if ( ch == 128 )
						xx = 179;
					else if ( xx > 128 && xx <= 175 && xx != 161 )
					{
						xx = 1025 + ( xx - 128 - 1 );
						
						
						if ( xx == 1041 )
							xx = 157;
						
						if ( xx == 1043 )
							xx = 158;
						
						if ( xx == 1044 )
							xx = 159;
						
						if ( xx == 1046 )
							xx = 160;
						
						if ( xx == 1047 )
							xx = 161;
						
						if ( xx == 1051 )
							xx = 162;
						
						if ( xx == 1055 )
							xx = 163;
						
						if ( xx == 1060 )
							xx = 164;
						
						if ( xx == 1062 )
							xx = 165;
						
						if ( xx == 1063 )
							xx = 166;
						
						if ( xx == 1064 )
							xx = 167;
						
						if ( xx == 1065 )
							xx = 168;
						
						if ( xx == 1066 )
							xx = 169;
						
						if ( xx == 1070 )
							xx = 170;
						
						if ( xx == 1067 )
							xx = 171;
						
						if ( xx == 1069 )
							xx = 172;
						
						if ( xx == 1049 )
							xx = 173;
						
						if ( xx == 1048 )
							xx = 174;
						
						if ( xx == 1071 )
							xx = 175;
						
						if ( xx == 1068 )
							xx = 176;
						
						if ( xx == 1040 )
							xx = 177;
						
						if ( xx == 1042 )
							xx = 178;
						
						if ( xx == 1053 )
							xx = 180;
						
						if ( xx == 1052 )
							xx = 181;
						
						if ( xx == 1054 )
							xx = 182;
						
						if ( xx == 1056 )
							xx = 183;
						
						if ( xx == 1058 )
							xx = 184;
						
						if ( xx == 1061 )
							xx = 185;
						
						if ( xx == 1059 )
							xx = 186;
						
						if ( xx == 1025 )
							xx = 187;
						
						if ( xx == 1045 )
							xx = 188;
						
						if ( xx == 1050 )
							xx = 189;
					}
					else if ( ch == 161 )
						xx = 63;
					else if ( ch == 220 || ch == 252) // 'Ü' | 'ü'
							xx = 94;
					else if ( ch == '_' )
						xx = 156;
					else if ( ch == 191 )
						xx = 154;
					else if ( ch == 41 )
						xx = 152;
					else if ( ch == 223 )
						xx = 153;
					else if ( xx >= 191 ) // from CP1251 to JS table
					{
						if ( xx >= 224 )
							xx -= 32;
						
						xx = ( xx - 191 ) + 64;
					}
					else if ( xx == 186 ) // from CP1251 to JS table
						xx = 96;
					else if ( xx == 161 )
						xx = 63;
					else if ( xx >= 97 )
					{
						if ( !noLowercase )
							xx = ( xx - 97 ) + 33;
					}
					else if ( xx > 32 )
						xx = xx - 32;

					i2 =  ( gm[ charGroups[ xx ] << 2 ] & 0xff );
					tw +=  ( letterSpacing + ( charWidths[ i2 ] & 0xff ) + gm[ 1 ] - gm[ ( charGroups[ xx ] << 2 ) + 1 ] );
				}
				
				// wrap at the last space when the line gets too wide
				if ( tw > width )
					if ( spi != 0 )
					{
						// The new line keeps the width of the text after the last space, less the
						// space's own advance, which spi does not hold.
						tw = ( tw - spi ) - letterSpacing - ( charWidths[ 0 ] & 0xff ) - gm[ 1 ];
						spi = 0;
						
						// The closed row keeps the space index already stored in lineEnds. For
						// example, with space width 4, letter width 6, zero extra spacing and
						// width 20, "ab cd" reaches 22 at 'c', wraps, and the new row starts at 22
						// - 12 - 4 = 6. spi is 0 when no space has been seen since the row
						// started, so a single word wider than the box stays on one row.
						rows++;
						
					}				
			}
		}
	
		// The last row always ends at the string length, so lineCount is at least 1.
		lineEnds[ rows++ ] = len; 
		
		lineCount = rows;
	}
	
	/**
	 * A box anchored at its top centre.
	 */
	final int drawTextBlock( ScaledGraphics g, String a, int x, int y, int width, int height, int scrollY, boolean mode )
	{
		return drawTextBlockAnchored( g, a, x, y, width, height, scrollY, mode, Graphics.TOP | Graphics.HCENTER );
	}
	
	/**
	 * Lays out the text once (unless lineEndsReady is set) and draws only the rows that fall inside
	 * the box. The clip is temporarily set to the box and then restored. fromChar and toChar are
	 * reset to -1 afterwards because they are static and shared with the measure and draw methods.
	 */
	final int drawTextBlockAnchored( ScaledGraphics g, String a, int x, int y, int width, int height, int scrollY, boolean mode, int anchor )
	{		
		if ( !lineEndsReady )
		{
			splitText( a, width );
		}
		
		// In mode true, the first 7 units of scrollY hold the text still before scrolling begins.
		int ref_sy = mode ? 7 : 0;
		
		int otx, oty;

		// With HCENTER, x and y are the centre of the box. With RIGHT, x is its right edge.
		// Otherwise x and y are its top-left corner.
		if ( ( anchor & Graphics.HCENTER ) > 0 ) 
		{		
			otx = x - ( width >> 1 );
			oty = y - ( height >> 1 );
		}
		else if ( ( anchor & Graphics.RIGHT ) > 0 ) 
		{		
			otx = x - width;
			oty = y;
		}
		else
		{		
			otx = x;
			oty = y;
		}
		
		
		int clipx = g.getClipX();
		int clipy = g.getClipY();
		int clipw = g.getClipWidth();
		int cliph = g.getClipHeight();
		
		g.setClip( otx, oty, width, height + 4 );

		// Each row takes the height of glyph 0 plus lineSpacing.
		int lineHeight = lineSpacing + ( charHeights[ 0 ] & 0xff );
		int rows = lineCount;
		// The total height without the spacing after the last row. For example, 3 rows with a line
		// height of 10 give 29.
		int h2 = rows * lineHeight - lineSpacing;
		
		// Centred text is moved up by half the box when it overflows, or by half its own height
		// when it fits.
		if ( ( anchor & Graphics.HCENTER ) > 0 )
			if ( h2 >= height )
			{
				y -= height >> 1;
			}
			else
			{
				y -= h2 >> 1;
			}

		// Scrolling applies only when the text is at least as tall as the box. Past the end, the
		// offset wraps by h2 + height so the text enters again from the bottom. For example, with
		// h2 100, height 40 and scrollY 150, -150 becomes -10.
		if ( h2 >= height )
		{
			if  ( scrollY >= ref_sy )
			{
				int ofs = -( scrollY - ref_sy );

				while ( ofs < -h2 )
					ofs += h2 + height;
				
				y += ofs;
			}
		}
		
		int row_from;
		// Skips the rows that lie wholly above the box. Their '^' codes are recovered by the
		// backward scan below.
		if ( ( row_from = ( oty - lineHeight - y ) / lineHeight ) < 0 )
			row_from = 0;
		
		int ty = y + ( row_from * lineHeight );
		
		savedPalette = currentPalette;
		
		for ( int z = row_from; z < rows; z++ )
		{
			// A row starts just after the previous row's end character, either a '|' or a space.
			int z2 = z > 0 ? lineEnds[ z - 1 ] + 1 : 0;
			
			fromChar = z2;
			toChar = lineEnds[ z ];

			// Draws only rows that overlap the box, allowing one line of slack above it.
			if ( ty >= oty - lineHeight && ty < oty + height )
			{
				if ( z > 0 )
					// restore the saved palette after a line break
					if ( a.charAt( lineEnds[ z - 1 ] ) == '|' )
						currentPalette = savedPalette;
				
				// find the last palette change on this line before the visible part
				for ( int ch, i = z2; i >= 0 && i < a.length(); i-- )
				{
					if ( ( ch = a.charAt( i ) & 0xff ) == '|' )
						break;
	
					// This scan starts at the row's first character and walks back to the last
					// '|'. The nearest '^' found sets the palette the row starts with.
					if ( ch == '^' )
					{
						currentPalette = Character.isDigit( a.charAt( i + 1 ) ) ? a.charAt( i + 1 ) - '0' : ( a.charAt( i + 1 ) - 'a' ) + 10;
						
						break;
					}
				}

				// fromChar and toChar limit drawTextAt, and through it measureText, to this row,
				// so each row is aligned to the anchor by its own width.
				drawTextAt( g, a, x, ty, anchor );
			}
			
			ty += lineHeight;
				
			if ( ty >= oty + height )
				break;
		}
	
		// Puts back the palette that was active when the block was entered.
		currentPalette = savedPalette;
		
		// Resets the static range so later measure and draw calls cover whole strings again.
		fromChar = -1;
		toChar = -1;
		
		g.setClip( clipx >> 1, clipy >> 1, clipw >> 1, cliph >> 1 );

		// In mode false, the result is the text height minus scrollY. In mode true, text taller
		// than the box gives h2 - height before scrolling starts and 1 after it, and shorter text
		// gives a negative h2 - height.
		if ( !mode )
			return h2 - scrollY;
		else
			return h2 >= height ? ( ( scrollY < ref_sy ) ?  h2 - height : 1 ) : h2 - height;
	}

	/**
	 * Requests a collection, then yields up to 10 times and stops early once free memory reads
	 * lower than it did before the request.
	 */
	static final void collectGarbage()
	{
		long m = java.lang.Runtime.getRuntime().freeMemory();
		
		System.gc();
		
		for ( int i = 0; i < 10; i++ )
		{
			Thread.yield();
			
			if ( java.lang.Runtime.getRuntime().freeMemory() < m )
				return;
		}
	}
}
