/*
 * Reads a packed resource file from the jar, which holds a header table of 6-byte entries followed
 * by the entries' bytes in the same order. It also keeps game options and two saved-data slots in
 * MIDP record stores. The stream readers feed a shared progress counter, which reports a
 * percentage to Game while a load with flag 1 runs. Options live in parallel static arrays indexed
 * by option number; setOption checks the value against the option's choice list, rebuilds the
 * cached value, saves it to store "o" and notifies Game. Saved slots in store "d" are loaded into
 * memory on first access and written back by syncData only when marked dirty; checkVersion wipes
 * every store when the MIDlet version changes.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

final class ResourceTable
{
	/**
	 * Raw header bytes as returned by readHeader; findEntry and getEntry search them.
	 */
	byte[] header = null;
	/**
	 * One slot per header entry in header order: a byte array, a Font for type 5, or null for an
	 * entry the id filter skipped.
	 */
	Object[] entries = null;
	/**
	 * Byte total of the running load; a value of zero or below makes addProgress do nothing.
	 */
	private static int progressTotal = -1;
	private static int progressDone = 0;
	static short[] optionTitles = new short[]{17, 13, 14, -1, 10};
	/**
	 * Per option: a plain list of values, a list starting with a marker, or null when the option
	 * has no choices; the -100 range form holds count, start and step, so {-100, 1, 1, 1} is one
	 * value starting at 1.
	 */
	static short[][] optionChoices = new short[][]{
			{ 15, 16 },
			{ -100, 1, 1, 1 },
			{ 15, 16 },
			{ -101 },
			null };
	/**
	 * Default choice per option; resetOptions may overwrite entries from the Kiloo-options
	 * property.
	 */
	static byte[] defaultOptions = new byte[]{ 0, 4, 0, 0, 0 };
	/**
	 * isOptionActive treats type 0 as never active.
	 */
	static byte[] optionTypes = new byte[]{ 3, 3, 3, 0, 1 };
	/**
	 * Current choice index per option, persisted as the single record of store "o"; loadOptions
	 * may replace the whole array.
	 */
	static byte[] optionValues = null;
	/**
	 * Value built by createValue per option, filled on demand by getValue or on change by
	 * setOption.
	 */
	static Object[] optionCache = null;
	/**
	 * Set by setData and clearData, cleared once syncData has written the slots.
	 */
	private static boolean dataDirty = false;
	/**
	 * Two slots; null until syncData first runs and after deleteAllRecordStores.
	 */
	private static byte[][] savedData;

	static
	{
		savedData = null;
		// Sizing these from defaultOptions keeps every per-option array the same length.
		optionValues = new byte[ ResourceTable.defaultOptions.length ];
		ResourceTable.optionCache = new Object[ ResourceTable.defaultOptions.length ];
	}

	/**
	 * Maps a signed byte onto 0..255, so -1 gives 255.
	 */
	static final int toUnsigned( final byte b )
	{
		if (b < 0 )
			return b + 256;
		return b;
	}

	/**
	 * Big-endian: 258 at offset 0 writes 00 00 01 02; the same buffer is returned.
	 */
	static final byte[] writeInt( int value, final byte[] buffer, int offset )
	{
		buffer[ offset++ ] = ( byte ) (value >>> 24 & 0xff);
		buffer[ offset++ ] = ( byte ) (value >>> 16 & 0xff);
		buffer[ offset++ ] = ( byte ) (value >>> 8 & 0xff);
		buffer[ offset ] = ( byte ) (value & 0xff);
		return buffer;
	}

	/**
	 * toUnsigned stops a negative byte from sign-extending over the higher bytes when shifted and
	 * ORed.
	 */
	static final int readInt( final byte[] buffer, int offset )
	{
		return (toUnsigned( buffer[ offset++ ] ) << 24) | (toUnsigned( buffer[ offset++ ] ) << 16) |
			   (toUnsigned( buffer[ offset++ ] ) << 8) |
			   toUnsigned( buffer[ offset ] );
	}

	static final int readInt( final InputStream in ) throws IOException
	{
		addProgress( 4 );
		return ((in.read() & 0xff) << 24)
			| ((in.read() & 0xff) << 16)
			| ((in.read() & 0xff) << 8) | (in.read() & 0xff);
	}

	/**
	 * Big-endian unsigned 16-bit value in 0..65535.
	 */
	static final int readShort( final InputStream in ) throws IOException
	{
		addProgress( 2 );
		return ((in.read() & 0xff) << 8)
			| (in.read() & 0xff);
	}

	/**
	 * Returns the raw read result, 0..255 or -1 at end of stream.
	 */
	static final short readByte( final InputStream in ) throws IOException
	{
		addProgress( 1 );
		return ( short ) in.read();
	}

	/**
	 * Reads in chunks of at most 1024 bytes and returns how many arrived, which is less than
	 * length only when a read returns nothing; 2500 bytes arrive as 1024, 1024 and 452 when the
	 * stream fills each request.
	 */
	static final int readBytes( final InputStream in,
							   final byte[] buffer, int offset, final int length ) throws IOException
	{
		int total = 0;
		do
		{
			int chunk = length - total;
			if (chunk > 1024 )
				chunk = 1024;
			final int read = in.read( buffer, offset, chunk );
			if (read < 1 )
				return total;
			total += read;
			offset += read;
			addProgress( read );
		}
		while (total < length );
		return total;
	}

	/**
	 * Stops as soon as skip reports no progress, so fewer than count bytes may be skipped.
	 */
	static final void skipBytes( final InputStream in, final int count ) throws IOException
	{
		int skipped = 0;
		do
		{
			final int step;
			if ((step = ( int ) in.skip( count - skipped )) < 1 )
				break;
			skipped += step;
			addProgress( step );
		}
		while (skipped < count );
	}

	/**
	 * Layout: 4-byte header size, a 2-byte value that is read and discarded, then the header
	 * bytes; a short read throws.
	 */
	static final byte[] readHeader( final InputStream in )
											throws IOException
	{
		final int size = readInt( in );
		readShort( in );
		final byte[] result = new byte[ size ];
		if (readBytes( in, result, 0, size ) != size )
			throw new IOException();
		return result;
	}

	/**
	 * Every requested id must exist before any data is read. Flag 1 reports progress over the
	 * sizes of all entries, and flag 2 returns every entry as raw bytes. With ids given, the loop
	 * stops once all of them are loaded, leaving later slots null and their bytes unread.
	 */
	static final Object[] readEntries( final InputStream in,
									 final byte[] header,
									 final byte[] ids, final int flags ) throws IOException
	{
		if (ids != null )
		{
			for ( int j = 0; j < ids.length; j++ )
				if (findEntry( header, ids[ j ] ) < 0 )
					throw new IOException( new StringBuffer().append("Invalid id ")
												.append(ids[ j ]).toString() );

		}
		if ((flags & 1) != 0 )
			startProgress( totalSize( header ) );
		else
			stopProgress();
		// An 18-byte header gives three slots.
		final Object[] result = new Object[ header.length / 6 ];
		int index = 0;
		int loaded = 0;
		// each header entry is 6 bytes: a 4-byte size, a type byte and an id byte
		for ( ; index < result.length && (ids == null || loaded < ids.length ); index++ )
		{
			final int size = readInt( header, index * 6 + 0 );
			// Forcing type 0 keeps type-5 entries from being built as fonts.
			final byte type = (flags & 2) != 0 ? 0 : header[ index * 6 + 4 ];
			final byte id = header[ index * 6 + 5 ];
			boolean skip = false;
			if (ids != null )
			{
				skip = true;
				for ( int n = 0; n < ids.length; n++ )
					if (id == ids[ n ] )
					{
						skip = false;
						break;
					}

			}
			// Skipping an unwanted entry keeps the stream aligned with the next header entry.
			if (skip )
			{
				skipBytes( in, size );
				result[ index ] = null;
				continue;
			}
			loaded++;
			if (type == 5 )
			{
				// Font.load reads from the stream itself, and the next entry is read from wherever
				// it leaves the stream.
				result[ index ] = Font.load( in, null );
				System.gc();
				continue;
			}
			final byte[] data = new byte[ size ];
			readBytes( in, data, 0, data.length );
			result[ index ] = data;
		}

		// Stopping here keeps later stream reads from adding to a finished count.
		stopProgress();
		return result;
	}

	/**
	 * Returns the entry index, not the byte offset: a match at offset 11 returns 1. With duplicate
	 * ids, the first one wins.
	 */
	static final int findEntry( final byte[] header, final int id )
	{
		for ( int offset = 5; offset < header.length; offset += 6 )
			if (header[ offset ] == id )
				return offset / 6;

		return -1;
	}

	/**
	 * Sums the 4-byte sizes, so entries of 100 and 50 bytes give 150.
	 */
	static final int totalSize( final byte[] header )
	{
		int total = 0;
		for ( int offset = 0; offset < header.length; offset += 6 )
			total += readInt( header, offset );

		return total;
	}

	/**
	 * A given target is reused and its old tables are dropped before reading. Because the lookup
	 * goes through String's class, a name without a leading slash resolves relative to the
	 * java/lang package.
	 */
	static final ResourceTable load( final String name, ResourceTable target,
												final byte[] ids, final int flags ) throws IOException
	{
		if (target == null )
		{
			target = new ResourceTable();
		}
		else
		{
			target.header = null;
			target.entries = null;
			System.gc();
		}
		final InputStream in = name.getClass().getResourceAsStream( name );
		if (in == null )
			throw new IOException(new StringBuffer().append(name).append(" not found").toString() );
		target.header = readHeader( in );
		target.entries = readEntries( in, target.header, ids, flags );
		in.close();
		return target;
	}

	/**
	 * Returns a stream positioned at the start of the matching entry's data, so the caller must
	 * close it. A match is by position when byIndex is set and by id otherwise; with byIndex and
	 * key 2, entries 0 and 1 are skipped. Without a match the stream is closed and null returned.
	 */
	static final InputStream openEntry( final String name, final int key, final boolean byIndex ) throws IOException
	{
		final InputStream in = name.getClass().getResourceAsStream( name );
		if (in == null )
			throw new IOException(new StringBuffer().append(name).append(" not found").toString() );
		final byte[] header = readHeader( in );
		int offset = 0;
		int index = 0;
		while (offset < header.length )
		{
			final int size = readInt( header, offset + 0 );
			final byte id = header[ offset + 5 ];
			// An entry is skipped unless byIndex and its position equals key, or not byIndex and
			// its id equals key.
			if (!byIndex || index != key )
				if (byIndex || id != key )
				{
					skipBytes( in, size );
					offset += 6;
					index++;
					continue;
				}
			return in;
		}
		in.close();
		return null;
	}

	/**
	 * load must have set header first; an id missing from the header gives null.
	 */
	final Object getEntry( final int id )
	{
		final int index;
		if ((index = findEntry( header, id )) < 0 )
			return null;
		return entries[ index ];
	}

	/**
	 * A ClassCastException follows if the entry was loaded as raw bytes.
	 */
	final Font getFont( final int id )
	{
		return ( Font ) getEntry( id );
	}

	final byte[] getBytes( final int id )
	{
		return ( byte[] ) getEntry( id );
	}

	/**
	 * The first failure ends the loop, leaving later stores in place. savedData is cleared either
	 * way, so the next slot access reloads from store "d".
	 */
	static final void deleteAllRecordStores()
	{
	   try
	   {
		   final String[] names = RecordStore.listRecordStores();
		   for ( int i = 0; i < names.length; i++ )
			   RecordStore.deleteRecordStore( names[ i ] );

	   }
	   catch (final Exception ignored )
	   { }
		savedData = null;
	}

	/**
	 * Does nothing without a MIDlet-Version property. A missing store, a missing record or a
	 * different stored version wipes every store and writes the version as the only record of "v".
	 */
	static final void checkVersion( final MIDlet midlet )
	{
		boolean matches = false;
		final String version;
		if ((version = midlet.getAppProperty( "MIDlet-Version" )) == null || version.length() == 0 )
			return;
		try
		{
			final RecordStore store = RecordStore.openRecordStore("v", false);
			final RecordEnumeration records = store.enumerateRecords( null, null, false );
			if (records.hasNextElement() )
			{
				final byte[] stored = records.nextRecord();
				store.closeRecordStore();
				matches = version.compareTo( new String( stored ) ) == 0;
			}
		}
		catch (final Exception ignored ) { }
		if (!matches )
		{
			deleteAllRecordStores();
			try
			{
				final RecordStore store = RecordStore.openRecordStore("v", true);
				final RecordEnumeration records = store.enumerateRecords( null, null, false );
				final byte[] bytes = version.getBytes();
				if (records.hasNextElement() )
					store.setRecord( records.nextRecordId(), bytes, 0, bytes.length );
				else
					store.addRecord( bytes, 0, bytes.length );
				store.closeRecordStore();
			}
			catch (final Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Wipes all stores, rewrites the version record and reapplies default options.
	 */
	static final void resetAll( final MIDlet midlet )
	{
		deleteAllRecordStores();
		checkVersion( midlet );
		resetOptions( midlet );
	}

	// -100: numeric range, -101: one entry per TextLoader language, -102: choice allowed by game flags
	static final boolean isValidChoice( final short[] choices, final int choice )
	{
		// A plain list accepts indexes into the list, so {15, 16} accepts 0 and 1; a -102 list
		// accepts a choice whose Game.getKeyState lacks bit 0x400.
		if (choices == null )
			return false;
		if (choices[ 0 ] == -100 )
		{
			if (choice < 0 || choice >= choices[ 1 ] )
				return false;
		}
		else
		if (choices[ 0 ] == -101 )
		{
			if (choice < 0 || choice >= TextLoader.languageCount )
				return false;
		}
		else
		if (choices[ 0 ] == -102 )
		{
			if ((Game.getKeyState( choice ) & 0x400) == 0 )
				return true;
			return false;
		}
		else
		if (choice < 0 || choice >= choices.length )
			return false;
		return true;
	}

	/**
	 * Wraps at both ends: in a range of count 3, moving forward from 2 gives 0, and moving back
	 * from 0 gives 2. A -102 list never moves, and the arithmetic is done in a byte.
	 */
	static final int nextChoice( final short[] choices,
							   final int choice, final boolean backwards )
	{
		byte next = ( byte ) (choice + (backwards ? -1 : 1));
		if (choices[ 0 ] == -100 )
		{
			if (next < 0 )
				next = ( byte ) (choices[ 1 ] - 1);
			else
			if (next >= ( byte ) choices[ 1 ] )
				next = 0;
		}
		else
		if (choices[ 0 ] == -101 )
		{
			if (next < 0 )
				next = ( byte ) (TextLoader.languageCount - 1);
			else
			if (next >= TextLoader.languageCount )
				next = 0;
		}
		else
		if (choices[ 0 ] == -102 )
		{
			return choice;
		}
		else
		if (next < 0 )
			next = ( byte ) (choices.length - 1);
		else
		if (next >= choices.length )
			next = 0;
		return next;
	}

	/**
	 * An option index outside the arrays only notifies Game and returns true. An unchanged or
	 * invalid value returns false. For -102 options, another -102 option already holding the value
	 * gets this option's old value, so no two hold the same one, and both are notified.
	 */
	static final boolean setOption( final int option, final int value )
	{
		if (option < 0 || option >= optionValues.length )
		{
			notifyOption( option, value );
			return true;
		}
		if (value == optionValues[ option ] || !isValidChoice( optionChoices[ option ], value ))
			return false;
		int swapped = -1;
		if (optionChoices[ option ] != null && optionChoices[ option ][ 0 ] == -102 )
			for ( int other = 0; other < optionChoices.length; other++ )
				if (other != option && optionChoices[ other ] != null && optionChoices[ other ][ 0 ] == -102 && optionValues[ other ] == value )
				{
					optionValues[ other ] = optionValues[ option ];
					optionCache[ other ] = optionCache[ option ];
					swapped = other;
					break;
				}

		optionValues[ option ] = ( byte ) value;
		// The cache is rebuilt so getValue sees the new value at once.
		optionCache[ option ] = createValue( optionChoices[ option ], value );
		saveOptions();
		notifyOption( option, value );
		if (swapped >= 0 )
			notifyOption( swapped, optionValues[ swapped ] );
		return true;
	}

	static final void notifyOption( final int option, final int value )
	{
		Game.onOptionChanged( option, value );
	}

	static final Object getValue( final int option )
	{
		if (optionCache[ option ] == null )
			optionCache[ option ] = createValue( optionChoices[ option ], optionValues[ option ] );
		return optionCache[ option ];
	}

	/**
	 * For a range, the number from getRangeValue is encoded by TextLoader. -101 always gives {0},
	 * and a plain list gives the chosen entry, so {15, 16} with choice 1 gives {16}.
	 */
	static final Object createValue( final short[] choices, final int choice )
	{
		if (choices == null )
			return null;
		if (choices[ 0 ] == -100 )
			return TextLoader.encodeNumber( getRangeValue( choices, choice ), 0, null, 0 );
		if (choices[ 0 ] == -101 )
			return new short[] { 0 };
		return new short[] { choices[ choice ] };
	}

	/**
	 * For example, start 20 and step 2 with choice = 3 give 26.
	 */
	static final int getRangeValue( final short[] choices, final int choice )
	{
		if (choices[ 0 ] == -100 )
			return choices[ 2 ] + choice * choices[ 3 ];
		return 0;
	}

	/**
	 * The stored record is taken only when its length matches and every value with a choice list
	 * is valid. Any mismatch, a missing store or an exception falls back to resetOptions.
	 */
	static final void loadOptions( final MIDlet midlet )
	{
		try
		{
			final RecordStore store = RecordStore.openRecordStore("o", false);
			final RecordEnumeration records = store.enumerateRecords( null, null, false );
			if (records.hasNextElement() )
			{
				final byte[] stored = records.nextRecord();
				store.closeRecordStore();
				if (stored.length == optionValues.length )
				{
					boolean valid = true;
					for ( int i = 0; i < stored.length; i++ )
						if (optionChoices[ i ] != null && !isValidChoice( optionChoices[ i ], stored[ i ] ))
						{
							valid = false;
							break;
						}

					if (valid )
					{
						optionValues = stored;
						return;
					}
				}
			}
		}
		catch (final Exception ignored ) { }
		resetOptions( midlet );
	}

	/**
	 * Writes optionValues as the first record of "o", creating the store if needed; failures are
	 * only printed.
	 */
	private static void saveOptions()
	{
		try
		{
			final RecordStore store = RecordStore.openRecordStore("o", true);
			final RecordEnumeration records = store.enumerateRecords( null, null, false );
			if (records.hasNextElement() )
				store.setRecord( records.nextRecordId(), optionValues, 0, optionValues.length );
			else
				store.addRecord( optionValues, 0, optionValues.length );
			store.closeRecordStore();
		}
		catch (final Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * The property holds one digit per option by position, so "01" asks for choice 0 on option 0
	 * and choice 1 on option 1, each kept only if valid. Each default is then applied through
	 * setOption. Store "o" is deleted last, so the record saved during setOption is gone and the
	 * next loadOptions falls back here.
	 */
	static final void resetOptions( final MIDlet midlet )
	{
		final String options;
		if ((options = midlet.getAppProperty( "Kiloo-options" )) != null )
			for ( int i = 0; i < defaultOptions.length && i < options.length(); i++ )
			{
				char ch;
				// Non-digits and options without a choice list keep their defaults.
				if (optionChoices[ i ] != null && Character.isDigit( ch = options.charAt( i ) ) )
				{
					final byte value = ( byte ) Character.digit(ch, 10);
					if (isValidChoice( optionChoices[ i ], value ) )
						defaultOptions[ i ] = value;
				}
			}

		for ( int j = 0; j < optionValues.length; j++ )
			setOption( j, defaultOptions[ j ] );

		try
		{
			RecordStore.deleteRecordStore( "o" );
		}
		catch (final RecordStoreNotFoundException ignored ) { }
		catch (final Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * The raw choice index, not the value createValue builds from it.
	 */
	static final byte getOption( final int option )
	{
		return optionValues[ option ];
	}

	/**
	 * Type 0 is never active. Any other option is active unless its chosen entry is 16; one with no
	 * choice list is active.
	 */
	static final boolean isOptionActive( final int option )
	{
		if (optionTypes[ option ] == 0 || optionChoices[ option ] != null && optionChoices[ option ][ optionValues[ option ] ] == 16 )
			return false;
		return true;
	}

	/**
	 * The total is usually a byte count from totalSize.
	 */
	static final void startProgress( final int total )
	{
		ResourceTable.progressTotal = total;
		ResourceTable.progressDone = 0;
	}

	static final void stopProgress()
	{
		ResourceTable.progressTotal = -1;
	}

	/**
	 * The percentage is done * 100 / total and is pushed only when it differs from Game's current
	 * value; 500 of 2000 gives 25.
	 */
	public static final void addProgress( final int count )
	{
		if (ResourceTable.progressTotal <= 0 )
			return;
		ResourceTable.progressDone += count;
		final int percent;
		if ((percent = (ResourceTable.progressDone * 100) / ResourceTable.progressTotal) != Game.getProgress() )
			Game.setProgress( percent, true );
	}

	/**
	 * Out-of-range slots are ignored; the change reaches store "d" only on the next syncData.
	 */
	static final void clearData( final int slot )
	{
		if (savedData == null )
			syncData();
		if (slot < 0 || slot >= savedData.length )
			return;
		savedData[ slot ] = null;
		dataDirty = true;
	}

	/**
	 * A slot array is reused when its length already matches and replaced otherwise.
	 */
	static final void setData( final int slot, final byte[] source, final int offset, final int length )
	{
		if (savedData == null )
			syncData();
		if (savedData[ slot ] == null || savedData[ slot ].length != length )
			savedData[ slot ] = new byte[ length ];
		System.arraycopy( source, offset, savedData[ slot ], 0, length );
		dataDirty = true;
	}

	/**
	 * Returns the slot array itself, so writes to it change the saved data without setting
	 * dataDirty.
	 */
	static final byte[] getData( final int slot )
	{
		if (savedData == null )
			syncData();
		return savedData[ slot ];
	}

	// loads the saved slots on first use, afterwards writes them back when changed
	static final void syncData()
	{
		if (savedData == null )
		{
			dataDirty = false;
			// There are always exactly two slots.
			savedData = new byte[ 2 ][];
			try
			{
				byte[] stored = null;
				final RecordStore store = RecordStore.openRecordStore("d", false);
				final RecordEnumeration records = store.enumerateRecords( null, null, false );
				if (records.hasNextElement() )
				{
					stored = records.nextRecord();
					store.closeRecordStore();
				}
				if (stored != null )
				{
					// Per slot, a 4-byte length is followed by that many bytes, with 0 meaning
					// empty; slot 0 with 3 bytes and an empty slot 1 take 11 bytes.
					int offset = 0;
					for ( int slot = 0; slot < 2; slot++ )
					{
						final int size = readInt( stored, offset );
						offset += 4;
						if (size > 0 )
						{
							savedData[ slot ] = new byte[ size ];
							System.arraycopy( stored, offset, savedData[ slot ], 0, size );
							offset += size;
						}
						else
						{
							savedData[ slot ] = null;
						}
					}

					return;
				}
			}
			catch (final Exception ignored ) { }
			// A missing store, an empty store or any failure leaves both slots empty.
			for ( int slot = 0; slot < 2; slot++ )
			{
				System.out.println("llll");
				savedData[ slot ] = null;
			}

			return;
		}
		// After the first load, a call writes only when something changed.
		if (dataDirty )
		{
			dataDirty = false;
			// Eight length bytes plus the bytes of every non-empty slot.
			int total = 0;
			for ( int slot = 0; slot < 2; slot++ )
			{
				total += 4;
				if (savedData[ slot ] != null )
					total += savedData[ slot ].length;
			}

			final byte[] buffer = new byte[ total ];
			int offset = 0;
			for ( int slot = 0; slot < 2; slot++ )
			{
				writeInt( savedData[ slot ] != null ? savedData[ slot ].length : 0, buffer, offset );
				offset += 4;
				if (savedData[ slot ] != null )
				{
					System.arraycopy( savedData[ slot ], 0, buffer, offset, savedData[ slot ].length );
					offset += savedData[ slot ].length;
				}
			}

			try
			{
				final RecordStore store = RecordStore.openRecordStore("d", true);
				final RecordEnumeration records = store.enumerateRecords( null, null, false );
				if (records.hasNextElement() )
					store.setRecord( records.nextRecordId(), buffer, 0, buffer.length );
				else
					store.addRecord( buffer, 0, buffer.length );
				store.closeRecordStore();
			}
			catch (final Exception e)
			{
				e.printStackTrace();
			}
		}
	}
}
