package com.zaltefen.fc.ix.lang;

import com.zaltefen.fc.ix.lang.blob.Blob;
import com.zaltefen.fc.ix.lang.blob.Clob;
import com.zaltefen.fc.ix.sql.DBHelper;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.WriteAbortedException;
import java.lang.ref.SoftReference;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * a list of row based I4GL native types
 * a convenient holder for variables and constants
 * the record can be created from an object array or a java.sql.ResultSet
 * it can also map field of an object dynamically
 */
public class Record implements Serializable {
	
	/**
	 * row type: <code>Object[]</code> based
	 */
	private static final byte REC_OBJECT_ARRAY = 1;
	
	/**
	 * row type: <code>ResultSet</code> based
	 */
	private static final byte REC_RESULT_SET = 2;
	
	/**
	 * row type: class fields based
	 */
	private static final byte REC_EXTENDED = 3;
	
	/**
	 * the <code>Record</code> class
	 */
	private static final Class RECORD_CLASS = Record.class;
	
	/**
	 * the data on wich the Record class is based
	 * the type of the data depends on the recordType value
	 */
	private transient Object data;
	
	/**
	 * index of the next element to read
	 */
	private transient int currentFieldIndex;
	
	/**
	 * the rowType
	 */
	private byte recordType;
	
	/**
	 * the precomputed size, -1 when it must be computed
	 */
	private int size = -1;
	
	/**
	 * constructor for the subclasses
	 */
	protected Record(){
		// Subclasses become extended records and must be public.
		this((Record)null);
	}
	
	/**
	 * shared constructor, a subset takes the record type from the class of its owner
	 */
	private Record(Record owner){
		// A subset passes its owner so the type comes from the owner's public class; the private
		// subset class would otherwise fail the public check.
		Class c = owner == null ? getClass() : owner.getClass();
		if (c == RECORD_CLASS)
			recordType = REC_OBJECT_ARRAY;
		else if (Modifier.isPublic(c.getModifiers()))
			recordType = REC_EXTENDED;
		else
			throw new IllegalArgumentException("Class "+c.getName()+" must be public");
	}
	
	public Record(ResultSet set) {
		// The type comes from the class, so a Record subclass can not be built from a ResultSet.
		this((Record)null);
		if (recordType == REC_EXTENDED)
			throw new CodedException(-100006);
		data = set;
		recordType = REC_RESULT_SET;
	}
  	
	public Record(Object... array){
		this((Record)null);
		if (recordType == REC_EXTENDED)
			throw new CodedException(-100007);
		// The array is kept as given, not copied.
		data = array;
		recordType = REC_OBJECT_ARRAY;
	}
	
	/**
	 * copy the value of a record into this
	 * the value on the record are assigned sequentially
	 * through field getter and setter
	 * if the in the current record is not directly castable from
	 * the source byte, string, varchar, ect type are used to compute value
	 * the source<code>Object</code> must be a Record
	 * @param source the source of the copy as a<code>Record</code>
	 * @return the <code>this</code>
	 * @exception CodedException if the size is not matching or a cast failed
	 */
	public Record set(Object source){
		return set((Record)source);
	}
	
	/**
	 * copy the value of a record into this
	 * the value of the source are assigned sequentially through field
	 * getter and setter
	 * if the in the current record is not directly castable from
	 * the source byte, string, varchar, ect type are used to compute value
	 * the source record must not have more fields than the local record
	 * @param source the source of the copy as a<code>Record</code>
	 * @return the <code>this</code>
	 * @exception CodedException if the size is not matching or a cast failed
	 */
	public Record set(Record source){
		internSet(source);
		//always reset the source if internSet has exhausted the source
		source.reset(true);
		return this;
	}

	/**
	 * copy the value of an<code>Object[]</code> into this
	 * the source array must be not larger than the contained record
	 * the value of the arrays are assigned sequentially through field
	 * getter and setter
	 * if the in the current record is not directly castable from
	 * the source byte, string, varchar, ect type are used to compute value
	 * @param source the source of the copy as an<code>Object[]</code>
	 * @return the <code>this</code>
	 * @exception CodedException if the size is not matching or a cast failed
	 */
	public Record set(Object... source){
		return set(new Record(source));
	}
	
