/*
 * Adapts DBHelper to Sybase. Initialization registers type mappings once and, on every call,
 * issues set dateformat with a day/month/year order derived from the framework's date format. The
 * mappings adjust decimal scale, write Decimal, Shrt, Char and Date null markers as SQL NULL, and
 * read and write dates through one shared calendar. A Sybase column loader parses delimited text
 * fields into typed parameters. The last serial number is read with select @@identity, and
 * select-into statements are capped at two rows.
 */
package com.zaltefen.fc.ix.sql.sybase;

import com.zaltefen.fc.ix.lang.Char;
import com.zaltefen.fc.ix.lang.Date;
import com.zaltefen.fc.ix.lang.Decimal;
import com.zaltefen.fc.ix.lang.Shrt;
import com.zaltefen.fc.ix.lang.Str;
import com.zaltefen.fc.ix.sql.DBHelper;
import com.zaltefen.fc.ix.sql.TypeMapper;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class SybaseDBHelper extends DBHelper
{
  //==================================================================
  // consructors
  //==================================================================
  public SybaseDBHelper( String propertiesName, Connection con )
  {
    super( propertiesName, con );
  }

  //==================================================================
  // overrides DBHelper methods
  //==================================================================

  /** Performs additional initialization and/or sets additional properties.
   *  @param  firstTime   true on the first call of the method on a given DBHelper.
   */
  protected void additionalInit( boolean firstTime )
  {
    // The dateformat statement runs on every call, not only the first, so each initialization
    // reapplies it to the connection.
    if (firstTime)
      addMappings(getSybaseDriverMappings());
    //  ensure correct date format in sybase
    try {
      Statement s = connection.createStatement();
      // Sends, for example, set dateformat dmy when the framework format is dd/mm/yyyy.
      s.executeUpdate( new StringBuilder( "set dateformat " ).append( getDateFormat() ).toString() );
      s.close();
    } catch (SQLException e) {
      handleException( e );
    }
  }
  
  /**
   * Cached result of getDateFormat, shared by all instances once computed.
   */
  static String dateformat;
  
  static String getDateFormat()
  {
    // Scans Date.getDateFormat and keeps the first occurrence of each lowercase d, m and y in
    // order, ignoring all other characters: dd/mm/yyyy gives dmy and mm-dd-yy gives mdy. A format
    // lacking one of the letters yields a shorter string, and uppercase letters are not matched.
    if (dateformat == null) {
      String df = Date.getDateFormat(); 
      // Three characters is the most the loop can append.
      StringBuffer tmp = new StringBuffer( 3 );
      boolean day = false, month = false, year = false;
      for (int i = 0, len = df.length(); i < len; ++i) {
        switch (df.charAt(i)) {
          case 'd':
            if (!day) {
              day = true;
              tmp.append( 'd' );
            }
            break;
          case 'm':
            if (!month) {
              month = true;
              tmp.append( 'm' );
            }
            break;
          case 'y':
            if (!year) {
              year = true;
              tmp.append( 'y' );
            }
            break;
          default:
            break;
        }
      }
      // Interned and cached so that later calls skip the scan.
      dateformat = tmp.toString().intern();
    }
    return dateformat;
  }

  /**
   * Retrieve last serial number value assigned in the session
   */
  public int getLastSerialNumber()
  {
    try {
      Statement s = connection.createStatement();
      // @@identity holds the last identity value generated in the session; the first column of the
      // one-row result is cached in lastSerialNumber.
      ResultSet r = s.executeQuery( "select @@identity" );
      r.next();
      lastSerialNumber = r.getInt(1);
      r.close();
      s.close();
    }
    catch (SQLException e) {
      // On failure the exception goes to handleException and, if that returns, the previously
      // cached value is returned.
      handleException(e);
    }

    return lastSerialNumber;
  }

  //==================================================================
  //  mappings for sybase
  //==================================================================
  private static Object[] sybaseMappings;
  private static Object[] getSybaseDriverMappings()
  {
    if (sybaseMappings == null) {
      // One calendar is created with the mappings and captured by both date mappings; getDate and
      // setDate use it for its time zone, which is the JVM default.
      final Calendar calendar = new GregorianCalendar(0, 0, 0, 0, 0, 0);

      sybaseMappings = new Object[] {
          Decimal.CLASS,       new TypeMapper.DefaultMappingToJDBC(Types.DECIMAL)
            {
              public Runnable set(PreparedStatement ps, int columnIndex, Object value) throws SQLException
              {
                Decimal c = (Decimal)value;
                // A Decimal null marker binds SQL NULL; otherwise the value is bound after
                // adjustScale.
                if (c.isNull())
                  ps.setNull( columnIndex, this.jdbcType );
                else
                  ps.setBigDecimal( columnIndex, adjustScale(c) );
                return null;
              }
              BigDecimal adjustScale( Decimal c)
              {
                BigDecimal d = c.toBigDecimal();
                int prec = c.getPrecision();
                int scale = c.getScale();
                // A non-negative scale rounds half up to that scale, so 2.345 with scale 2 gives
                // 2.35. With a negative scale the value is rounded to prec decimal places only
                // when it has more: prec 4 turns 1.234567 into 1.2346 and leaves 1.23 alone.
                if (scale >= 0)
                  d = d.setScale(scale, BigDecimal.ROUND_HALF_UP);
                else if (d.scale() > prec)
                  d = d.setScale(prec, BigDecimal.ROUND_HALF_UP);
                return d;
              }
              public Runnable update(ResultSet rs, int columnIndex, Object value) throws SQLException
              {
                Decimal c = (Decimal)value;
                // update applies the same null check and scale adjustment to a ResultSet column.
                if (c.isNull())
                  rs.updateNull(columnIndex);
                else
                  rs.updateBigDecimal( columnIndex, adjustScale(c) );
                return null;
              }
            },
          Shrt.CLASS,      new TypeMapper.DefaultMappingToJDBC(Types.SMALLINT)
            {
              public Runnable set(PreparedStatement ps, int columnIndex, Object value) throws SQLException
              {
                short s = ((Short)value).shortValue();
                // Shrt.isNull tests the unboxed value for the null marker; any other value is
                // bound with setShort.
                if (Shrt.isNull(s))
                  ps.setNull( columnIndex, jdbcType );
                else
                  ps.setShort( columnIndex, s );
                return null;
              }
              public Runnable update( ResultSet rs, int columnIndex, Object value ) throws SQLException
              {
                short s = ((Short)value).shortValue();
                if (Shrt.isNull(s))
                  rs.updateNull(columnIndex);
                else
                  rs.updateShort( columnIndex, s );
                return null;
              }
            },
          Char.CLASS,   new TypeMapper.DefaultMappingToJDBC(Types.CHAR)
            {
              public Runnable set(PreparedStatement ps, int columnIndex, Object value) throws SQLException
              {
                Char c = (Char)value;
                // A Char null marker binds SQL NULL; otherwise its toString text is bound
                // unchanged.
                if (c.isNull())
                  ps.setNull( columnIndex, jdbcType );
                else
                  ps.setString( columnIndex, c.toString() );
                return null;
              }
              public Runnable update( ResultSet rs, int columnIndex, Object value ) throws SQLException
              {
                Char c = (Char)value;
                if (c.isNull())
                  rs.updateNull(columnIndex);
                else
                  rs.updateString( columnIndex, c.toString() );
                return null;
              }
            },
          java.sql.Date.class,   new TypeMapper.DefaultMappingFromJDBC()
            {
              public Object fromJDBC( Object value ) throws SQLException
              {
                // Values already converted by the driver are returned as they are; the ResultSet
                // overload below is where the calendar is applied.
                return value;
              }
              public Object fromJDBC( ResultSet r, int columnIndex ) throws SQLException
              {
                // Reads through the shared calendar; a SQL NULL yields Str.getNull() rather than
                // Java null.
                java.sql.Date d = r.getDate( columnIndex, calendar );
                if (d == null && r.wasNull())
                  return Str.getNull();
                else
                  return d;
              }
            },
          Date.CLASS,   new TypeMapper.DefaultMappingToJDBC(Types.DATE)
          {
            public Runnable set(PreparedStatement ps, int position, Object value) throws SQLException
            {
              Date d = (Date)value;
              if (d.isNull())
                ps.setNull(position, this.jdbcType);
              else {
                // The Date's millisecond value is wrapped in java.sql.Date and bound through the
                // shared calendar; a null Date binds SQL NULL.
                ps.setDate(position, new java.sql.Date(d.getMillis()), calendar );
              }
              return null;
            }
            public Runnable update(ResultSet r, int position, Object value) throws SQLException
            {
              Date d = (Date)value;
              if (d.isNull())
                r.updateNull(position);
              else
                r.updateDate(position, new java.sql.Date(d.getMillis()));
              return null;
            }
          }
      };
    }
    
    return sybaseMappings;
  }

  protected ColumnLoader createColumnLoader( String filename, String insertClause, char delimiter )
  {
    // Factory override so that loads on this helper use SybaseColumnLoader.
    return new SybaseColumnLoader(filename, insertClause, delimiter);
  }

  int cursorCounter;

  public void setupSelectInto( Statement s, String sql ) throws SQLException
  {
    // Two rows are enough to tell a single match from several without fetching the rest; the SQL
    // text does not affect the limit.
    s.setMaxRows( 2 );
  }

  protected class SybaseColumnLoader extends ColumnLoader
  {

    protected SybaseColumnLoader( String filename, String insertClause, char delimiter )
    {
      super(filename, insertClause, delimiter);
    }

    protected void loadColumn( int columnPosition, int columnType ) throws IOException, SQLException
    {
      // Dispatches on the JDBC column type: TINYINT, SMALLINT and INTEGER are all parsed as int,
      // FLOAT, REAL and DOUBLE as double, and any unlisted type goes to loadDefault.
      switch (columnType) {
        case Types.LONGVARBINARY:
          loadByte( columnPosition, columnType );
          break;
        case Types.CHAR:
        case Types.VARCHAR:
          loadString( columnPosition, columnType );
          break;
        case Types.LONGVARCHAR:
          loadText( columnPosition, columnType );
          break;
        case Types.DECIMAL:
        case Types.NUMERIC:
          loadDecimal( columnPosition, columnType );
          break;
        case Types.TINYINT:
        case Types.SMALLINT:
        case Types.INTEGER:
          loadInteger( columnPosition, columnType );
          break;
        case Types.FLOAT:
        case Types.REAL:
        case Types.DOUBLE:
          loadDouble( columnPosition, columnType );
          break;
        case Types.DATE:
          loadDate( columnPosition, columnType );
          break;
        case Types.TIMESTAMP:
          loadDatetime( columnPosition, columnType );
          break;
        default:
          loadDefault( columnPosition, columnType );
          break;
      }
    }

    protected void loadDecimal( int columnPosition, int columnType ) throws IOException, SQLException
    {
      // An empty field binds SQL NULL; otherwise the text is parsed with new BigDecimal, which
      // throws NumberFormatException on malformed input.
      StringBuffer number = loadStringBuffer( 35, null);
      if (number.length() == 0)
        p.setNull( columnPosition, columnType );
      else
        p.setBigDecimal( columnPosition, new BigDecimal( number.toString() ) );
    }

    protected void loadInteger( int columnPosition, int columnType ) throws IOException, SQLException
    {
      // Same rule that an empty field means NULL; Integer.parseInt rejects text outside the int
      // range, such as 3000000000.
      StringBuffer number = loadStringBuffer( 11, null);
      if (number.length() == 0)
        p.setNull( columnPosition, columnType );
      else
        p.setInt( columnPosition, Integer.parseInt( number.toString() ) );
    }

    protected void loadDouble( int columnPosition, int columnType ) throws IOException, SQLException
    {
      // Parsed with Double.parseDouble; an empty field binds SQL NULL.
      StringBuffer number = loadStringBuffer( 17, null);
      if (number.length() == 0)
        p.setNull( columnPosition, columnType );
      else
        p.setDouble( columnPosition, Double.parseDouble( number.toString() ) );
    }

    protected void loadDate( int columnPosition, int columnType ) throws IOException, SQLException
    {
      // The field text is converted with Date.getMillis and bound as java.sql.Date; an empty field
      // binds SQL NULL.
      StringBuffer date = loadStringBuffer( 8, null);
      if (date.length() == 0)
        p.setNull( columnPosition, columnType );
      else
        p.setDate( columnPosition, new java.sql.Date( Date.getMillis( date.toString() ) ) );
    }

  }

}
