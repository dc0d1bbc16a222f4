package solsara;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TemplateWriter
{
	private static final Logger LOG = LoggerFactory.getLogger( TemplateWriter.class );

	/**
	 * Writes one section: a "[templateName]" header, then "name=type" lines, then a blank line.
	 * Columns from index are written, at most length of them, and never past the end of colNames.
	 * colTypes must be at least as long. With append, further sections go to the same file.
	 */
	public static void writeTemplate(
		String fileName, String templateName, String[] colNames, String[] colTypes, boolean append, int index,
		int length )
		throws IOException
	{
		File file = new File( fileName );
		File parentFile = file.getParentFile();
		if( parentFile != null && !parentFile.exists() )
		{
			// The return value of mkdirs is not checked. A failure shows up when the writer opens
			// the file.
			parentFile.mkdirs();
		}

		try( BufferedWriter writer = new BufferedWriter( new FileWriter( file, append ) ) )
		{
			writer.write( "[" + templateName + "]" );
			writer.newLine();
			for( int i = index, endIndex = index + length; i < endIndex && i < colNames.length; i++ )
			{
				writer.write( colNames[i] + "=" + colTypes[i] );
				writer.newLine();
			}
			writer.newLine();
		}

		// Also register the template in the column template registry
		registerTemplate( fileName, templateName, colNames, colTypes, index, length, append );
	}

	/**
	 * Register the generated template in the column template factory. A section written with append
	 * is added to the template the file names, as the file gets it.
	 */
	private static void registerTemplate(
		String fileName, String templateName, String[] colNames, String[] colTypes, int index,
		int length, boolean append )
	{
		try
		{
			String[] parts = ColumnTemplateFactory.parseSchemaTable( fileName );
			// A path the factory cannot parse is not registered. The file has still been written.
			if( parts == null ) return;

			// Build column names and types for this specific template
			int count = Math.max( 0, Math.min( length, colNames.length - index ) );
			String[] templateColNames = new String[count];
			// The arrays stop at the end of colNames, as the written section does.
			String[] templateColTypes = new String[count];
			for( int i = 0; i < length && index + i < colNames.length; i++ )
			{
				templateColNames[i] = colNames[index + i];
				templateColTypes[i] = colTypes[index + i];
			}

			// Register in the template factory
			ArrayList<String> names = new ArrayList<>( Arrays.asList( templateColNames ) );
			ArrayList<String> types = new ArrayList<>( Arrays.asList( templateColTypes ) );
			if( append )
			{
				ColumnTemplateFactory.getInstance().writeTemplate( fileName, templateName, names, types );
			}
			else
			{
				ColumnTemplateFactory.getInstance().createTemplate( fileName, templateName, names, types, null );
			}
		}
		catch( Exception e )
		{
			// The error is logged and not rethrown, so a failed registration never fails the
			// write.
			LOG.error( "SOLSARA: Error registering template: {}", e.getMessage() );
		}
	}
}
