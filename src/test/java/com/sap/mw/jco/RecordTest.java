/*
 * Builds a small repository by hand and checks, on fresh functions from it, how values convert
 * into typed fields, how bad input and unknown names fail, how table rows and their cursor move,
 * how structures and parameter lists take their fields from the meta data, and how the repository
 * reports unknown functions and missing structures.
 */
package com.sap.mw.jco;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

/** The rules of the data layer: conversions, table rows, structures, parameter lists, the repository. */
public class RecordTest {

  /** A structure with one field of each elementary type, as STFC_STRUCTURE's RFCTEST has. */
  static JCO.MetaData rfctest() {
    // Each offset is the previous offset plus the previous length: 0+8, 8+4, 12+2, 14+3, 17+6,
    // 23+8, giving 31; RFCSTRING has length 0 and adds nothing, so a row is 31 long.
    JCO.MetaData m = new JCO.MetaData("RFCTEST");
    m.addInfo("RFCFLOAT", 7, 8, 0, 0, null, null, 0, null, null);
    m.addInfo("RFCCHAR4", 0, 4, 8, 0, null, null, 0, null, null);
    m.addInfo("RFCINT2", 9, 2, 12, 0, null, null, 0, null, null);
    m.addInfo("RFCHEX3", 4, 3, 14, 0, null, null, 0, null, null);
    m.addInfo("RFCTIME", 3, 6, 17, 0, null, null, 0, null, null);
    m.addInfo("RFCDATE", 1, 8, 23, 0, null, null, 0, null, null);
    m.addInfo("RFCSTRING", 29, 0, 31, 0, null, null, 0, null, null);
    return m;
  }

  /** A function like STFC_STRUCTURE: an import structure, an export structure and a table. */
  static JCO.BasicRepository repository() {
    JCO.BasicRepository repository = new JCO.BasicRepository("TEST");
    repository.addStructureDefinitionToCache(rfctest());
    JCO.MetaData f = new JCO.MetaData("STFC_STRUCTURE");
    // The flag argument picks the parameter list: 1 import, 2 export, 4 table; RFCTEST names the
    // cached structure whose fields the parameter gets.
    f.addInfo("IMPORTSTRUCT", 17, 35, 0, 0, null, null, 1, "RFCTEST", null);
    f.addInfo("ECHOSTRUCT", 17, 35, 0, 0, null, null, 2, "RFCTEST", null);
    f.addInfo("RESPTEXT", 0, 255, 0, 0, null, null, 2, null, null);
    f.addInfo("RFCTABLE", 99, 35, 0, 0, null, null, 4, "RFCTEST", null);
    repository.addFunctionInterfaceToCache(f);
    return repository;
  }

  static JCO.Function function() {
    return new JCO.Function(repository().getFunctionTemplate("STFC_STRUCTURE"));
  }

  @Test
  public void valuesConvertToTheTypeOfTheField() throws Exception {
    JCO.Structure s = function().getImportParameterList().getStructure("IMPORTSTRUCT");

    s.setValue("1000", "RFCINT2");
    assertEquals(1000, s.getInt("RFCINT2"));
    assertEquals(new Integer(1000), s.getValue("RFCINT2"));
    // The fraction is dropped: 1.5 reads back as 1.
    s.setValue(1.5, "RFCINT2");
    assertEquals("1", s.getString("RFCINT2"));

    s.setValue("1E06", "RFCFLOAT");
    assertEquals(1000000.0, s.getDouble("RFCFLOAT"), 0);
    s.setValue(7, "RFCFLOAT");
    assertEquals("7.0", s.getString("RFCFLOAT"));

    // Text longer than the field's length 4 is cut to ABCD.
    s.setValue("ABCDEFG", "RFCCHAR4");
    assertEquals("ABCD", s.getString("RFCCHAR4"));
    s.setValue('X', "RFCCHAR4");
    assertEquals("X", s.getValue("RFCCHAR4"));
    s.setValue(42, "RFCCHAR4");
    assertEquals("42", s.getString("RFCCHAR4"));
    s.setValue("no limit for a string", "RFCSTRING");
    assertEquals("no limit for a string", s.getString("RFCSTRING"));

    s.setValue("19960924", "RFCDATE");
    // A date reads back as a Date parsed from yyyyMMdd and as the same eight digits.
    assertEquals(new SimpleDateFormat("yyyyMMdd").parse("19960924"), s.getValue("RFCDATE"));
    assertEquals("19960924", s.getString("RFCDATE"));
    s.setValue("124500", "RFCTIME");
    assertEquals("124500", s.getString("RFCTIME"));
    Date now = new Date();
    // One Date fills the date field with its day and the time field with its time of day.
    s.setValue(now, "RFCDATE");
    s.setValue(now, "RFCTIME");
    assertEquals(new SimpleDateFormat("yyyyMMdd").format(now), s.getString("RFCDATE"));
    assertEquals(new SimpleDateFormat("HHmmss").format(now), s.getString("RFCTIME"));

    s.setValue(new byte[] {(byte) 0xf1, 0x32}, "RFCHEX3");
    // Two bytes into the three-byte field are padded with a zero byte; the text form is uppercase
    // hex, two digits per byte.
    assertArrayEquals(new byte[] {(byte) 0xf1, 0x32, 0}, (byte[]) s.getValue("RFCHEX3"));
    assertEquals("F13200", s.getString("RFCHEX3"));
    s.setValue("313233", "RFCHEX3");
    assertArrayEquals("123".getBytes(), (byte[]) s.getValue("RFCHEX3"));
  }

