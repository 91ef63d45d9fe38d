/*
 * Converts values between the ix.lang variable classes and JDBC columns through per-class mapping
 * objects kept in two maps, one for writing (MappingToJDBC) and one for reading (MappingFromJDBC).
 * Lookups walk the class hierarchy from the requested class upward and fall back to a shared
 * VARCHAR mapping that writes toString() and reads the raw getObject value. The static block
 * builds defaultMapper with the built-in mappings, and each TypeMapper constructed afterwards
 * starts with a copy of its entries, so mappings added to that copy stay local to it. Write
 * mappings may return a Runnable for the caller to run after the statement, which the stream
 * mappings use to close their streams.
 */
package com.zaltefen.fc.ix.sql;

import com.zaltefen.fc.ix.lang.Bool;
import com.zaltefen.fc.ix.lang.Char;
import com.zaltefen.fc.ix.lang.Date;
import com.zaltefen.fc.ix.lang.Datetime;
import com.zaltefen.fc.ix.lang.Dbl;
import com.zaltefen.fc.ix.lang.Decimal;
import com.zaltefen.fc.ix.lang.Flt;
import com.zaltefen.fc.ix.lang.Int;
import com.zaltefen.fc.ix.lang.Interval;
import com.zaltefen.fc.ix.lang.Shrt;
import com.zaltefen.fc.ix.lang.Str;
import com.zaltefen.fc.ix.lang.Time;
import com.zaltefen.fc.ix.lang.blob.Blob;
import com.zaltefen.fc.ix.lang.blob.Clob;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.HashMap;

/**
 * TypeMapper.
 *
 */ 

public class TypeMapper implements Serializable {

	/**
	 * Public and non-final, so assigning another instance changes what later TypeMapper
	 * constructors copy.
	 */
	public static TypeMapper defaultMapper;

	/**
	 * Read mappings keyed by value class, which also cache lookup results, including the fallback
	 * mapping for classes with no match.
	 */
	private HashMap freedomMappings = new HashMap();
	/**
	 * Write mappings keyed by value class, filled and cached the same way.
	 */
	private HashMap jdbcMappings = new HashMap();


/**
 * Class constructor.
 */ 

	TypeMapper() {
	
		// Copies entries rather than sharing the maps, so addMapping and lookup caching on this
		// instance leave defaultMapper unchanged.
		if (defaultMapper != null) {
			freedomMappings.putAll(defaultMapper.freedomMappings);
			jdbcMappings.putAll(defaultMapper.jdbcMappings);
			}
	
		}	


/**
 * Add a mapping for a Freedom variable.
 *
 * @param valueClass Variable class.
 * @param mapping mapping to add.
 */ 

	public void addMapping(Class valueClass, Mapping mapping) {
	
		// A mapping implementing both interfaces, such as a TwoWayMapping, is stored in both maps,
		// while a DefaultMappingToJDBC goes only into the write map, so reads of that class fall
		// back to the hierarchy or defaultMapping; for example, Char.CLASS has only a write
		// mapping in defaultMapper.
		if (mapping instanceof MappingFromJDBC)
			freedomMappings.put(valueClass, mapping);
		if (mapping instanceof MappingToJDBC)
			jdbcMappings.put(valueClass, mapping);
	
		}


/**
 * Get the mapping from a Freedom variable class to JDBC table.
 *
 * @param valueClass Variable class.
 */ 

	public MappingToJDBC getMappingToJDBC(Class valueClass) {
	
		// The cast holds for the fallback because defaultMapping is a TwoWayMapping and so
		// implements both interfaces.
		return (MappingToJDBC)get(jdbcMappings, valueClass, defaultMapping);
	
		}


/**
 * Get the mapping from JDBC table to a Freedom variable class.
 *
 * @param valueClass Variable class.
 */ 

	public MappingFromJDBC getMappingFromJDBC(Class valueClass) {
	
		return (MappingFromJDBC)get(freedomMappings, valueClass, defaultMapping);
	
		}


