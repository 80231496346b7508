/*
 * Holds the field layout of record-like metadata as parallel arrays indexed by field position:
 * name, type code, two byte lengths, decimals and a nested metadata reference. It also holds
 * derived offsets into a Java byte buffer and slot numbers in a separate object-data area. Callers
 * build it with add, which grows every array together through ensureCapacity, derives buffer
 * length and offset from the type code, and resets the cached hash. Name lookups go through a
 * name-to-index map that is rebuilt lazily. lock runs the subclass hook, caches the hash and the
 * map, locks nested metadata and then refuses every further change.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoClassMetaData;
import com.sap.conn.jco.JCoExtendedFieldMetaData;
import com.sap.conn.jco.JCoMetaData;
import com.sap.conn.jco.JCoRecordMetaData;
import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.util.FastStringBuffer;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Subclasses supply onLock and toString(int); every mutator checks isLocked first and throws
 * UnsupportedOperationException once lock has run.
 */
public abstract class AbstractMetaData implements JCoMetaData, Serializable {
   static final long serialVersionUID = 3000220081119L;
   /**
    * Field names; the array length is the current capacity, which may exceed numFields, and
    * ensureCapacity grows the other per-field arrays to the same length.
    */
   protected String[] name;
   /**
    * Per field either null, a record type name String, a JCoRecordMetaData or a JCoClassMetaData;
    * add rejects anything else.
    */
   protected Serializable[] tabMeta;
   /**
    * Row 0 holds the lengths returned by getByteLength, row 1 those returned by
    * getUnicodeByteLength.
    */
   protected int[][] length;
   /**
    * Start of each field in the Java byte buffer: the previous field's offset plus the previous
    * field's buffer length.
    */
   protected int[] boffset;
   /**
    * Bytes a field takes in the Java byte buffer; add sets 0 for fields placed in the object-data
    * area.
    */
   protected int[] blength;
   /**
    * Type codes as named by getJCOTypeString; add stores codes 31 and 32 as 17.
    */
   protected byte[] type;
   /**
    * Only kept for types 2 and 7; add stores 0 for every other type.
    */
   protected byte[] decimals;
   /**
    * Object-data slot numbers are handed out in add order from numOdata.
    */
   protected int[] oindex;
   /**
    * An empty array means no field has a description; the first description passed to add
    * allocates it at full capacity.
    */
   protected String[] description;
   /**
    * Null until the first extended entry is added, then sized like name.
    */
   protected JCoExtendedFieldMetaData[] extendedFieldMetaData;
   protected int numFields;
   /**
    * Count of fields given an object-data slot so far, which is also the next slot number.
    */
   protected int numOdata;
   protected String recName;
   protected String comment;
   /**
    * Built lazily and rebuilt whenever it holds fewer entries than numFields.
    */
   protected HashMap<String, Integer> hashOfIndices;
   protected long lastActiveTimestamp;
   /**
    * Set last in lock; from then on add, copy, ensureCapacity and setName throw.
    */
   private boolean isLocked;
   /**
    * Cleared by lock when a table or structure field still refers to its record type only by name
    * or through DynamicRecordMetaData.
    */
   boolean allTypesResolved;
   /**
    * Cached hashCode result; 0 means not computed yet, which is why add and copy reset it to 0.
    */
   private int hashcode;

   /**
    * Starts with shared empty arrays, so nothing is allocated until ensureCapacity replaces them;
    * length gets its own two-row array holding empty rows. recName is assigned last, from the
    * argument.
    */
   protected AbstractMetaData(String name) {
      this.name = JCoRuntime.EMPTY_STR_ARRAY;
      this.tabMeta = JCoRuntime.EMPTY_SER_ARRAY;
      this.length = new int[][]{JCoRuntime.EMPTY_INT_ARRAY, JCoRuntime.EMPTY_INT_ARRAY};
      this.boffset = JCoRuntime.EMPTY_INT_ARRAY;
      this.blength = JCoRuntime.EMPTY_INT_ARRAY;
      this.type = JCoRuntime.EMPTY_BYTE_ARRAY;
      this.decimals = JCoRuntime.EMPTY_BYTE_ARRAY;
      this.oindex = JCoRuntime.EMPTY_INT_ARRAY;
      this.description = JCoRuntime.EMPTY_STR_ARRAY;
      this.extendedFieldMetaData = null;
      this.numFields = 0;
      this.numOdata = 0;
      this.recName = null;
      this.comment = "";
      this.hashOfIndices = null;
      this.lastActiveTimestamp = 0L;
      this.isLocked = false;
      this.allTypesResolved = true;
      this.hashcode = 0;
      this.recName = name;
   }