  @Test
  public void badValuesAndUnknownFieldsThrow() {
    JCO.Structure s = function().getImportParameterList().getStructure("IMPORTSTRUCT");
    try {
      // Text that is not a number and a month of 13 are both refused with group 111 instead of
      // being stored.
      s.setValue("twelve", "RFCINT2");
      fail();
    } catch (JCO.Exception e) {
      assertEquals(111, e.getGroup());
    }
    try {
      s.setValue("20261399", "RFCDATE");
      fail();
    } catch (JCO.Exception e) {
      assertEquals(111, e.getGroup());
    }
    try {
      // An unknown field name is reported by key.
      s.getString("NO_SUCH_FIELD");
      fail();
    } catch (JCO.Exception e) {
      assertEquals("JCO_ERROR_FIELD_NOT_FOUND", e.getKey());
    }
  }

  @Test
  public void tableRowsAndCursor() {
    JCO.Table t = function().getTableParameterList().getTable("RFCTABLE");
    assertTrue(t.isEmpty());
    // 31 is the row length worked out in rfctest; the 7 columns are its 7 fields.
    assertEquals(31, t.getTabLength());
    assertEquals(7, t.getNumColumns());
    for (int i = 0; i < 3; i++) {
      // appendRow makes the new row current, so each setValue lands in the row just added.
      t.appendRow();
      t.setValue(String.valueOf(i), "RFCCHAR4");
    }
    assertEquals(3, t.getNumRows());
    t.firstRow();
    assertEquals("0", t.getString("RFCCHAR4"));
    assertTrue(t.nextRow());
    assertTrue(t.nextRow());
    assertEquals("2", t.getString("RFCCHAR4"));
    assertFalse(t.nextRow());
    t.setRow(1);
    assertEquals("1", t.getString(1));

    t.appendRows(2);
    assertEquals(5, t.getNumRows());
    // appendRows moves the cursor onto a new, empty row, whose char field reads as an empty
    // string.
    assertEquals("", t.getString("RFCCHAR4"));

    t.deleteAllRows();
    assertTrue(t.isEmpty());
    try {
      // With no rows there is no current row, which is group 121.
      t.getString("RFCCHAR4");
      fail("no current row");
    } catch (JCO.Exception e) {
      assertEquals(121, e.getGroup());
    }
  }

  @Test
  public void copyFromAppendsARowWithTheFieldsOfTheSameName() {
    JCO.Function f = function();
    JCO.Structure s = f.getImportParameterList().getStructure("IMPORTSTRUCT");
    s.setValue("EXT.", "RFCCHAR4");
    s.setValue(10, "RFCINT2");
    JCO.Table t = f.getTableParameterList().getTable("RFCTABLE");
    // Each copyFrom appends one row filled from the structure's fields of the same names, and the
    // cursor is left on a copied row.
    t.copyFrom(s);
    t.copyFrom(s);
    assertEquals(2, t.getNumRows());
    assertEquals("EXT.", t.getString("RFCCHAR4"));
    assertEquals(10, t.getInt("RFCINT2"));
  }

  @Test
  public void structureFieldsComeFromTheMetaDataAndTakeARecord() {
    JCO.Function f = function();
    JCO.Structure in = f.getImportParameterList().getStructure("IMPORTSTRUCT");
    JCO.Structure echo = f.getExportParameterList().getStructure("ECHOSTRUCT");
    // A structure is named after its type RFCTEST, not the parameter IMPORTSTRUCT; field 5 is
    // RFCDATE with type 1.
    assertEquals("RFCTEST", in.getName());
    assertEquals(7, in.getFieldCount());
    assertEquals("RFCDATE", in.getName(5));
    assertEquals(1, in.getType(5));
    // An unset date gives null as its value.
    assertNull(in.getValue("RFCDATE"));
    assertSame(in, f.getImportParameterList().getValue(0));
    assertTrue(f.getImportParameterList().isStructure(0));
    assertTrue(f.getTableParameterList().isTable(0));

    in.setValue("BC", "RFCCHAR4");
    // Setting a structure into a structure parameter copies its values into the existing
    // ECHOSTRUCT, which stays the same object.
    f.getExportParameterList().setValue(in, "ECHOSTRUCT");
    assertEquals("BC", echo.getString("RFCCHAR4"));
    assertSame(echo, f.getExportParameterList().getStructure("ECHOSTRUCT"));

    in.clear();
    assertEquals("", in.getString("RFCCHAR4"));
  }

  @Test
  public void parameterListsAreBuiltFromTheFlags() {
    JCO.Function f = function();
    assertEquals("STFC_STRUCTURE", f.getName());
    assertEquals(1, f.getImportParameterList().getFieldCount());
    assertEquals(2, f.getExportParameterList().getFieldCount());
    assertEquals("RESPTEXT", f.getExportParameterList().getName(1));
    assertEquals(1, f.getTableParameterList().getFieldCount());
    assertEquals(99, f.getTableParameterList().getType(0));
  }

  @Test
  public void repositoryResolvesStructuresFromItsCache() {
    JCO.BasicRepository repository = repository();
    assertNull(repository.getFunctionTemplate("RFC_UNKNOWN"));

    JCO.MetaData f = new JCO.MetaData("Z_MISSING_STRUCTURE");
    // This field names ZNONE, which is not in the cache, so building the template fails with 121.
    f.addInfo("S", 17, 4, 0, 0, null, null, 2, "ZNONE", null);
    repository.addFunctionInterfaceToCache(f);
    try {
      repository.getFunctionTemplate("Z_MISSING_STRUCTURE");
      fail();
    } catch (JCO.Exception e) {
      assertEquals(121, e.getGroup());
    }
  }
}