	/**
	 * the internal (recursive) set method, this one does not reset the source once read
	 */
	void internSet(Record source){
		// Only extended records can be the target of a copy.
		if (recordType != REC_EXTENDED)
			throw new CodedException(-100008);
		reset();
		Field[] fieldArray = getFieldArray();
		Object owner = getFieldsOwner();
		try{
			for (int i=0,len=fieldArray.length;i<len;i++){
				Field currentField = fieldArray[i];
				Object currentValue = currentField.get(owner);
				// A Record field takes as many source values as it has leaves, from the same
				// source pointer.
				if (currentValue instanceof Record)
					((Record)currentValue).internSet(source);
				else {
					// Throws NoMoreValuesException when the source has fewer leaf values than this
					// record; extra source values stay unread.
					Object value = source.getNext(true);
					//a null field is left to the custom handling
					if (currentValue == null)
						customFieldSet(owner,currentField,null,null,value);
					else if (currentValue instanceof I4GLType)
						((I4GLType)currentValue).set(value);
					else {
						// These fields get a new object built by the valueOf of the matching
						// helper. Only I4GLType fields are updated in place.
						Class currentValueClass = currentValue.getClass();
						//test the class of the field if is passable as it is
						if (value != null && currentValueClass == value.getClass())
							currentField.set(owner,value);
						else if (currentValueClass == Int.CLASS)
							currentField.set(owner,new Integer(Int.valueOf(value)));
						else if (currentValueClass == Str.CLASS)
							currentField.set(owner,Str.valueOf(value));
						else if (currentValueClass == Shrt.CLASS)
							currentField.set(owner,new Short(Shrt.valueOf(value)));
						else if (currentValueClass == Dbl.CLASS)
							currentField.set(owner,new Double(Dbl.valueOf(value)));
						else if (currentValueClass == Flt.CLASS)
							currentField.set(owner,new Float(Flt.valueOf(value)));
						else if (currentValueClass == Lng.CLASS)
							currentField.set(owner,new Long(Lng.valueOf(value)));
						else if (currentValueClass == Bool.CLASS)
							currentField.set(owner,new Boolean(Bool.valueOf(value)));
						//fall back to customs or notify error
						else customFieldSet(owner,currentField,currentValue,currentValueClass,value);
					}
				}
				
			}
		}catch (SQLException e ){
			// SQLException can only come from loading a ResultSet based source.
			throw new RuntimeException(e);
		} catch (IllegalAccessException e){
			throw new CodedException(-100009,e.getMessage());
		}
	}

	/**
	 * hook for the fields whose type is not handled by the set methods,
	 * by default notifies the error
	 * @throws IllegalAccessException
	 */
	protected void customFieldSet(
			Object owner, 
			Field currentField, 
			Object currentValue, 
			Class currentValueClass,
			Object value) throws IllegalAccessException {
		// The message carries the field name, the field class or null for a null field, and the
		// value as text.
		throw new CodedException(-100010,
				currentField.getName(),
				currentValueClass == null ? null : currentValueClass.getName(),
				String.valueOf(value)
		);
	}
	
	/**
	 * return the count of the Record element
	 * the count is not recursive and does not access possible elements 
	 * contained in sub records
	 * @return the count, -1 in unknown REC type
	 */
	public int getCount(){
		switch (recordType){
			case REC_OBJECT_ARRAY:
				return ((Object[])data).length;
			case REC_RESULT_SET:
				try {
					// The ResultSet is read once and the record becomes an array record, so the
					// count is taken on the loaded values.
					muteRecordToObjectArray();
				} catch (SQLException e) {
					throw new RuntimeException(e);
				}
				return getCount();
			case REC_EXTENDED:
				return getFieldArray().length;
			default:
				return -1;
		}
	}
	