   /**
    * Takes over only the source's name and grows capacity to its field count; field entries are
    * not copied here. A locked target throws before the null check, while a null source on an
    * unlocked target is silently ignored.
    */
   protected void copy(JCoMetaData obj) {
      if (this.isLocked) {
         throw new UnsupportedOperationException("The JCoMetaData object " + this.recName + " is already locked. Changing the instance is no longer possible");
      } else if (obj == null) {
         return;
      }
      this.hashcode = 0;
      int num = obj.getFieldCount();
      this.ensureCapacity(num);
      this.recName = obj.getName();
   }

   /**
    * Copies the first meta.numFields entries of every per-field array without growing, so this
    * instance must already have at least that capacity or System.arraycopy throws
    * IndexOutOfBoundsException. Descriptions and extended entries are cloned as whole arrays and
    * replace this instance's own arrays.
    */
   protected void fastCopy(AbstractMetaData meta) {
      this.numFields = meta.numFields;
      this.numOdata = meta.numOdata;
      System.arraycopy(meta.name, 0, this.name, 0, this.numFields);
      System.arraycopy(meta.tabMeta, 0, this.tabMeta, 0, this.numFields);
      System.arraycopy(meta.boffset, 0, this.boffset, 0, this.numFields);
      System.arraycopy(meta.length[0], 0, this.length[0], 0, this.numFields);
      System.arraycopy(meta.length[1], 0, this.length[1], 0, this.numFields);
      System.arraycopy(meta.blength, 0, this.blength, 0, this.numFields);
      System.arraycopy(meta.type, 0, this.type, 0, this.numFields);
      System.arraycopy(meta.decimals, 0, this.decimals, 0, this.numFields);
      System.arraycopy(meta.oindex, 0, this.oindex, 0, this.numFields);
      if (meta.description != null) {
         this.description = meta.description.clone();
      }

      if (meta.extendedFieldMetaData != null) {
         this.extendedFieldMetaData = meta.extendedFieldMetaData.clone();
      }

   }

