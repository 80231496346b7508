package com.sap.mw.jco.support;

import com.sap.mw.jco.JCO;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Properties;

/**
 * 
 * A utility RFC test client to test remote RFC functions via the
 * SAP Java Connector. It provides services which are useful in a development and testing
 * environment.
 * 
 */
public class RfcTest {

/***********************************/
 /*    Static utility methods       */
 /***********************************/
 
 /**
 * print stream used for output
 **/
  protected static PrintStream out = System.out;

 /**
 * reader used for user input
 **/
  protected static BufferedReader in =
    new BufferedReader( new InputStreamReader( System.in ) );

 /**
 * reads the specified properties file and returns
 * the containing properties
 * @param file  properties file
 * @return Properties containing properties
 **/
  protected static Properties loadProperties(String file) {
    Properties prop = new Properties();
    try {
      FileInputStream in = null;
      try {
        prop.load(in = new FileInputStream(file));
      } finally {
        in.close();
      }
    } catch (Exception e) {
    }
    
    // Password values in the file are Base64 text and are decoded here to clear text.
    if (prop.containsKey("jco.client.passwd")) {
      prop.setProperty
        ("jco.client.passwd",
         Codec.decode(prop.getProperty("jco.client.passwd")));
    }

   // decode internal password   
    if (prop.containsKey("jco.client.ipasswd")) {
      prop.setProperty
        ("jco.client.ipasswd",
         Codec.decode(prop.getProperty("jco.client.ipasswd")));
    }
             
    return prop;
  }
  
 /**
 * writes the passed properties into the specified file, all but the passwords
 * @param prop  Properties to be stored in file
 * @param file  file to store the properties in
 * @param header comment to be put into the header of the created file
 **/
  protected static void storeProperties(Properties prop,
                                        String file, String header) {
    String passwd = null;
    
    String ipasswd = null;
    
    // Passwords are taken out so the stored file never contains them, and put back afterwards so
    // the caller's Properties end up unchanged, even when writing failed.
    if (prop.containsKey("jco.client.passwd")) {
      passwd = prop.getProperty("jco.client.passwd");
      prop.remove("jco.client.passwd");
    }
    
    if (prop.containsKey("jco.client.ipasswd")) {
      ipasswd = prop.getProperty("jco.client.ipasswd");
      prop.remove("jco.client.ipasswd");
    }
            
    try {
      FileOutputStream out = null; 
      try {
        prop.store
          (out = new FileOutputStream(file), header);
      } finally {
        if (out != null) out.close();
      }
    } catch (Exception e) {
      displayException(e);
    }
    if (passwd != null) {
      prop.setProperty("jco.client.passwd", passwd);
    }
    if (ipasswd != null) {
      prop.setProperty("jco.client.ipasswd", ipasswd);
    }
  }
  
 /**
 * print the question, ask user for an value, read this value and return
 * a default value if user does not provide an another value
 * @param question  question string
 * @param defaultAnswer  default answer string 
 **/
  protected static String ask(String question, String defaultAnswer) {
    String answer = null;
    
    // The default is shown in brackets only when it is not blank; an empty reply returns the
    // default, which may itself be null.
    if (defaultAnswer != null && defaultAnswer.trim().length() > 0) {
      out.print(question + " [" + defaultAnswer +"] :");
    } else {
      out.print(question + " :");
    }
    try {
      answer = in.readLine().trim();
    } catch (IOException ioe) {
      answer = "";
    }
    if (answer.length() == 0) {
        answer = defaultAnswer;
    } 
    return answer;
  }
  
/**
 * print the question, ask user for an value (for example
 * a password), read this value and return a default value if 
 * user does not provide an another value
 * @param question  question string
 * @param defaultAnswer  default answer string 
 **/
  protected static String askSecure(String question, String defaultAnswer) {
    String answer = null;
    String secMsg = "?";
    
    // The default is shown as asterisks of the same length, so only its length is visible.
    if (defaultAnswer != null && defaultAnswer.trim().length() > 0) {
      char[] chars = new char[defaultAnswer.trim().length()];
      java.util.Arrays.fill(chars, '*');
      secMsg = new String(chars);
      out.print(question + " [" + secMsg +"] :");
    } else {
      out.print(question + " :");
    }
    
    try {
      answer = in.readLine().trim();
    } catch (IOException ioe) {
      answer = "";
    }
    if (answer.length() == 0) {
      answer = defaultAnswer;
    } 
    return answer;
  }
    
