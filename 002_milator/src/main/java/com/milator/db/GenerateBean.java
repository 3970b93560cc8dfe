/*
 * Reads JDBC settings from a properties file, runs the configured query and prints Java bean
 * source to standard output, built only from the result set's column metadata. main opens the
 * connection, runs the statement, passes the metadata and the class name to generateClass, then
 * closes the result set, statement and connection. generateClass maps each column's SQL type to a
 * Java type and stores a field declaration and getter/setter text per column, keyed by column
 * name. It then prints the package, sorted imports, class header, fields and accessors, with
 * fields and accessors in column-name order.
 */
package com.MilaTor.db;

import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Types;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

/**
* Generates a JavaBean from the results of a SQL statement.
*
* The configuration file is Java Properties with the following attributes:
*	JDBCDriver
*	JDBCUrl
*	JDBCUser
*	JDBCPass
*	JDBCStatement
*	Package
* Run this from the command line using %J to capture the output to a file (yourBean.java):
*	%J com.MilaTor.db.GenerateBean config.properties yourBeanClassName > yourBeanClassName.java
*
*/
public class GenerateBean
{
	/**
	 * Line separator used inside the generated text; println adds its own separator on top, so the
	 * package line is followed by a blank line.
	 */
	private static final String m_CRLF="\r\n";
	
	private GenerateBean()
	{
		// nothing to do.
	}
	
	private static final void generateClass( final Properties prop, final ResultSetMetaData rm, final String className )
		throws Exception
	{
	String fieldType, fName, mName;
	// A TreeSet keeps the import lines sorted and free of duplicates.
	Set imports = new TreeSet();
	// Output follows this sorted set, so members appear alphabetically by column name rather than
	// in query order; a repeated column name yields one member, whose text comes from the later
	// column.
	Set fKeys = new TreeSet();
	Map fields = new HashMap();
	Map methods = new HashMap();
	StringBuffer tmp = new StringBuffer();
		
		for ( int lpCol = 1; lpCol <= rm.getColumnCount(); lpCol++ ) {
			fName = rm.getColumnName( lpCol );
			fKeys.add( fName );
			// Capitalises only the first letter, e.g. column "orderId" gives getOrderId and
			// setOrderId; an empty column name would throw from charAt.
			mName = Character.toUpperCase( fName.charAt( 0 ) ) + fName.substring( 1 );
			
			// columnNullableUnknown also counts as nullable; only DOUBLE and INTEGER use this to
			// choose a wrapper type over a primitive.
			boolean isNull = ( rm.isNullable( lpCol ) == ResultSetMetaData.columnNoNulls ? false : true );
			
			switch ( rm.getColumnType( lpCol ) ) {
				case Types.NUMERIC:
					fieldType="BigDecimal";
					imports.add( "java.math."+fieldType );
					break;
				case Types.BIT:
					fieldType="boolean";
					break;
				case Types.TINYINT:
					fieldType="byte";
					break;
				case Types.DATE:
					fieldType="Date";
					if ( ! imports.contains( "java.sql."+fieldType ) )
						imports.add( "java.sql."+fieldType );
					break;
				case Types.DOUBLE :
					fieldType=( isNull ? "Double" : "double" );
					break;
				case Types.INTEGER :
					fieldType=( isNull ? "Integer" : "int" );
					break;
				case Types.TIMESTAMP :
					fieldType="Timestamp";
					if ( ! imports.contains( "java.sql."+fieldType ) )
						imports.add( "java.sql."+fieldType );
					break;
				case Types.SMALLINT :
					fieldType="short";
					break;
				case Types.ARRAY:
					fieldType = "Object[]";
					break;
				case Types.CHAR:
				case Types.LONGVARCHAR:
				case Types.VARCHAR:
					fieldType="String";
					break;
				// Any other type, such as BIGINT, aborts with an exception; nothing has been
				// printed yet, because printing starts only after this loop.
				default:
					throw new IllegalStateException( "Unhandled FieldType for column " + fName + " type="
						+ rm.getColumnType( lpCol ) + " Class=" + rm.getColumnClassName( lpCol ) );
			}
			// Fields take an m_ prefix, e.g. a nullable INTEGER column "qty" gives "private
			// Integer m_qty;".
			fields.put( fName, "private " + fieldType + " "+ "m_" + fName + ";" );
			
			tmp.append( "\tpublic " ).append( fieldType ).append( " get" ).append( mName ).append( "() {" ).append( m_CRLF )
				.append( "\t\treturn m_" ).append( fName ).append( ";" ).append( m_CRLF )
				.append( "\t}" ).append( m_CRLF )
				.append( "\tpublic void set" ).append( mName ).append( "( " ).append( fieldType ).append( " " ).append( fName ).append( " ) {" )
					.append( m_CRLF )
				.append( "\t\tm_" ).append( fName ).append( "=" ).append( fName ).append( ";" ).append( m_CRLF )
				.append( "\t}" ).append( m_CRLF )
				.append( m_CRLF );
			methods.put( fName, tmp.toString() );
			// Clears the shared buffer so the next column's accessors do not include this column's
			// text.
			tmp.setLength( 0 );
		}
		
		// The package line is printed only when the Package property is set.
		if ( prop.getProperty( "Package" ) != null ) {
			System.out.println( "package " + prop.getProperty( "Package" ) + ";" + m_CRLF );
		}
		
		Iterator iter = imports.iterator();
		while ( iter.hasNext() )
			System.out.println( "import " + (String)iter.next() + ";" );
		
		System.out.println( m_CRLF + "public class " + className + " extends Object {" );

		iter = fKeys.iterator();
		while ( iter.hasNext() ) {
			fName = (String)iter.next();
			fieldType = (String)fields.get( fName );
			if ( fieldType != null )
				System.out.println( "\t" + fieldType );
		}
		
		System.out.print( m_CRLF );
		iter = fKeys.iterator();
		while ( iter.hasNext() ) {
			fName = (String)iter.next();
			fieldType = (String)methods.get( fName );
			if ( fieldType != null )
				System.out.println( fieldType );
		}
		
		System.out.println( "}" );
	}
	
	public static final void main( final String[] argv )
		throws Exception
	{
	Properties prop = new Properties();
	
		// argv[0] is the config path and argv[1] the bean class name; a missing argument throws
		// ArrayIndexOutOfBoundsException.
		prop.load( new FileInputStream( argv[0] ) );
		// Loading the driver class lets it register with DriverManager before getConnection.
		Class.forName( prop.getProperty( "JDBCDriver" ) );
		
		Connection conn = DriverManager.getConnection( prop.getProperty( "JDBCUrl" ),
			prop.getProperty( "JDBCUser" ),
			prop.getProperty( "JDBCPass" ) );
			
		Statement st=conn.createStatement();	
		ResultSet rs=st.executeQuery( prop.getProperty( "JDBCStatement" ) );
		// Only the metadata is used; no rows are read.
		generateClass( prop, rs.getMetaData(), argv[1] );
		rs.close();
		st.close();
		conn.close();
	}
}