   /**
    * Appends one field at position numFields. The type code decides the buffer length and, for
    * object-data types, takes the next numOdata slot. Both byte lengths must be non-negative, and
    * the capacity has already grown by the time that check fails.
    */
   protected void add(String fieldName, int fieldType, int nucByteLength, int ucByteLength, int fieldDecimals, String fieldDesc, Object tabMetaData, JCoExtendedFieldMetaData extended) {
      if (this.isLocked) {
         throw new UnsupportedOperationException("The JCoMetaData object " + this.recName + " is already locked. Changing the instance is no longer possible");
      } else {
         this.hashcode = 0;
         // Makes room for the new slot; ensureCapacity allocates exactly the requested size.
         this.ensureCapacity(this.numFields + 1);
         if (ucByteLength >= 0 && nucByteLength >= 0) {
            // -1 marks a field kept in the byte buffer rather than in the object data
            this.oindex[this.numFields] = -1;
            this.length[0][this.numFields] = nucByteLength;
            this.length[1][this.numFields] = ucByteLength;
            // fixed-size types override the given lengths
            switch(fieldType) {
            case 0:
            case 5:
            case 6:
               // Character-like types 0, 5 and 6 take as many buffer bytes as the non-Unicode
               // length.
               this.blength[this.numFields] = nucByteLength;
               break;
            case 1:
               this.blength[this.numFields] = 8;
               break;
            case 2:
            case 4:
               // Half the non-Unicode length, rounded up: a length of 7 gives 7/2 + 7%2 = 3 + 1 =
               // 4 buffer bytes.
               this.blength[this.numFields] = nucByteLength / 2 + nucByteLength % 2;
               break;
            case 3:
               this.blength[this.numFields] = 6;
               break;
            // For types 7 to 10 the given lengths are discarded; the buffer length is half the
            // byte length, except for INT1, where both are 1.
            case 7:
               this.length[0][this.numFields] = 8;
               this.length[1][this.numFields] = 8;
               this.blength[this.numFields] = 4;
               break;
            case 8:
               this.length[0][this.numFields] = 4;
               this.length[1][this.numFields] = 4;
               this.blength[this.numFields] = 2;
               break;
            case 9:
               this.length[0][this.numFields] = 2;
               this.length[1][this.numFields] = 2;
               this.blength[this.numFields] = 1;
               break;
            case 10:
               this.length[0][this.numFields] = 1;
               this.length[1][this.numFields] = 1;
               this.blength[this.numFields] = 1;
               break;
            // ABAPOBJECT and the two box types get 8-byte lengths, no buffer space and the next
            // object-data slot.
            case 16:
            case 31:
            case 32:
               this.blength[this.numFields] = 0;
               this.length[0][this.numFields] = 8;
               this.length[1][this.numFields] = 8;
               this.oindex[this.numFields] = this.numOdata++;
               break;
            // STRUCTURE and TABLE keep the given lengths but live in the object data and need
            // nested metadata; an empty String passes this check and is stored as null below.
            case 17:
            case 99:
               this.blength[this.numFields] = 0;
               this.oindex[this.numFields] = this.numOdata++;
               if (tabMetaData == null) {
                  throw new IllegalArgumentException(new StringBuilder(250).append("metadata equals null is not allowed on field ").append(fieldName).append(" with type ").append(getJCOTypeString(fieldType)).append(" in metadata instance ").append(this.getName()).toString());
               }
               break;
            // DECF16 and DECF34 fix the lengths at 8 and 16, with half as many buffer bytes.
            case 23:
               this.length[0][this.numFields] = 8;
               this.length[1][this.numFields] = 8;
               this.blength[this.numFields] = 4;
               break;
            case 24:
               this.length[0][this.numFields] = 16;
               this.length[1][this.numFields] = 16;
               this.blength[this.numFields] = 8;
               break;
            // STRING and XSTRING get 8-byte lengths, no buffer space and an object-data slot.
            case 29:
            case 30:
               this.length[0][this.numFields] = 8;
               this.length[1][this.numFields] = 8;
               this.blength[this.numFields] = 0;
               this.oindex[this.numFields] = this.numOdata++;
               break;
            // EXCEPTION keeps the given lengths and sets no buffer length, so the slot keeps
            // whatever blength already holds there.
            case 98:
               break;
            // Any other code, including -1 from getJCOType, is rejected before numFields is
            // incremented.
            default:
               throw new IllegalArgumentException("Unknown type " + fieldType + " when trying to add field " + fieldName + " to record " + this.recName);
            }

            this.name[this.numFields] = fieldName;
            // Nested metadata objects are stored as given; a String is stored as a name, with an
            // empty name becoming null; any other object type is rejected.
            if (tabMetaData != null && !(tabMetaData instanceof JCoRecordMetaData) && !(tabMetaData instanceof JCoClassMetaData)) {
               if (!(tabMetaData instanceof String)) {
                  throw new IllegalArgumentException((new FastStringBuffer(250)).append("The type of meta data for field ").append(fieldName).append(" (type ").append(tabMetaData.getClass().getName()).append(") is not allowed. Allowed types are String, JCoRecordMetaData, and JCoClassMetaData").toString());
               }

               String stringMeta = (String)tabMetaData;
               this.tabMeta[this.numFields] = stringMeta.length() == 0 ? null : stringMeta;
            } else {
               this.tabMeta[this.numFields] = (Serializable)tabMetaData;
            }

            // Box types share the STRUCTURE code once their object-data slot is taken, so getType,
            // isStructure and getClassNameOfField treat them as 17.
            if (fieldType == 31 || fieldType == 32) {
               fieldType = 17;
            }

            this.type[this.numFields] = (byte)fieldType;
            // Decimals are only kept for BCD (2) and FLOAT (7); for example, a CHAR field added
            // with 3 decimals stores 0.
            this.decimals[this.numFields] = (byte)(fieldType != 2 && fieldType != 7 ? 0 : fieldDecimals);
            if (fieldDesc != null) {
               // The first description allocates at the current capacity; ensureCapacity keeps it
               // in step afterwards.
               if (this.description.length == 0) {
                  this.description = new String[this.name.length];
               }

               this.description[this.numFields] = fieldDesc;
            }

            if (extended != null) {
               if (this.extendedFieldMetaData == null) {
                  this.extendedFieldMetaData = new JCoExtendedFieldMetaData[this.name.length];
               }

               this.extendedFieldMetaData[this.numFields] = extended;
            }

            // The field is counted before its offset is computed, so the first field keeps the 0
            // of the freshly allocated array. For example, buffer lengths 4 and 8 give the third
            // field offset 0 + 4 + 8 = 12.
            ++this.numFields;
            if (this.numFields > 1) {
               this.boffset[this.numFields - 1] = this.boffset[this.numFields - 2] + this.blength[this.numFields - 2];
            }

         } else {
            // Rejected lengths leave numFields unchanged.
            throw new IllegalArgumentException(new StringBuilder(250).append("the field lengths have to be positive [nucByteLength=").append(nucByteLength).append(", ucByteLength=").append(ucByteLength).append("]").toString());
         }
      }
   }