	/**
	 * return the size of the Record element
	 * the size is the total count of leaf element
	 * so a sub Record is iterated to find the count of it 
	 * leaf value
	 * @return the size
	 * @throws CodedException in unknown REC type
	 */
	public int getSize(){
		int total=0;
		// A size other than -1 is returned without walking the elements.
		if (size != -1)
			total = size;
		else {
			switch (recordType){
				case REC_OBJECT_ARRAY:
					Object[] objectArray = (Object[])data;
					for (int i=0,len=objectArray.length;i<len;i++){
						Object value = objectArray[i];
						if (value instanceof Record)
							total += ((Record)value).getSize();
						else
							total++;
					}
					break;
				case REC_RESULT_SET:
					try {
						muteRecordToObjectArray();
						total = getSize();
					} catch (SQLException e) {
						throw new RuntimeException(e);
					}
					break;
				case REC_EXTENDED:
					Field[] fieldArray = getFieldArray();
					Object owner = getFieldsOwner();
					try{
						for (int i=0,len=fieldArray.length;i<len;i++){
							// A sub record adds its leaf count; any other value, null included,
							// counts as one.
							Object value = fieldArray[i].get(owner);
							if (value instanceof Record)
								total += ((Record)value).getSize();
							else
								total++;
						}
					} catch (IllegalAccessException e){
						throw new CodedException(-100009,e.getMessage());
					}
					break;
				default:
					throw new CodedException(-100011,null);
			}
		}
		return total;
	}
	
	/**
	 * return a list of <code>Ref</code> of this <code>Record</code>
	 * the list is filled in significative field order
	 * the method recurs in sub records elements
	 * 
	 * @return a <code>LinkedList</code> of <code>Ref</code>
	 * @exception CodedException on non extended record type
	 */
	public LinkedList getReferences(){
		if (recordType != REC_EXTENDED)
			throw new CodedException(-100012,null);
		LinkedList refList = new LinkedList();
		getReferences(refList);
		return refList;
	}
	
	/**
	 * pvt getReferences without any check
	 */
	private void getReferences(LinkedList holder){
		Field[] fields = getFieldArray();
		Object owner = getFieldsOwner();
		try{
			for (int i=0,len=fields.length;i<len;i++){
				// Recursion follows the declared type, so a field declared as a Record must hold
				// an instance when references are taken.
				if (RECORD_CLASS.isAssignableFrom(fields[i].getType()))
					((Record)fields[i].get(owner)).getReferences(holder);
				else
					holder.add(Ref.create(owner,fields[i]));
			}
		}catch (IllegalAccessException e){
			throw new CodedException(-100009,e.getMessage());
		}
	}

	/**
	 * return a<code>Record</code> containing a subset of fields
	 * of this<code>Record</code>, only in REC_EXTENDED mode
	 * a null field means the start or the end of the record,
	 * when the subset covers all the fields this is returned
	 * @param field1 the first field 
	 * @param field2 the last field  
	 * @return a<code>Record</code> instance 
	 * @exception CodedException field dosent exists or rec type is not EXTENDED
	 */
	public Record getSubset(String field1,String field2){						
		if (recordType != REC_EXTENDED)
			throw new CodedException(-100013,null);
		Field[] fields = getFieldArray();
		int i=0;
		int len=fields.length;
		//default to the whole field range
		int first=0;
		int second=len-1;
		if (field1 != null){
			first=-1;
  			for (;i<len;i++){
				if (fields[i].getName().equals(field1)){
					first=i;
					break;
				}	
  			}
		}
		if (field2 != null){
			second=-1;
			// The search goes on from where field1 was found, so field2 must be at or after
			// field1, and the same name for both gives a one-field subset. With fields a,b,c,d,
			// (b,c) gives [b,c] and (c,b) fails.
			for (;i<len;i++){
				if (fields[i].getName().equals(field2)){
					second=i;
					break;
				}	
			}
		}
		// When field1 is not found the index is left at the end, so second is -1 too.
		if (first == -1 || second == -1)
			throw new CodedException(-100015,getClass().getName(),field1,field2);
		// A subset covering every field is this record itself, sharing its read pointer.
		if (first == 0 && second == (len - 1))
			return this;
		Field[] subset = new Field[second-first+1];
		System.arraycopy(fields,first,subset,0,(second-first+1));
		return new RecordSubset(subset);
	}
	
	/**
	 * return a<code>Record</code> containing a subset of fields
	 * of this<code>Record</code>, the subset is extracted starting at the fields
	 * equals to the<code>field</code> parameter
	 * @param field the first field 
	 * @return a<code>Record</code> instance 
	 * @exception CodedException field dosent exists or rec type is not EXTENDED
	 */
	public Record getSubsetFrom(String field) {
		return getSubset(field,null);
	}
	
