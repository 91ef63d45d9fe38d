/*
 * Adapts DBHelper to the Informix JDBC driver. On the first initialization it registers type
 * mappings that turn the driver's IntervalDF and IntervalYM values into the framework's Interval
 * and bind an Interval back as the matching Informix type. After every update it records any
 * serial value the driver reports into lastSerialNumber. The mapping array is built on first use
 * and then reused by every instance. Its two directions use inverse code tables, so a qualifier
 * read from the database is written back with the same unit codes.
 */
package com.zaltefen.fc.ix.sql.informix;

import com.zaltefen.fc.ix.lang.Interval;
import com.zaltefen.fc.ix.sql.DBHelper;
import com.zaltefen.fc.ix.sql.TypeMapper;
import com.informix.jdbc.IfmxStatement;
import com.informix.jdbc.IfxPreparedStatement;
import com.informix.lang.IntervalDF;
import com.informix.lang.IntervalYM;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

public class InformixDBHelper extends DBHelper
{

  //==================================================================
  // consructors
  //==================================================================
  public InformixDBHelper( String propertiesName )
  {
    super( propertiesName );
  }

  public InformixDBHelper( String propertiesName, Connection con )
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
    // Mappings are registered only on the first call for a given helper, so a later
    // reinitialization does not add them a second time.
    if (!firstTime)
      return;