   /**
    * Builds a fresh map from the first numFields names; a duplicate name maps to its last index.
    * The initial map size depends on capacity: for example, a capacity of 10 is under 21 and gives
    * 29. The condition is checked again inside the synchronized block, so a second caller waiting
    * there skips the rebuild.
    */
   private void rebuildIndices() {
      synchronized(this.name) {
         if (this.hashOfIndices == null || this.hashOfIndices.size() < this.numFields) {
            int hashMapSize = this.name.length < 4 ? 5 : (this.name.length < 8 ? 11 : (this.name.length < 21 ? 29 : (this.name.length < 35 ? 47 : 89)));
            this.hashOfIndices = new HashMap<>(hashMapSize);

            for(int i = 0; i < this.numFields; ++i) {
               this.hashOfIndices.put(this.name[i], new Integer(i));
            }

         }
      }
   }

   /**
    * Valid indices run from 0 to numFields - 1; spare slots beyond numFields are rejected even
    * though the arrays have room for them.
    */
   protected void checkIndex(int index) {
      if (index < 0 || index >= this.numFields) {
         throw new IndexOutOfBoundsException((new FastStringBuffer(150)).append("Index [").append(index).append("] ouf of bounds.").append("The metadata '").append(this.recName).append("' contains ").append(this.numFields).append(" fields").toString());
      }
   }

   /**
    * Replaces every per-field array with one of exactly the requested length, copying only the
    * first numFields entries; a request not above the current capacity changes nothing.
    * Descriptions are grown only when they exist, so an empty array still means none. A locked
    * instance throws even when no growth is needed.
    */
   protected void ensureCapacity(int capacity) {
      if (this.isLocked) {
         throw new UnsupportedOperationException("The JCoMetaData object " + this.recName + " is already locked. Changing it is no longer possible");
      } else if (this.name.length >= capacity) {
         return;
      }

      String[] old_name = this.name;
      this.name = new String[capacity];
      System.arraycopy(old_name, 0, this.name, 0, this.numFields);
      Serializable[] oldTabMeta = this.tabMeta;
      this.tabMeta = new Serializable[capacity];
      System.arraycopy(oldTabMeta, 0, this.tabMeta, 0, this.numFields);
      int[] oldBoffset = this.boffset;
      this.boffset = new int[capacity];
      System.arraycopy(oldBoffset, 0, this.boffset, 0, this.numFields);
      int[][] oldLength = this.length;
      this.length = new int[2][capacity];
      System.arraycopy(oldLength[0], 0, this.length[0], 0, this.numFields);
      System.arraycopy(oldLength[1], 0, this.length[1], 0, this.numFields);
      int[] oldBlength = this.blength;
      this.blength = new int[capacity];
      System.arraycopy(oldBlength, 0, this.blength, 0, this.numFields);
      byte[] oldType = this.type;
      this.type = new byte[capacity];
      System.arraycopy(oldType, 0, this.type, 0, this.numFields);
      byte[] oldDecimals = this.decimals;
      this.decimals = new byte[capacity];
      System.arraycopy(oldDecimals, 0, this.decimals, 0, this.numFields);
      int[] oldOindex = this.oindex;
      this.oindex = new int[capacity];
      System.arraycopy(oldOindex, 0, this.oindex, 0, this.numFields);
      if (this.description.length > 0) {
         String[] old_description = this.description;
         this.description = new String[capacity];
         System.arraycopy(old_description, 0, this.description, 0, this.numFields);
      }

      if (this.extendedFieldMetaData != null) {
         JCoExtendedFieldMetaData[] oldExtendedFieldMetaData = this.extendedFieldMetaData;
         this.extendedFieldMetaData = new JCoExtendedFieldMetaData[capacity];
         System.arraycopy(oldExtendedFieldMetaData, 0, this.extendedFieldMetaData, 0, this.numFields);
      }

   }