	/**
	 * Walks from valueClass through its superclasses and returns the first registered mapping;
	 * when none is found, including when valueClass is null, it stores defaultMapping under
	 * valueClass so the next call finds it directly, which changes the map passed in.
	 */
	protected Object get(HashMap mappings, Class valueClass, Mapping defaultMapping) {
	
		Object m = null;
	
		Class c = valueClass;

		while (c != null && (m = mappings.get(c)) == null) {
			c = c.getSuperclass();
			}
		if (m != null) {
			if (c != valueClass) {
				mappings.put(c, m);
				}
			}
		else {
			m = defaultMapping;
			mappings.put(valueClass, defaultMapping);
			}
		return m;
	
		}


/**
 * Mapping class.
 *
 */ 

	public abstract static class Mapping implements Serializable {
		/**
		 * The java.sql.Types code used for setNull and for the typed setObject call.
		 */
		protected int jdbcType;
		public Mapping(int jdbcType) { this.jdbcType = jdbcType; };
		}

/**
 * DefaultMappingToJDBC class.
 *
 */ 

	public static class DefaultMappingToJDBC extends Mapping implements MappingToJDBC {
	
		public DefaultMappingToJDBC(int jdbcType) {
			super(jdbcType);
			}
	
		/**
		 * Returns null because there is nothing to release. The value is null-checked before
		 * toJDBC, so overrides of toJDBC never receive null here, and a toJDBC result of null,
		 * which is how subclasses report a null marker, also writes SQL NULL.
		 */
		public Runnable set(PreparedStatement ps, int columnIndex, Object value) throws SQLException {
			
			if (value != null && (value = toJDBC(value)) != null)
				ps.setObject(columnIndex, value, jdbcType);
			else
				ps.setNull(columnIndex, jdbcType);

			return null;

			}

		/**
		 * Follows the same null rules as set, but updateNull and updateObject take no JDBC type,
		 * so jdbcType is not used here.
		 */
		public Runnable update(ResultSet rs, int columnIndex, Object value) throws SQLException {
			
			if (value != null && (value = toJDBC(value)) != null)
				rs.updateObject(columnIndex, value);
			else
				rs.updateNull(columnIndex);
			return null;
			
			}

		/**
		 * Identity by default; subclasses override it to unwrap values or to turn null markers
		 * into null.
		 */
		public Object toJDBC(Object value) {
			return value;
			}

		}

/**
 * DefaultMappingFromJDBC class.
 *
 */ 

	public static abstract class DefaultMappingFromJDBC extends Mapping implements MappingFromJDBC {
		
		/**
		 * Uses Types.OTHER because reading never uses jdbcType.
		 */
		public DefaultMappingFromJDBC() {
			super(Types.OTHER);
			}
		
		/**
		 * Because getObject returns null for SQL NULL, a null column reaches fromJDBC(Object) as
		 * null in both branches, and the subclass decides what to return.
		 */
		public Object fromJDBC(ResultSet r, int columnIndex) throws SQLException {
			Object tmp = r.getObject(columnIndex);
			if (tmp == null && r.wasNull()) {
				return fromJDBC(null);
				}
			return fromJDBC(tmp);
			}
		}
	
/**
 * TwoWayMapping class.
 *
 */ 

	public abstract static class TwoWayMapping extends DefaultMappingToJDBC implements MappingFromJDBC {
		public TwoWayMapping(int jdbcType) { super(jdbcType); };
		/**
		 * Returns the driver's object unchanged.
		 */
		public Object fromJDBC(Object value) {
			return value;
			};
		public Object fromJDBC(ResultSet r, int columnIndex) throws SQLException {
			Object tmp = r.getObject(columnIndex);
			if (tmp == null && r.wasNull()) {
				fromJDBC(null);
			}
			return fromJDBC(tmp);
		}
		}


/**
 * MappingFromJDBC interface.
 *
 */ 
	public interface MappingFromJDBC {
		Object fromJDBC(Object value) throws SQLException;
		Object fromJDBC(ResultSet r, int columnIndex) throws SQLException;
		}

/**
 * MappingToJDBC interface.
 *
 */ 

	public interface MappingToJDBC {
		/**
		 * Returns an action for the caller to run after the statement executes, or null when there
		 * is none.
		 */
		Runnable set(PreparedStatement ps, int columnIndex, Object value) throws SQLException;
		Runnable update(ResultSet rs, int columnIndex, Object value) throws SQLException;
		Object toJDBC(Object value) throws SQLException;
		}