    addMappings(getInformixDriverMappings());
  }

  protected int executeUpdateImpl( Statement st, String sql ) throws SQLException
  {
    // The update runs first so that the driver has a serial value to report; the update count is
    // then returned unchanged.
    int tmp = super.executeUpdateImpl( st, sql );
    setSerialNumber(st);
    return tmp;
  }

  protected int executeUpdateImpl( PreparedStatement st ) throws SQLException
  {
    // Same order as the Statement overload: execute, capture the serial, then return the count.
    int tmp = super.executeUpdateImpl( st );
    setSerialNumber(st);
    return tmp;
  }

  protected void setSerialNumber(Statement st) throws SQLException
  {
    // Only Informix statement objects expose getSerial; any other statement leaves
    // lastSerialNumber as it was.
    if (st instanceof IfmxStatement) {
      int result = ((IfmxStatement)st).getSerial();
      // A zero result is ignored, so an update that generated no serial keeps the value from the
      // last update that did.
      if (result != 0)
        lastSerialNumber = result;
    }
  }

  /****************************************************************
   *  Informix JDBC driver.
   ****************************************************************/
  //------------------------------------------------------------------
  protected static Object[] informixMappings;
  //------------------------------------------------------------------
  protected static Object[] getInformixDriverMappings()
  {
    // Built on the first call; the array alternates a Java class with the mapping object used for
    // it, and the same array is returned on every later call.
    if (informixMappings == null)
      informixMappings = new Object[] {
          IntervalDF.class, new IntervalMapping()
            {
              public Object fromJDBC( Object value)
              {
                IntervalDF i = (IntervalDF)value;
                short qf = i.getQualifier();
                // The start and end unit codes from the driver's qualifier are translated with
                // getFreedomQualifier, and the qualifier length is passed through unchanged.
                Interval in = new Interval(getFreedomQualifier(com.informix.lang.Interval.getStaticStartCode(qf)),
                                           com.informix.lang.Interval.getLength(i.getQualifier()),
                                           getFreedomQualifier(com.informix.lang.Interval.getStaticEndCode(qf)));
                // Day-to-fraction intervals are stored as milliseconds: 90 seconds plus 500000000
                // nanoseconds gives 90 * 1000 + 500 = 90500.
                return in.set(i.getSeconds() * 1000L + i.getNanoSeconds()/1000000L);
              }
            },
          IntervalYM.class, new IntervalMapping()
            {
              public Object fromJDBC( Object value)
              {
                IntervalYM i = (IntervalYM)value;
                short qf = i.getQualifier();
                Interval in = new Interval(getFreedomQualifier( com.informix.lang.Interval.getStaticStartCode(qf)),
                                           com.informix.lang.Interval.getLength(i.getQualifier()),
                                           getFreedomQualifier( com.informix.lang.Interval.getStaticEndCode(qf)));
                // Year-to-month intervals are stored as their total number of months.
                return in.set(i.getMonths());
              }
            },
          Interval.CLASS, new TypeMapper.DefaultMappingToJDBC( Types.JAVA_OBJECT )
            {
              public Runnable set( PreparedStatement ps, int position, Object value ) throws SQLException
              {
                // Both a Java null and an Interval whose isNull is true are bound as SQL NULL
                // typed VARCHAR.
                Interval i;
                //  this inner class can be called with a null values
                if (value == null || (i = (Interval)value).isNull())
                  ps.setNull( position, Types.VARCHAR );
                else {
                  byte size = (byte)i.getQualifierSize();
                  byte fq = getIfxQualifier(i.getFirstQualifier());
                  byte sq = getIfxQualifier(i.getSecondQualifier());
                  // Month intervals go out as IntervalYM and all others as IntervalDF, mirroring
                  // the two fromJDBC mappings above.
                  if (i.isMonthInterval()) {
                    IntervalYM ifxInterval = new IntervalYM();
                    ifxInterval.setQualifier(size, fq, sq);
                    // Zero is passed as the first argument and getSerial, cast to int, as the
                    // second, the counterpart of the month total that the IntervalYM fromJDBC
                    // mapping stores.
                    ifxInterval.set( 0, (int)i.getSerial() );
                    ((IfxPreparedStatement)ps).setIntervalYM( position, ifxInterval );
                  } else {
                    IntervalDF ifxInterval = new IntervalDF();
                    ifxInterval.setQualifier(size, fq, sq);
                    // The millisecond value is split back into whole seconds and nanoseconds:
                    // 90500 becomes 90 seconds and (90500 % 1000) * 1000000 = 500000000
                    // nanoseconds.
                    ifxInterval.set( i.getSerial() / 1000L, (int)((i.getSerial() % 1000L) * 1000000L) );
                    ((IfxPreparedStatement)ps).setIntervalDF( position, ifxInterval );
                  }
                }
                return null;
              }
              // maps Freedom interval qualifiers to Informix time unit codes
              byte getIfxQualifier(int qf)
              {
                // Inverse of getFreedomQualifier for the eleven listed codes; any unlisted value
                // falls back to 0, the same code that 1000 produces.
                switch (qf) {
                  case 1000:
                    return 0;
                  case 1001:
                    return 2;
                  case 1002:
                    return 4;
                  case 1003:
                    return 6;
                  case 1004:
                    return 8;
                  case 1005:
                    return 10;
                  case 1006:
                    return 11;
                  case 1007:
                    return 12;
                  case 1008:
                    return 13;
                  case 1009:
                    return 14;
                  case 1010:
                    return 15;
                  default:
                    return 0;
                }
              }
            }
      };

    return informixMappings;
  }
  //------------------------------------------------------------------
  abstract static class IntervalMapping extends TypeMapper.DefaultMappingFromJDBC
  {
    // maps Informix time unit codes to Freedom interval qualifiers
    int getFreedomQualifier(int qf)
    {
      // Inverse of getIfxQualifier; an unlisted Informix code yields 0, which getIfxQualifier in
      // turn maps to 0.
      switch (qf) {
        case 0:
          return 1000;
        case 2:
          return 1001;
        case 4:
          return 1002;
        case 6:
          return 1003;
        case 8:
          return 1004;
        case 10:
          return 1005;
        case 11:
          return 1006;
        case 12:
          return 1007;
        case 13:
          return 1008;
        case 14:
          return 1009;
        case 15:
          return 1010;
        default:
          return 0;
      }
    }
  }
  //------------------------------------------------------------------
}