   /**
    * Refreshes the map only while unlocked and relies on lock having built it otherwise; an
    * unknown name throws JCoRuntimeException with code 127 instead of returning -1.
    */
   public final int indexOf(String fieldName) {
      if (!this.isLocked && (this.hashOfIndices == null || this.hashOfIndices.size() < this.numFields)) {
         this.rebuildIndices();
      }

      Integer idx = this.hashOfIndices.get(fieldName);
      if (idx != null) {
         return idx;
      } else {
         throw new JCoRuntimeException(127, "JCO_ERROR_FIELD_NOT_FOUND ", (new FastStringBuffer(150)).append("Field ").append(fieldName).append(" not a member of ").append(this.recName).toString());
      }
   }

   /**
    * Uses the map as it stands, without a refresh, and returns -1 for an unknown name; the map
    * must already exist, as it does after lock.
    */
   final int indexOfField(String fieldName) {
      Integer idx = this.hashOfIndices.get(fieldName);
      if (idx != null) {
         return idx;
      } else {
         return -1;
      }
   }

   /**
    * Same refresh rule as indexOf, but an unknown name gives false instead of an exception.
    */
   public final boolean hasField(String fieldName) {
      if (!this.isLocked && (this.hashOfIndices == null || this.hashOfIndices.size() < this.numFields)) {
         this.rebuildIndices();
      }

      return this.hashOfIndices.containsKey(fieldName);
   }

   public final String getName() {
      return this.recName;
   }

   public final int getFieldCount() {
      return this.numFields;
   }

   public String getName(int index) {
      this.checkIndex(index);
      return this.name[index];
   }

   /**
    * Returns the stored name for a reference given by name, the nested metadata's own name for a
    * JCoMetaData, and null when nothing usable is stored.
    */
   public String getRecordTypeName(int index) {
      this.checkIndex(index);
      if (this.tabMeta[index] instanceof String) {
         return (String)this.tabMeta[index];
      } else {
         return this.tabMeta[index] instanceof JCoMetaData ? ((JCoMetaData)this.tabMeta[index]).getName() : null;
      }
   }

   public String getRecordTypeName(String fieldName) {
      return this.getRecordTypeName(this.indexOf(fieldName));
   }

   /**
    * Null when the field refers to its record type only by name or holds other metadata.
    */
   public JCoRecordMetaData getRecordMetaData(int index) {
      this.checkIndex(index);
      return this.tabMeta[index] instanceof JCoRecordMetaData ? (JCoRecordMetaData)this.tabMeta[index] : null;
   }

   public JCoClassMetaData getClassMetaData(String fieldName) {
      return this.getClassMetaData(this.indexOf(fieldName));
   }

   public JCoClassMetaData getClassMetaData(int index) {
      this.checkIndex(index);
      return this.tabMeta[index] instanceof JCoClassMetaData ? (JCoClassMetaData)this.tabMeta[index] : null;
   }

   public JCoRecordMetaData getRecordMetaData(String fieldName) {
      return this.getRecordMetaData(this.indexOf(fieldName));
   }

   /**
    * Null for every field until some field gets an extended entry.
    */
   public JCoExtendedFieldMetaData getExtendedFieldMetaData(int index) {
      this.checkIndex(index);
      return this.extendedFieldMetaData == null ? null : this.extendedFieldMetaData[index];
   }

   public JCoExtendedFieldMetaData getExtendedFieldMetaData(String fieldName) {
      return this.extendedFieldMetaData == null ? null : this.extendedFieldMetaData[this.indexOf(fieldName)];
   }

   public int getUnicodeByteLength(int index) {
      this.checkIndex(index);
      return this.length[1][index];
   }

   public int getUnicodeByteLength(String fieldName) {
      return this.length[1][this.indexOf(fieldName)];
   }

