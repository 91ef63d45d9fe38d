/*
 * Adapts DBHelper to the Oracle JDBC driver. Initialization registers Oracle-specific type
 * mappings once and, on every call, sets the session's NLS_DATE_FORMAT to the framework's date
 * format so date text is exchanged in that form. The mappings widen Shrt values to INTEGER, bind
 * Str and Char as fixed CHAR, turn Oracle timestamp and year-month interval objects into standard
 * or framework types, and bind ROWIDs. The last serial number is fetched on demand through a
 * stored function. Unloading uses a subclass that formats TIMESTAMP columns through Time.
 */
package com.zaltefen.fc.ix.sql.oracle;

import com.zaltefen.fc.ix.lang.Char;
import com.zaltefen.fc.ix.lang.Date;
import com.zaltefen.fc.ix.lang.Interval;
import com.zaltefen.fc.ix.lang.Qualifiers;
import com.zaltefen.fc.ix.lang.Shrt;
import com.zaltefen.fc.ix.lang.Str;
import com.zaltefen.fc.ix.lang.Time;
import com.zaltefen.fc.ix.sql.DBHelper;
import com.zaltefen.fc.ix.sql.TypeMapper;

import java.io.IOException;
import java.io.Writer;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;

import oracle.jdbc.OraclePreparedStatement;
import oracle.sql.INTERVALYM;
import oracle.sql.ROWID;
import oracle.sql.TIMESTAMP;
import oracle.sql.TIMESTAMPLTZ;
import oracle.sql.TIMESTAMPTZ;

public class OracleDBHelper extends DBHelper
{

  //==================================================================
  // consructors
  //==================================================================
  public OracleDBHelper( String propertiesName )
  {
    super( propertiesName );
  }