 /**
 * writes the passed properties into output stream
 * @param prop  Properties to be stored into output stream
 **/
protected static void displayProperties(Properties prop) {
                
               Enumeration keys = prop.keys();                                                    
               while (keys.hasMoreElements()) {                                                   
                   String key = (String)keys.nextElement();
                   // Both password keys are always masked in the listing.
                   if(!key.equals("jco.client.passwd") && !key.equals("jco.client.ipasswd")) {
                   out.println("   " + 
                               key + 
                               " : " + 
                               prop.getProperty(key));
                   }
                   else {
                   out.println("   " + 
                               key + 
                               " : " + 
                                "XXXXXX");
                   }                                                           
               }                                                                                  
           }      
  
 /**
 * print Exceptions and information about them to output stream
 * @param e exception which should be displayed
 **/
  protected static void displayException(Throwable e) {
    if (e instanceof JCO.Exception) {
       out.println("JCO.Exception occured:");
       out.println("   Group:" + 
         ((JCO.Exception)e).getGroup());
       out.println("   Key:" + 
         ((JCO.Exception)e).getKey());
       out.println("   Message:" + 
         ((JCO.Exception)e).getMessage());
    } else {
      out.println(e.getClass().getName() + " occured:");
      out.println("   Message:" + 
         e.getMessage());
    }
  }
  
 /**
 * print the RFC server's state as a string
 * @param state of RFC server
 **/
  protected static String stateToString(int state) {
     StringBuffer str = new StringBuffer();
     // The state is a bit set, so several names can appear at once, e.g. 2 | 8 gives " STARTED
     // LISTENING ".
     if ((state & 1) != 0) {
        str.append(" STOPPED ");
     }
     if ((state & 2) != 0) {
        str.append(" STARTED ");
     }
     if ((state & 8) != 0) {
        str.append(" LISTENING ");
     }
     if ((state & 0x20) != 0) {
        str.append(" TRANSACTION ");
     }
     if ((state & 4) != 0) {
        str.append(" BUSY ");
     }
     return str.toString(); 
  }
  
 /**
 * Base64 encoding and decoding of stored passwords
 **/
  protected static class Codec {
    
    protected static String encode(String clearText) {
      // Null is written as the literal "null" so decode can map it back to null.
      if (clearText == null) return "null";
      try {
        char[] cipherText = com.sap.mw.jco.util.Codecs.Base64.encode
          (clearText.getBytes("UTF8"));
        return new String(cipherText);
      } catch (java.io.UnsupportedEncodingException e) {
        return null;
      }
    }

    protected static String decode(String cipherText) {
      if (cipherText.equals("null")) return null;
      try {
        byte[] clearText = com.sap.mw.jco.util.Codecs.Base64.decode(cipherText);
        return new String(clearText, "UTF8");
      } catch (java.io.UnsupportedEncodingException e) {
        return null; 
      }
    }
  }

/**
 * single line of the TID file: TID and its state
 */

  static class TidEntry{
    String TID;
    String state;
    
    TidEntry(String t, String s){
       TID =  t;
       state = s;
    }
    
    byte [] getBytes(){
     
      try{
         // Each record is a fixed 60-byte line: TID in bytes 0-31, two spaces, state in bytes
         // 34-58 (34 + 25 = 59), newline at byte 59, so a rewrite in place never spills into the
         // next line.
         byte [] bytes = new byte[60];
         Arrays.fill(bytes, (byte)' ');
         System.arraycopy(TID.getBytes("UTF8"),   0, bytes, 0,            TID.length());
         System.arraycopy(state.getBytes("UTF8"), 0, bytes, state_offset, state.length());
         bytes[59] = (byte)'\n';
         return bytes;
      }catch(java.io.UnsupportedEncodingException ex){
        ex.printStackTrace(); 
      }
      return null;
    }
    