   public int getByteLength(int index) {
      this.checkIndex(index);
      return this.length[0][index];
   }

   public int getByteLength(String fieldName) {
      return this.length[0][this.indexOf(fieldName)];
   }

   /**
    * Type 5, the object-data types 17 and 29 to 32, and 99 report 0; every other code, listed or
    * not, reports the non-Unicode byte length. For example, a BCD field added with lengths 7 and
    * 14 reports 7.
    */
   public int getLength(int index) {
      this.checkIndex(index);
      switch(this.type[index]) {
      case 5:
      case 17:
      case 29:
      case 30:
      case 31:
      case 32:
      case 99:
         return 0;
      case 6:
      case 7:
      case 8:
      case 9:
      case 10:
      case 11:
      case 12:
      case 13:
      case 14:
      case 15:
      case 16:
      case 18:
      case 19:
      case 20:
      case 21:
      case 22:
      case 23:
      case 24:
      case 25:
      case 26:
      case 27:
      case 28:
      default:
         return this.getByteLength(index);
      }
   }

   public int getLength(String fieldName) {
      return this.getLength(this.indexOf(fieldName));
   }

   public int getType(int index) {
      this.checkIndex(index);
      return this.type[index];
   }

   public int getType(String fieldName) {
      return this.type[this.indexOf(fieldName)];
   }

   public String getTypeAsString(int index) {
      return getJCOTypeString(this.getType(index));
   }

   public String getTypeAsString(String fieldName) {
      return getJCOTypeString(this.getType(fieldName));
   }

   public int getDecimals(int index) {
      this.checkIndex(index);
      return this.decimals[index];
   }

   public int getDecimals(String fieldName) {
      return this.decimals[this.indexOf(fieldName)];
   }

   /**
    * Null for every field when no description was ever added, and null for fields added without
    * one.
    */
   public String getDescription(int index) {
      this.checkIndex(index);
      return this.description.length == 0 ? null : this.description[index];
   }

   public String getDescription(String field_name) {
      return this.getDescription(this.indexOf(field_name));
   }

   /**
    * add stored box fields as 17, so they count as structures here too.
    */
   public boolean isStructure(int index) {
      this.checkIndex(index);
      return this.type[index] == JCoMetaData.TYPE_STRUCTURE;
   }

   public boolean isStructure(String field_name) {
      return this.isStructure(this.indexOf(field_name));
   }

   /**
    * Delegates to the nested record metadata; a field holding only a type name, or no record
    * metadata, reports false.
    */
   public boolean isNestedType1Structure(int index) {
      this.checkIndex(index);
      JCoRecordMetaData recordMetaData = this.getRecordMetaData(index);
      return recordMetaData == null ? false : recordMetaData.isNestedType1Structure();
   }

   /**
    * Hook that lock runs first, while the instance is still unlocked.
    */
   protected abstract void onLock();

   public boolean isNestedType1Structure(String field_name) {
      return this.isNestedType1Structure(this.indexOf(field_name));
   }

   public boolean isTable(int index) {
      this.checkIndex(index);
      return this.type[index] == JCoMetaData.TYPE_TABLE;
   }

   public boolean isTable(String field_name) {
      return this.type[this.indexOf(field_name)] == JCoMetaData.TYPE_TABLE;
   }

   public boolean isAbapObject(String fieldName) {
      return this.type[this.indexOf(fieldName)] == JCoMetaData.TYPE_ABAPOBJECT;
   }

   public boolean isAbapObject(int index) {
      this.checkIndex(index);
      return this.type[index] == JCoMetaData.TYPE_ABAPOBJECT;
   }