	/**
	 * return a<code>Record</code> containing a subset of fields
	 * of this<code>Record</code>, the subset ends at the field
	 * equals to the<code>field</code> parameter
	 * @param field the last field 
	 * @return a<code>Record</code> instance 
	 * @exception CodedException field dosent exists or rec type is not EXTENDED
	 */
	public Record getSubsetUntil(String field) {
		return getSubset(null,field);
	}

	
	/**
	 * a record reading a subset of the fields of its owner record
	 */
	private class RecordSubset extends Record {
				
		private Field[] fields;
		
		private RecordSubset(Field... fields) {
			super(Record.this);
			this.fields = fields;
		}
		
		/**
		 * Overriding this keeps the subset's own data null; the array is the slice taken at
		 * creation.
		 */
		protected Field[] getFieldArray() {
			return fields;
		}
		
		protected Object getFieldsOwner(){
			// Values are read and set on the owner record, so writes through a subset change it.
			return Record.this.getFieldsOwner();
		}
		
	}
	
	
	/**
	 * reset the internal data pointer so the record can be read again
	 */
	public void reset(){
		reset(false);
	}
	
	/**
	 * pvt reset method
	 * @param justExhausted true when the record has been read to its end,
	 * the pointer is then reset only if the record is fully read
	 */
	void reset(boolean justExhausted){
		// Only the element under the pointer can be a partly read sub record, because getNext
		// resets each sub record as soon as it runs out, so only that one is reset here. With
		// justExhausted the pointer goes back to 0 only when everything was read. For example,
		// with three leaves read in full the index is 3 and becomes 0, but after one leaf it stays
		// at 1 so later reads continue.
		Object currentField = null;
		int len=0;
		switch (recordType){
			case REC_OBJECT_ARRAY:
				Object[] objectArray = (Object[])data;
				len = objectArray.length;
				if (
					(justExhausted && currentFieldIndex == (len-1))
					||
					(!justExhausted && currentFieldIndex < len)
				)
					currentField = objectArray[currentFieldIndex];
				break; 
			case REC_EXTENDED:
				Field[] fieldArray = getFieldArray();
				len = fieldArray.length;
				if (
					(justExhausted && currentFieldIndex == (len-1))
					||
					(!justExhausted && currentFieldIndex < len)
				)
					try {
						currentField = fieldArray[currentFieldIndex].get(getFieldsOwner());
					} catch (IllegalAccessException e){}
				break;
		}
		//division between variables and sub rec
		if (currentField instanceof Record){
			Record r = (Record)currentField;
			if (!justExhausted || r.getCount() == r.currentFieldIndex){
				currentFieldIndex++;
				r.reset();
			}
		}	
		if (!justExhausted || currentFieldIndex == len)
			currentFieldIndex = 0;
	}
	
	/**
	 * return the object the fields are read from,
	 * a subset returns the owner of its record
	 * @return the owner of the Fields
	 */
	protected Object getFieldsOwner(){
		return this;
	}
	/**
	 * cache of the field arrays by class
	 */
	static WeakHashMap fieldsCache = new WeakHashMap();
	
	/**
	 * return the array of public Field of the subclass in the getFieldsOrder order
	 * the array is cached in the instance and by class
	 * @return the fields
	 */
	protected Field[] getFieldArray(){
		Field[] fieldArray=null;
		// For extended records data holds a SoftReference to the field array instead of values. A
		// cleared reference, or a first call, falls through to the class cache and then to a
		// rebuild.
		if (data != null && (fieldArray = (Field[])((SoftReference)data).get()) != null) 
			return fieldArray;
		Class c = getClass();
		SoftReference sf;
		synchronized(fieldsCache){
			sf = (SoftReference)fieldsCache.get(c);
		}
		if (sf != null && (fieldArray = (Field[])sf.get()) != null) 
			return fieldArray;
		synchronized(c){
			// The array is built once per class from getFieldsOrder, so every instance of a class
			// must return the same order. The instance and the cache keep the same SoftReference.
			fieldArray = getFields(c,getFieldsOrder());
				data = new SoftReference(fieldArray);
				synchronized(fieldsCache){
					fieldsCache.put(c,data);
				}
		}
		
		return fieldArray;
	}
	