	/**
	 * Fallback for classes with no registered mapping in either direction: it writes
	 * value.toString() as VARCHAR and reads the raw getObject value. Its toJDBC never sees null,
	 * because set and update check for null first.
	 */
	private static Mapping defaultMapping = new TwoWayMapping(Types.VARCHAR) {
		public Object toJDBC(Object value) {
			return value.toString();
			}
		};


	static {
		// The constructor copies nothing here, because defaultMapper is assigned only after it
		// returns.
		defaultMapper = new TypeMapper();
		defaultMapper.addMapping(Str.CLASS, new TwoWayMapping(Types.VARCHAR) {
			public Runnable set(PreparedStatement ps, int position, Object value) throws SQLException {
				String s = (String)value;
				// Str's own null marker becomes SQL NULL; any other string is sent as is.
				if (Str.isNull(s))
					ps.setNull(position, jdbcType);
				else
					ps.setString(position, s);
				return null;
				}
			public Object fromJDBC(Object value) {
				// An empty column value is replaced by Str.NON_NULL_EMPTY_STRING. SQL NULL does
				// not arrive here from the ResultSet overload below, which maps it to
				// Str.getNull() first.
				return (((String)value).length() == 0) ? Str.NON_NULL_EMPTY_STRING : value;
				}
			public Object fromJDBC(ResultSet r, int columnIndex) throws SQLException {
				String tmp = r.getString(columnIndex);
				if (tmp == null && r.wasNull()) {
					return Str.getNull();
				}
				return fromJDBC(tmp);
			}
			});
		// Write-only mapping: a Character is sent as a one-character string, so 'x' becomes "x".
		// Reads of Character use the fallback mapping.
		defaultMapper.addMapping(Character.class, new DefaultMappingToJDBC(Types.CHAR) {
			public Runnable set(PreparedStatement ps, int columnIndex, Object value) throws SQLException {
				if (value == null)
					ps.setNull(columnIndex, jdbcType);
				else
					ps.setString(columnIndex, new StringBuffer(1).append(((Character)value).charValue()).toString());
				return null;				
				}
			public Runnable update(ResultSet rs, int columnIndex, Object value) throws SQLException {
				if (value == null)
					rs.updateNull(columnIndex);
				else
					rs.updateString(columnIndex, new StringBuffer(1).append(((Character)value).charValue()).toString());
				return null;
				}
				});
		defaultMapper.addMapping(Char.CLASS, new DefaultMappingToJDBC(Types.CHAR) {
			public Object toJDBC(Object value) {
				Char c = (Char)value;
				// A null Char becomes null, which the inherited set turns into SQL NULL of type
				// CHAR.
				return (c.isNull() ? null : c.toString());
				}
			});
		defaultMapper.addMapping(Shrt.CLASS, new TwoWayMapping(Types.SMALLINT) {
			public Object toJDBC(Object value) {
				return (Shrt.isNull((Short)value) ? null : value);
				}
			public Object fromJDBC(ResultSet r, int columnIndex) throws SQLException {
				// getShort returns 0 for SQL NULL, so wasNull tells a stored 0 from NULL: NULL
				// yields Shrt.getNull(), while a stored 0 yields Short 0.
				short tmp = r.getShort(columnIndex);
				if (tmp == 0 && r.wasNull()) {
					tmp = Shrt.getNull();
				}
				return new Short(tmp);
			}
			});
		defaultMapper.addMapping(Int.CLASS, new TwoWayMapping(Types.INTEGER) {
			public Object toJDBC(Object value) {
				return (Int.isNull((Integer)value) ? null : value);
				}
			public Object fromJDBC(ResultSet r, int columnIndex) throws SQLException {
				// Uses the same NULL handling as the Shrt mapping, with Int.getNull() as the
				// marker.
				int tmp = r.getInt(columnIndex);
				if (tmp == 0 && r.wasNull()) {
					tmp = Int.getNull();
				}
				return new Integer(tmp);
			}
			});
		defaultMapper.addMapping(Flt.CLASS, new TwoWayMapping(Types.FLOAT) {
			public Object toJDBC(Object value) {
				return (Flt.isNull((Float)value) ? null : value);
				}
			public Object fromJDBC(ResultSet r, int columnIndex) throws SQLException {
				// Uses the same NULL handling, with Flt.getNull() as the marker.
				float tmp = r.getFloat(columnIndex);
				if (tmp == 0 && r.wasNull()) {
					tmp = Flt.getNull();
				}
				return new Float(tmp);
			}
			});
		defaultMapper.addMapping(Dbl.CLASS, new TwoWayMapping(Types.DOUBLE) {
			public Object toJDBC(Object value) {
				return (Dbl.isNull((Double)value) ? null : value);
				}
			public Object fromJDBC(ResultSet r, int columnIndex) throws SQLException {
				// Uses the same NULL handling, with Dbl.getNull() as the marker.
				double tmp = r.getDouble(columnIndex);
				if (tmp == 0 && r.wasNull()) {
					tmp = Dbl.getNull();
				}
				return new Double(tmp);
			}
			});
		defaultMapper.addMapping(Decimal.CLASS, new DefaultMappingToJDBC(Types.DECIMAL) {
			public Object toJDBC(Object value) {
				Decimal d = (Decimal)value;
				// Sends the BigDecimal from toBigDecimal, or SQL NULL of type DECIMAL when d is
				// null.
				return (d.isNull() ? null : d.toBigDecimal());
				}
			});
		defaultMapper.addMapping(Date.CLASS, new DefaultMappingToJDBC(Types.DATE) {
			public Object toJDBC(Object value) {
				Date d = (Date)value;
				// Converts through epoch milliseconds; Datetime (as Timestamp) and Time (as
				// java.sql.Time) below follow the same pattern.
				return (d.isNull() ? null : new java.sql.Date(d.getMillis()));
				}
			});
		defaultMapper.addMapping(Datetime.CLASS, new DefaultMappingToJDBC(Types.TIMESTAMP) {
			public Object toJDBC(Object value) {
				Datetime d = (Datetime)value;
				return (d.isNull() ? null : new Timestamp(d.getMillis()));
				}
			});
		defaultMapper.addMapping(Time.CLASS, new DefaultMappingToJDBC(Types.TIME) {
			public Object toJDBC(Object value) {
				Time t = (Time)value;
				return (t.isNull() ? null : new java.sql.Time(t.getMillis()));
				}
			});
		defaultMapper.addMapping(Bool.CLASS, new DefaultMappingToJDBC(Types.INTEGER) {
			public Object toJDBC(Object value) {
				// No null check here: whatever Int.valueOf returns for the value is written as an
				// INTEGER.
				return new Integer(Int.valueOf(value));
				}
			});
		defaultMapper.addMapping(Clob.CLASS, new DefaultMappingToJDBC(Types.LONGVARCHAR) {
			public Runnable set(PreparedStatement ps, int columnIndex, Object value) throws SQLException {
				Clob c = (Clob)value;
				if (c.isNull()) {
					ps.setNull(columnIndex, jdbcType);
					return null;
					}
				// The stream stays open after setAsciiStream because the driver may read it only
				// when the statement executes; the returned Runnable closes it and rethrows any
				// IOException unchecked.
				final InputStream in = c.getStream();
				ps.setAsciiStream(columnIndex, in, c.length());
				// The caller runs this to close the stream once the statement is done with it
				return new Runnable() {
					public void run() {
						try {
							in.close();
						} catch (IOException e) {
							throw new RuntimeException(e);
							}
						}
					};
				}
			});
		defaultMapper.addMapping(Blob.CLASS, new DefaultMappingToJDBC(Types.LONGVARBINARY) {
			public Runnable set(PreparedStatement ps, int columnIndex, Object value) throws SQLException {
				Blob b = (Blob)value;
				if (b.isNull()) {
					ps.setNull(columnIndex, jdbcType);
					return null;
					}
				// Same as the Clob mapping, but uses setBinaryStream for LONGVARBINARY.
				final InputStream in = b.getStream();
				ps.setBinaryStream(columnIndex, in, b.length());
				// The caller runs this to close the stream once the statement is done with it
				return new Runnable() {
					public void run() {
						try {
							in.close();
							} 
						catch (IOException e) {
							throw new RuntimeException(e);
							}
						}
					};
				}
			});
		defaultMapper.addMapping(Interval.CLASS, new DefaultMappingToJDBC(Types.VARCHAR) {
			public Object toJDBC(Object value) {
				Interval i = (Interval)value;
				// Stores the interval's toString text in a VARCHAR column.
				return (i.isNull() ? null : i.toString());
				}
			});
	}
}