   /**
    * Compares field by field against any JCoMetaData through its public getters, so a different
    * implementation can be equal. Record type names are compared only for structures and tables,
    * by value, with two nulls counting as equal. The record name, descriptions and extended
    * metadata are ignored.
    */
   public boolean equals(Object obj) {
      if (obj != null && obj instanceof JCoMetaData) {
         JCoMetaData m = (JCoMetaData)obj;
         if (this.numFields != m.getFieldCount()) {
            return false;
         } else {
            for(int i = 0; i < this.numFields; ++i) {
               if (this.type[i] != m.getType(i)) {
                  return false;
               }

               if (this.length[1][i] != m.getUnicodeByteLength(i)) {
                  return false;
               }

               if (this.length[0][i] != m.getByteLength(i)) {
                  return false;
               }

               if (!this.name[i].equals(m.getName(i))) {
                  return false;
               }

               if (this.decimals[i] != m.getDecimals(i)) {
                  return false;
               }

               if (this.type[i] == JCoMetaData.TYPE_STRUCTURE || this.type[i] == JCoMetaData.TYPE_TABLE) {
                  String o1 = this.getRecordTypeName(i);
                  String o2 = m.getRecordTypeName(i);
                  if (o1 != null && o2 != null) {
                     if (!o1.equals(o2)) {
                        return false;
                     }
                  } else if (o1 != o2) {
                     return false;
                  }
               }
            }

            return true;
         }
      } else {
         return false;
      }
   }

   /**
    * Mixes the same per-field values that equals compares, skipping lengths that are not positive.
    * The result is cached until add or copy resets it. With no fields the result is 0.
    */
   public int hashCode() {
      if (this.hashcode == 0) {
         for(int i = 0; i < this.numFields; ++i) {
            this.hashcode = 31 * this.hashcode + this.type[i];
            if (this.length[0][i] > 0) {
               this.hashcode = 31 * this.hashcode + this.length[0][i];
            }

            if (this.length[1][i] > 0) {
               this.hashcode = 31 * this.hashcode + this.length[1][i];
            }

            this.hashcode = 31 * this.hashcode + this.name[i].hashCode();
            this.hashcode = 31 * this.hashcode + this.decimals[i];
            if (this.type[i] == JCoMetaData.TYPE_STRUCTURE || this.type[i] == JCoMetaData.TYPE_TABLE) {
               String recordName = this.getRecordTypeName(i);
               this.hashcode = 31 * this.hashcode + (recordName == null ? 0 : recordName.hashCode());
            }
         }
      }

      return this.hashcode;
   }

   /**
    * Maps a one-character type code to the numeric type. '*' and '+' both give 16, 'u' and 'v'
    * both give 17, and an unknown character gives -1, which add rejects.
    */
   protected static int getJCOType(char type) {
      switch(type) {
      case '*':
         return 16;
      case '+':
         return 16;
      case 'a':
         return 23;
      case 'b':
         return 10;
      case 'e':
         return 24;
      case 's':
         return 9;
      case 'C':
         return 0;
      case 'D':
         return 1;
      case 'E':
         return 98;
      case 'F':
         return 7;
      case 'I':
         return 8;
      case 'N':
         return 6;
      case 'P':
         return 2;
      case 'T':
         return 3;
      case 'X':
         return 4;
      case 'g':
         return 29;
      case 'h':
         return 99;
      case 'j':
         return 31;
      case 'k':
         return 32;
      case 'u':
         return 17;
      case 'v':
         return 17;
      case 'y':
         return 30;
      default:
         return -1;
      }
   }

   /**
    * Reverse mapping with one character per code, so 'v' becomes 17 and comes back as 'u';
    * unlisted codes such as 5 fall back to 'C'.
    */
   protected static char getJCOTypeChar(int type) {
      switch(type) {
      case 0:
         return 'C';
      case 1:
         return 'D';
      case 2:
         return 'P';
      case 3:
         return 'T';
      case 4:
         return 'X';
      case 6:
         return 'N';
      case 7:
         return 'F';
      case 8:
         return 'I';
      case 9:
         return 's';
      case 10:
         return 'b';
      case 16:
         return '*';
      case 17:
         return 'u';
      case 23:
         return 'a';
      case 24:
         return 'e';
      case 29:
         return 'g';
      case 30:
         return 'y';
      case 31:
         return 'j';
      case 32:
         return 'k';
      case 98:
         return 'E';
      case 99:
         return 'h';
      default:
         return 'C';
      }
   }