	private static Field[] getFields(Class c, String... order ){
		// getFields returns the public fields, inherited ones included, in no particular order, so
		// without getFieldsOrder the reading order is not fixed.
		Field[] fields = c.getFields();
		if (order == null)
			return fields;
		int fieldCount = fields.length;
		int orderCount = order.length;
		if (orderCount > fieldCount)
			throw new NullPointerException("The fields order has more fields than the record "+c.getName());
		// Sized so the map does not grow while filling: for 10 fields the capacity 15 rounds to
		// 16, and resizing starts only past 12 entries.
		HashMap tmp = new HashMap((int)(fieldCount * 1.5));
		for (int i=0; i < fieldCount; i++){
			Field f = fields[i];
			tmp.put(f.getName(),f);
		}
		// With as many names as fields, the array from getFields is overwritten in place. With
		// fewer names, only the listed fields are read. A name listed twice makes that field read
		// twice.
		if (fieldCount != orderCount)
			fields = new Field[orderCount];
		for (int i = 0; i < orderCount; i++){
			Field f =(Field)tmp.get(order[i]);
			if (f == null)
				throw new RuntimeException("The field "+order[i]+" is missing in "+c.getName());
			fields[i] = f;
		}
		return fields;
	}
	
	/**
	 * return the names of the subclass fields in reading order
	 * (if null uses the natural reflection ordering)
	 * @return the array with fields names in order
	 */
	protected String[] getFieldsOrder(){
		return null;
	}
		
	/**
	 * return the current element, a Field for extended records,
	 * or NOT_FOUND when the record is exhausted
	 * @return the current element
	 * @throws SQLException
	 */
	private Object getCurrentField() throws SQLException{
		switch (recordType){
			case REC_OBJECT_ARRAY :
				Object[] objectArray = (Object[])data;
				if (currentFieldIndex < objectArray.length){
					Object tmp = objectArray[currentFieldIndex];
					//nested arrays are wrapped in a Record once
					if (tmp instanceof Object[]){
						tmp =new Record((Object[])tmp);
						objectArray[currentFieldIndex] = tmp;
					}
					return tmp;
				}
				// Running out rewinds the pointer, so the next read starts again at the first
				// element.
				reset();
				return NOT_FOUND;
			case REC_RESULT_SET :
				muteRecordToObjectArray();
				return getCurrentField();
			case REC_EXTENDED :
				Field[] fieldArray = getFieldArray();
				if (currentFieldIndex < fieldArray.length)
					return fieldArray[currentFieldIndex];
				reset();
				return NOT_FOUND;
			default :
				throw new CodedException(-100011,null);
		}
	}
	
	/**
	 * load the values of the result set and switch to an object array record
	 * @throws SQLException
	 */
	private void muteRecordToObjectArray() throws SQLException {
		if (data == null)
			throw new SQLException("ResultSet is null","",-1);
		// From here on the ResultSet is no longer referenced; later counts, sizes and reads use
		// the loaded values.
		data = DBHelper.loadValues((ResultSet)data,null);
		recordType = REC_OBJECT_ARRAY;
	}
	
	/**
	 * marker of an exhausted record
	 */
	private static final Object NOT_FOUND = new byte[0];
	
	/**
	 * return the next leaf value, reading sub records recursively
	 * @param throwException true to throw when there are no more values
	 * @return the value or NOT_FOUND
	 * @throws SQLException
	 */
	private Object getNext(boolean throwException) throws SQLException {
		// NOT_FOUND is compared by identity, so a stored null or any value read never equals it.
		Object value=NOT_FOUND;
		do {
			Object currentField = getCurrentField();
			if(currentField == NOT_FOUND)
				break;
			//read the value of the field
			else if (currentField instanceof Field){
				try {
					// Extended records yield the Field and its value is read from the owner. A
					// null field is returned as a single null value, not as a sub record.
					currentField = ((Field)currentField).get(getFieldsOwner());
				} catch (IllegalAccessException e){
					throw new CodedException(-100009,e.getMessage());
				}
			}
			if (currentField instanceof Record){
				// Sub records are read without throwing, so an exhausted one yields NOT_FOUND and
				// the loop moves on to the next element.
				value = ((Record)currentField).getNext(false);
				if (value != NOT_FOUND)
					break;
				//the sub record is exhausted, move to the next element
				((Record)currentField).reset();
				currentFieldIndex++;
			} else {
				value = currentField;
				currentFieldIndex++;
				break;
			}
		} while (true);
		if (throwException  && value == NOT_FOUND)
			throw new NoMoreValuesException(getClass().getName(),getSize());
		return value;
	}
	