    static TidEntry parse(byte [] data){
     
      // Lines starting with '*' are comments, such as the header TidManager writes, and yield no
      // entry.
      if(data[0] == (byte)'*')
         return null;
         
      TidEntry te = new TidEntry(new String(data, 0, tid_length).trim(),   new String(data, state_offset, state_length).trim());
      // A line with an empty TID or empty state counts as no entry.
      return((te.TID.length() > 0) && (te.state.length() > 0)? te: null);
    }
    
    private static final int tid_offset    =  0; 
    private static final int tid_length    = 32;
    private static final int state_offset  = 34;
    private static final int state_length  = 25;  
  }

  static class TidManager{
    private String fileName = null;
    private   File file;
    
    public final static String CHECKED  = "CHECKED";
    public final static String CONFIRMED  = "CONFIRMED";
    public final static String COMMITED  = "COMMITED";
    public final static String ROLLBACKED  = "ROLLBACKED";
    public final static String CREATED  = "CREATED";
    
    TidManager(String fileName){
      this.fileName = fileName;
      file = new File(fileName);
      
      RandomAccessFile raf = null;
      try{
        // The header line is written only when the file is new; an existing file and its records
        // are left untouched.
        if(!file.exists()){
          try{
            raf = new RandomAccessFile(file, "rw");
            raf.write("***   TID-MANAGEMENT FOR TRANSACTIONAL RFC (Server Program)   ***\n".getBytes("UTF8"));
          }
          catch(java.io.IOException ioex){
            System.out.println("Error during file operation: " + ioex.toString());
          }
        }
      }
      finally{
           try{
                   if(raf!=null)raf.close();
                   raf = null;
           }catch(java.io.IOException ioex){
                  System.out.println("Error during file operation: " + ioex.toString());
           }
      }
      
    }
    
    void update_TID(String tid, String state){

      RandomAccessFile raf = null;   
      boolean eof         = false;
      boolean found       = false;
      long offset         = 0;
      byte [] buf = new byte[60];
      try{
        raf = new RandomAccessFile(file, "rw");
        offset = raf.getFilePointer();
        TidEntry tidEntry = null;
        
        while(!eof){
           Arrays.fill(buf, (byte)' ');
           int i = 0;
           try{
             // The start of each line is remembered before reading it, so a matching record can be
             // overwritten in place by seeking back here.
             offset = raf.getFilePointer();

             // The newline is consumed but not stored; bytes past 60 are dropped, and the space
             // fill lets parse trim short lines.
             for(byte b = raf.readByte(); b != (byte)'\n'; b = raf.readByte() )
                 if(i<buf.length) buf[i++] = b;
           }
           catch(EOFException eofe){
             eof = true;
           }

          // On the final pass after end of file the buffer is usually all spaces, which parse
          // rejects because the TID trims to empty.
          tidEntry = TidEntry.parse(buf);
          // The scan does not stop at a match: every line with this TID is rewritten, and after
          // each write the pointer sits at the start of the next line.
          if(tidEntry != null && tidEntry.TID.equals(tid)){
            found = true;
            tidEntry.state = state;
            raf.seek(offset);
            raf.write((new TidEntry(tid,  state)).getBytes());
          }
        } 
        
        // Reaching here means the whole file was read, so the pointer is at the end and the new
        // record is appended.
        if(!found){
          raf.write((new TidEntry(tid,  state)).getBytes());
        }
      }
      catch(java.io.IOException ioex){
        System.out.println("Error during file operation: " + ioex.toString());
      }
      
      finally{
        try{
                if(raf!=null)raf.close();
              raf = null;
              }
               catch(java.io.IOException ioex){
                      System.out.println("Error during file closing: " + ioex.toString());
               }
      }
    }
  }
}