   /**
    * Unlisted codes, including 5 and -1, fall back to "CHAR"; add uses this text in its error
    * messages.
    */
   public static String getJCOTypeString(int type) {
      switch(type) {
      case 0:
         return "CHAR";
      case 1:
         return "DATE";
      case 2:
         return "BCD";
      case 3:
         return "TIME";
      case 4:
         return "BYTE";
      case 6:
         return "NUM";
      case 7:
         return "FLOAT";
      case 8:
         return "INT";
      case 9:
         return "INT2";
      case 10:
         return "INT1";
      case 16:
         return "ABAPOBJECT";
      case 17:
         return "STRUCTURE";
      case 23:
         return "DECF16";
      case 24:
         return "DECF34";
      case 29:
         return "STRING";
      case 30:
         return "XSTRING";
      case 31:
         return "BOX";
      case 32:
         return "GENERIC_BOX";
      case 98:
         return "EXCEPTION";
      case 99:
         return "TABLE";
      default:
         return "CHAR";
      }
   }

   public final String getClassNameOfField(String fieldName) {
      return this.getClassNameOfField(this.indexOf(fieldName));
   }

   /**
    * Reads the type array directly, without the numFields check that the other index getters make.
    * Box codes map to JCoStructure like STRUCTURE, and any code without its own case gives
    * java.lang.Object.
    */
   public final String getClassNameOfField(int index) {
      int t = this.type[index];
      switch(t) {
      case 0:
      case 6:
      case 29:
         return "java.lang.String";
      case 1:
      case 3:
         return "java.util.Date";
      case 2:
      case 23:
      case 24:
         return "java.math.BigDecimal";
      case 4:
      case 30:
         return "byte[]";
      case 5:
      case 11:
      case 12:
      case 13:
      case 14:
      case 15:
      case 16:
      case 18:
      case 19:
      case 20:
      case 21:
      case 22:
      case 25:
      case 26:
      case 27:
      case 28:
      default:
         return "java.lang.Object";
      case 7:
         return "java.lang.Double";
      case 8:
      case 9:
      case 10:
         return "java.lang.Integer";
      case 17:
      case 31:
      case 32:
         return "com.sap.conn.jco.JCoStructure";
      case 99:
         return "com.sap.conn.jco.JCoTable";
      }
   }

   /**
    * Delegates to the subclass with no indentation.
    */
   public String toString() {
      return this.toString(0);
   }

   protected abstract String toString(int indent);

   /**
    * Padding helper for the subclasses' indented toString output.
    */
   protected void appendBlanks(StringBuilder sb, int n) {
      for(int i = 0; i < n; ++i) {
         sb.append(' ');
      }

   }

   public final boolean isLocked() {
      return this.isLocked;
   }

   /**
    * A second call returns at once.
    */
   public final void lock() {
      if (this.isLocked()) {
         return;
      }
      this.onLock();
      // Caches the hash now; once locked, add and copy can no longer reset it.
      this.hashCode();
      // Builds the name map here, because indexOf and hasField stop refreshing it once the
      // instance is locked.
      if (this.hashOfIndices == null || this.hashOfIndices.size() < this.numFields) {
         this.rebuildIndices();
      }

      this.allTypesResolved = true;
      if (this.tabMeta != null) {
         // Scans the whole capacity; spare slots in freshly grown arrays hold type 0 and are
         // skipped.
         for(int i = 0; i < this.tabMeta.length; ++i) {
            if (this.type[i] == JCoMetaData.TYPE_TABLE || this.type[i] == JCoMetaData.TYPE_STRUCTURE) {
               if (this.tabMeta[i] instanceof DynamicRecordMetaData) {
                  this.allTypesResolved = false;
               } else if (this.tabMeta[i] instanceof String) {
                  this.allTypesResolved = false;
               }

               // Locks nested metadata recursively, so locking a record also freezes the record
               // types it refers to.
               if (this.tabMeta[i] instanceof JCoMetaData) {
                  ((JCoMetaData)this.tabMeta[i]).lock();
               }
            }
         }
      }

      // Set last, so onLock, hashCode and rebuildIndices above still run as on an unlocked
      // instance.
      this.isLocked = true;
   }

   /**
    * Returns the value add derived from the type; there is no bounds check against numFields.
    */
   public int getJavaBufferLength(int index) {
      return this.blength[index];
   }

   public int getJavaBufferOffset(int index) {
      return this.boffset[index];
   }

   /**
    * Renames only while unlocked; hashCode does not use the record name, so the cached hash stays
    * valid.
    */
   public void setName(String name) {
      if (this.isLocked) {
         throw new UnsupportedOperationException("The JCoMetaData object " + this.recName + " is already locked. Changing the instance is no longer possible");
      } else {
         this.recName = name;
      }
   }
}