	/**
	 * @return the next value as Bool.valueOf(...)
	 */
	public boolean getBoolean(){
		try {
			return Bool.valueOf(getNext(true));
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * @return the next value as Shrt.valueOf(...)
	 */
	public short getShort(){
		try {
			return Shrt.valueOf(getNext(true));
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * @return the next value as Int.valueOf(...)
	 */
	public int getInt(){
		try {
			return Int.valueOf(getNext(true));
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * @return the next value as Lng.valueOf(...)
	 */
	public long getLong(){
		try {
			return Lng.valueOf(getNext(true));
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * @return the next value as Flt.valueOf(...)
	 */
	public float getFloat(){
		try {
			return Flt.valueOf(getNext(true));
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * @return the next value as Dbl.valueOf(...)
	 */
	public double getDouble(){
		try {
			return Dbl.valueOf(getNext(true));
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * @return the next value as Str.valueOf(...)
	 */
	public String getString(){
		try {
			return Str.valueOf(getNext(true));
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}
	
	public Char getChar(){
		try {
			return Char.valueOf(getNext(true));
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * @return the next value as Blob.valueOf(...)
	 */
	public Blob getBlob() {
		try {
			return Blob.valueOf(getNext(true));
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * @return the next value as Clob.valueOf(...)
	 */
	public Clob getClob() {
		try {
			return (Clob)Clob.valueOf(getNext(true));
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * @return the next value as Date.valueOf(...)
	 */
	public Date getDate() {
		try {
			return Date.valueOf(getNext(true));
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * @return the next value as a datetime compatible object, a Char is returned as a String
	 */
	public Object getDatetime() {
		try {
			Object value = getNext(true);
			if (value == null)
				return null;
			Class valueClass = value.getClass();
			if (valueClass == Lng.CLASS || valueClass == Datetime.CLASS || valueClass == Str.CLASS || valueClass == Time.CLASS || value instanceof java.util.Date)
				return value;
			else if (valueClass == Char.CLASS)
				return ((Char)value).stringValue();
			else
				throw new RuntimeException(new CodedException(-100068,valueClass.getName()));
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	
	public Object getTime() {
		try {
			Object value = getNext(true);
			if (value == null)
				return null;
			Class valueClass = value.getClass();
			if (valueClass == Lng.CLASS || valueClass == Datetime.CLASS || valueClass == Str.CLASS || valueClass == Time.CLASS || value instanceof java.util.Date)
				return value;
			else if (valueClass == Char.CLASS)
				return ((Char)value).stringValue();
			else
				throw new CodedException(-100069,valueClass.getName());
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}
	
	public Object getInterval(){
		try {
			Object value = getNext(true);
			if (value == null)
				return null;
			Class valueClass = value.getClass();
			if (valueClass == Lng.CLASS || valueClass == Interval.CLASS || valueClass == Str.CLASS)
				return value;
			else if (valueClass == Char.CLASS)
				return ((Char)value).stringValue();
			else
				return value.toString(); 
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * @return the next value as Decimal.valueOf(...)
	 */		
	public Decimal getDecimal(){
			try {
				return Decimal.valueOf(getNext(true));
			} catch (SQLException e) {
				throw new RuntimeException(e);
			}
	}
	/**
	 * @return the next value as Decimal.toBigDecimal(...)
	 */
	public BigDecimal getBigDecimal() {
		try {
			return Decimal.toBigDecimal(getNext(true));
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}
	
	public Object getObject(){
		try {
			return getNext(true);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * cache of the record sizes by class
	 */
	static Map sizeCache = Collections.EMPTY_MAP;
	
	/**
	 * max number of entries in sizeCache
	 */
	static int maxCache = 50;
		
	/**
	 * return the values of rec as an array, the size of the array
	 * is the size of a new instance of clazz
	 */
	public static Object[] toArray(Record rec,Class clazz){
		// The map is created on the first call, so that call skips the lookup. Afterwards at most
		// maxCache classes are kept, and the eldest inserted is dropped once there are more than
		// 50.
		synchronized(RECORD_CLASS){
		if (sizeCache == Collections.EMPTY_MAP)
			sizeCache = new LinkedHashMap(){
				protected boolean removeEldestEntry(Map.Entry entry){
					if (size() > maxCache)
						return true;
					return false;
				}
			};
		else {
			Integer s =(Integer)sizeCache.get(clazz);
			if (s != null)
				return toArray(s.intValue(),rec);
		}
		}
		try {
			// The size comes from a fresh instance built with the public no-argument constructor,
			// so the leaf count of clazz must not depend on instance state.
			Object instance = clazz.newInstance();
			Method m = instance.getClass().getMethod("getSize",(Class[])null);
			int size = ((Integer)m.invoke(instance,(Object[])null)).intValue();
			synchronized(RECORD_CLASS){
				sizeCache.put(clazz,new Integer(size));
			}
			return toArray(size,rec);
		} catch (InvocationTargetException e){
			// The exception thrown by getSize is rethrown, not the reflection wrapper.
			throw new RuntimeException(e.getTargetException());
		} catch (NoSuchMethodException e){
			throw new RuntimeException(e);
		} catch (IllegalAccessException e){
			throw new RuntimeException(e);
		} catch (InstantiationException e){
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * return a flat array version of this recod
	 * <b>this method is autoreset</b>
	 * @return the values
	 */
	public Object[] toArray(){
		// Reset before, so the copy starts at the first value, and after, so the record can be
		// read again.
		reset();
		Object[] buf = toArray(getSize(),this);
		reset();
		return buf;
	}
	
	/**
	 * read up to size values from source, I4GLType values are converted to objects
	 */
	static Object[] toArray(int size,Record source){
		Object[] buf = new Object[size];
		int i = 0;
		try { 
			// Reading continues from the source's current pointer. Fewer values leave the trailing
			// slots null, and more values are left unread.
			for (Object value;i < size && (value = source.getNext(false)) != NOT_FOUND;){
				if (value != null && value instanceof I4GLType)
					value = ((I4GLType)value).toObject();
				buf[i++] = value;
			}
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
		return buf;
	}

	/**
	 * initialize all the records of the array
	 */
	public static void initialize(Record... array){
		for (int i=0,len=array.length;i<len;i++)
			array[i].initialize();
	}
	
	/**
	 * initialize all the records of the nested arrays
	 */
	public static void initialize(Object... matrix){
		for (int i=0,len=matrix.length;i<len;i++){
			Object o = matrix[i];
			// Record[] is tested first because a Record[] is also an Object[]; elements of other
			// types are skipped.
			if (o instanceof Record[])
				initialize((Record[])o);
			else if (o instanceof Object[])
				initialize((Object[])o);
		}
	}
	
	/**
	 * allocate the records of the array
	 * @param array
	 * @return the array
	 */
	public static Record[] allocate(Record... array){
		Obj.allocate(array);
		return array;
	}
	
	/**
	 * allocate the records of the nested arrays
	 * @param matrix
	 * @return the matrix
	 */
	public static Object[] allocate(Object... matrix){
		for (int i=0,len=matrix.length;i<len;i++){
			Object o = matrix[i];
			// Record[] is tested first because a Record[] is also an Object[]; elements of other
			// types are skipped.
			if (o instanceof Record[])
				allocate((Record[])o);
			else if (o instanceof Object[])
				allocate((Object[])o);
		}
		return matrix;
	}
	
	/**
	 * copy the source records into the target records
	 * @param target
	 * @param source
	 */
	public static void copy(Record[] target,Record... source){
		// Only the first min(target.length, source.length) pairs are copied; extra targets keep
		// their values.
		for (int i=0,len=Math.min(target.length,source.length);i<len;i++)
			target[i].set(source[i]);
	}
	
	/**
	 * set all the fields of this record to null
	 * @return the <code>this</code>
	 */
	public Record initialize(){
		if (recordType != REC_EXTENDED)
			throw new CodedException(-100014,null);
		Field[] fieldArray = getFieldArray();
		Object owner = getFieldsOwner();
		try{
			for (int i=0,len=fieldArray.length;i<len;i++){
				Field currentField = fieldArray[i];
				Object currentValue = currentField.get(owner);
				if (currentValue instanceof Record){
					((Record)currentValue).initialize();
				}else {
					//a null field is left to the custom handling
					if (currentValue == null)
						customFieldInit(owner,currentField,null,null);
					else if (currentValue instanceof I4GLType){
						((I4GLType)currentValue).setNull();
					} else if (currentValue instanceof Record[])
						initialize((Record[])currentValue);
					else if (currentValue instanceof Object[])
						initialize((Object[])currentValue);
					else {
						// Wrapper fields get the null value of their helper class, except Bool,
						// which becomes false.
						Class currentValueClass = currentValue.getClass();
						if (currentValueClass == Int.CLASS)
							currentField.set(owner,new Integer(Int.getNull()));
						else if (currentValueClass == Str.CLASS)
							currentField.set(owner,Str.getNull());
						else if (currentValueClass == Shrt.CLASS)
							currentField.set(owner,new Short(Shrt.getNull()));
						else if (currentValueClass == Dbl.CLASS)
							currentField.set(owner,new Double(Dbl.getNull()));
						else if (currentValueClass == Flt.CLASS)
							currentField.set(owner,new Float(Flt.getNull()));
						else if (currentValueClass == Lng.CLASS)
							currentField.set(owner,new Long(Lng.getNull()));
						else if (currentValueClass == Bool.CLASS)
							currentField.set(owner,new Boolean(false));
						//fall back to customs
						else customFieldInit(owner,currentField,currentValue,currentValueClass);
					}
				}
				
			}
		}catch (IllegalAccessException e){
			throw new CodedException(-100009,e.getMessage());
		}
		return this;
	}
	
	/**
	 * hook for the fields whose type is not handled by initialize,
	 * by default sets the field to null
	 * @throws IllegalAccessException
	 */
	protected void customFieldInit(
			Object owner, 
			Field currentField, 
			Object currentValue, 
			Class currentValueClass) throws IllegalAccessException{
		// Assigning null fails for primitive fields, so such fields need an override.
		currentField.set(owner,null);
	}

	/**
	 * return the values of this record as a bracketed list
	 * @return the text
	 */
	public String toString2() {
		// The capacity guesses five characters per leaf value.
		StringBuffer buf = new StringBuffer(getSize()*5);
		reset();
		try { 
			// An empty record gives "[]", since the last character is then the opening bracket.
			buf.append('[');
			// getNext(false) ends the loop on NOT_FOUND and has already rewound the record when it
			// runs out.
			for (Object value=null;(value=getNext(false)) != NOT_FOUND;){
				if (value != null && Obj.isNull(value))
					value = "NULL";
				buf.append(value);
				buf.append(',');
			}
			//replace the trailing separator with the closing bracket
			if (buf.charAt(buf.length()-1) == ',')
				buf.setCharAt(buf.length()-1,']');
			else
				buf.append(']');
		} catch (SQLException e) {
			//the text read so far is returned
		} catch (NoMoreValuesException e) {
			//the text read so far is returned
		} finally {
			reset();
		}
		return buf.length() == 0 ? "" : buf.toString();
	}
	
	private void writeObject(ObjectOutputStream out) throws IOException{
		// The ResultSet values are loaded first so only values go into the stream.
		if (recordType == REC_RESULT_SET)
			try {
				muteRecordToObjectArray();
			} catch (SQLException e) {
				throw new WriteAbortedException("SQL exception during write",e);
			}
		else if (this instanceof RecordSubset)
			throw new InvalidClassException("Record subsets can not be serialized");
		out.defaultWriteObject();
		// data is transient and written by hand. An extended record skips it because it holds the
		// cached field array, which is rebuilt after reading since data is then null. The read
		// pointer is transient too, so reading restarts at 0.
		if (recordType != REC_EXTENDED)
			out.writeObject(data);
	}
	
	private void readObject(ObjectInputStream in) throws ClassNotFoundException,IOException{
		in.defaultReadObject();
		// Must mirror writeObject: the defaults first, then data only for non-extended records.
		if (recordType != REC_EXTENDED)
			data = in.readObject();
	}

}