  public OracleDBHelper( String propertiesName, Connection con )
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
    // Only the mapping registration depends on firstTime; the date-format statement runs on every
    // call, so each initialization reapplies it to the current connection.
    if (firstTime)
      addMappings(getOracleDriverMappings());
    //  ensure correct date format in oracle
    try {
      Statement s = connection.createStatement();
      // Builds ALTER SESSION SET NLS_DATE_FORMAT = '<format>' from Date.getDateFormat, quoting the
      // format as a SQL string literal.
      s.executeUpdate( new StringBuilder( "ALTER SESSION SET NLS_DATE_FORMAT = '" )
                           .append( Date.getDateFormat() )
                           .append( '\'' )
                           .toString() );
      s.close();
    } catch (SQLException e) {
      // A failure is passed to handleException instead of propagating out of additionalInit.
      handleException(e);
    }
  }

  protected void setNullParam(java.sql.PreparedStatement stat, int pos) throws SQLException
  {
    // Nulls are bound as VARCHAR whatever the column's actual type.
    stat.setNull(pos,Types.VARCHAR);
  }

  /**
   * Retrieve last serial number value assigned in the session
   */
  public int getLastSerialNumber()
  {
    try {
      // Each call queries the database afresh through the stored function
      // FreedomSqlSerial.getSerialNumber, reading its INTEGER result from out parameter 1 and
      // caching it in lastSerialNumber.
      CallableStatement c = connection.prepareCall( "{? = call FreedomSqlSerial.getSerialNumber}" );
      c.registerOutParameter(1, java.sql.Types.INTEGER );
      c.execute();
      lastSerialNumber = c.getInt(1);
      c.close();
    }
    catch (SQLException e) {
      // On failure the exception goes to handleException and, if that returns, the previously
      // cached value is returned.
      handleException(e);
    }

    return lastSerialNumber;
  }

  //==================================================================
  //  mappings for oracle
  //==================================================================
  private static Object[] oracleMappings;
  private static Object[] getOracleDriverMappings()
  {
    if (oracleMappings == null)
      oracleMappings = new Object[] {
          Shrt.CLASS,   new TypeMapper.DefaultMappingToJDBC( Types.INTEGER )
            {
              public Object toJDBC( Object value )
              {
                Short s = (Short)value;
                // A Shrt null marker becomes SQL NULL; any other value is widened to Integer to
                // match the INTEGER JDBC type.
                return Shrt.isNull(s) ? null : new Integer(s.intValue());
              }
            },
          Str.CLASS,     new TypeMapper.DefaultMappingToJDBC( Types.VARCHAR )
            {
              public Runnable set( PreparedStatement ps, int columnIndex, Object value ) throws SQLException
              {
                String str = (String)value;
                // A Str null marker binds SQL NULL; other strings are bound through setFixedCHAR,
                // which gives them CHAR rather than VARCHAR semantics.
                if (Str.isNull(str))
                  ps.setNull( columnIndex, jdbcType );
                else
                  ((OraclePreparedStatement)ps).setFixedCHAR( columnIndex, str );
                return null;
              }
            },
          Char.CLASS,     new TypeMapper.DefaultMappingToJDBC( Types.CHAR )
            {
              public Runnable set( PreparedStatement ps, int columnIndex, Object value ) throws SQLException
              {
                Char c = (Char)value;
                if (c.isNull())
                  ps.setNull( columnIndex, jdbcType );
                else {
                  String s = c.toString();
                  // Oracle stores an empty string as NULL, so an empty or all-blank Char that is
                  // not null is sent as a single space; for example "   " becomes " ".
                  if (s.equals("") || s.trim().equals(""))
                    s = " ";
                  ((OraclePreparedStatement)ps).setFixedCHAR( columnIndex, s );
                }
                return null;
              }
            },
          TIMESTAMP.class, new TypeMapper.DefaultMappingFromJDBC()
            {
              public Object fromJDBC( Object value ) throws SQLException
              {
                // Oracle's own timestamp object is replaced by its standard JDBC equivalent from
                // toJdbc; null passes through.
                if (value != null)
                  value = ((TIMESTAMP)value).toJdbc();
                return value;
              }
            },
          TIMESTAMPLTZ.class, new TypeMapper.DefaultMappingFromJDBC()
            {
              // Same conversion as for TIMESTAMP, applied to the local-time-zone variant.
              public Object fromJDBC( Object value ) throws SQLException
              {
                if (value != null)
                  value = ((TIMESTAMPLTZ)value).toJdbc();
                return value;
              }
            },
          TIMESTAMPTZ.class, new TypeMapper.DefaultMappingFromJDBC()
            {
              // Same conversion again, for the time-zone variant.
              public Object fromJDBC( Object value ) throws SQLException
              {
                if (value != null)
                  value = ((TIMESTAMPTZ)value).toJdbc();
                return value;
              }
            },
          INTERVALYM.class, new TypeMapper.DefaultMappingFromJDBC()
            {
              public Object fromJDBC( Object value ) throws SQLException
              {
                // A SQL NULL still yields a YEAR9-to-MONTH Interval, left unset, rather than null;
                // a value is parsed from the driver's text form into that qualifier.
                if (value == null)
                  value = new Interval(Qualifiers.YEAR9, Qualifiers.MONTH);
                else
                  value = new Interval(Qualifiers.YEAR9, Qualifiers.MONTH).set(((INTERVALYM)value).toString());
                return value;
              }
            },
          ROWID.class,   new TypeMapper.TwoWayMapping( Types.ROWID )
          {
            public Runnable set( PreparedStatement ps, int columnIndex, Object value ) throws SQLException
            {
              // A null ROWID binds SQL NULL; otherwise the Oracle-specific setROWID is used.
              if (value == null)
                ps.setNull( columnIndex, jdbcType );
              else
                ((OraclePreparedStatement)ps).setROWID( columnIndex, (ROWID)value );
              return null;
            }
          },
      };

    return oracleMappings;
  }

  protected ColumnUnloader createColumnUnloader( String filename, String sql, Object[] params, char delimiter)
  {
    // Factory override so that unloads on this helper use OracleColumnUnloader.
    return new OracleColumnUnloader( filename, sql, params, delimiter);
  }

  protected class OracleColumnUnloader extends ColumnUnloader
  {
    protected OracleColumnUnloader( String filename, String sql, Object[] params, char delimiter)
    {
      super(filename, sql, params, delimiter);
    }

    protected void unloadColumn( int type, Object value ) throws IOException
    {
      // Only TIMESTAMP columns are handled here; every other type goes to the inherited
      // unloadColumn.
      switch (type) {
        case Types.TIMESTAMP:
          try {
            Writer writer = file.asWriter();
            Time time = new Time();
            // The driver may return either Oracle's TIMESTAMP or java.sql.Timestamp. The former is
            // converted with toJdbc before Time.set. A value of any other kind leaves time as
            // newly constructed.
            if (value instanceof TIMESTAMP) {
              Object obj = ((TIMESTAMP)value).toJdbc();
              time.set(obj);
            }
            else if (value instanceof Timestamp)
              time.set(value);
            // The text comes from Time.toString, so it follows the framework's format rather than
            // the driver's.
            writer.write(time.toString());
          } catch (SQLException e) {}
          break;
        default:
          super.unloadColumn(type,value);
          break;
      }
    }
  }
}
