package com.sap.mw.jco.util;

import com.sap.mw.jco.About;
import com.sap.mw.jco.JCO;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/** This class enables the tracing of the JCO engine. It is a singleton, which
 *  is started by the <code>start</code> method.
 *  <br>
 *  The <code>TraceWriter</code> can be stoped by the <code>stop</code> method.
 *  After this call it is possible to start a new trace to a new file (calling the
 *  procedure <code>start</code> again).
 *  <br>
 *  The trace goes to <code>stdout</code>, <code>stderr</code> or to a file
 *  JCO&lt;yyMMdd&gt;_&lt;HHmmssSSS&gt;.trc in the given directory. When the trace file
 *  grows beyond 100 MB, the trace continues in a new file with a running number
 *  appended to the base name.
 */
public class TraceWriter implements JCO.TraceListener 
{
                                ///////////////
                                //  C T R E  //
                                ///////////////

     private TraceWriter() {
     super();
  }

                                /////////////////////////
                                //  M E M B E R   S E C //
                                /////////////////////////

    private final static String CRLF = System.getProperty("line.separator");
	private File traceFile = null;

    /** Trace output writer. */
    private Writer traceWriter = null;

     /** Output format for the TimePart of each line */
     private DateFormat fTime = new SimpleDateFormat("HH':'mm':'ss':'SSS"); 

                               ///////////////////
                               //  S T A T I C  //
                               ///////////////////
 
	/** The single object of this trace. */
	private static TraceWriter self = null;
	private static String baseTraceFileName = null;
	private static int files_count = 0;
	/**
	 * 100*1024*1024 = 104,857,600 bytes.
	 */
	private static final int MAX_TRACE_FILE_LENGTH = 100*1024*1024; // 100 MB

	/**
	 * Guards the singleton in start and stop. Writing itself locks on the instance.
	 */
	private static Object mutex = new Object();

    /** Start the external tracing to writer.
 	 *  @param path <code>"stdout"</code> (also used for <code>null</code>),
 	 *  <code>"stderr"</code> or the directory name of the trace file
     */
    public static void start(String path)
    {
		synchronized (mutex) {
			if (self == null)
				self = new TraceWriter();

			self.setPath(path);
		}
    }

	private void setPath(String path)
	{
		// With a running trace, a null path keeps the current output. Only a non-null path
		// switches to a new destination.
		if ((traceWriter != null) && (path != null))
		{
			synchronized (this)
			{
				// close the trace file and create new writer to a new floder
				if (traceFile != null) try { traceWriter.close(); } catch (IOException exc) {/* Do Nothing */}
				traceWriter = createTraceWriter(path);
			}
			// prints the About information into the trace
			writeInfo();
		}
		else if (traceWriter == null)
		{
			traceWriter = createTraceWriter(path);
			// prints the About information into the trace
			writeInfo();
			// The listener is registered only when the first writer is created, so calling start
			// again on a live instance does not add it twice.
			JCO.addTraceListener(this);
		}
	}

	private static final String LF = System.getProperty("line.separator");
	/**
 	 *  Stops the external tracing. No effect if the trace
	 *  was not previously started.
     */
    public static void stop()
    {
		synchronized (mutex) {
	        if (self == null)
			{
				return;
			}

            // Unregistering comes before closing, so no further trace calls reach the closed
            // writer.
            JCO.removeTraceListener(self);

            if(self.traceWriter != null) {
                // stdout and stderr stay open
                try { if (self.traceFile != null) self.traceWriter.close(); else self.traceWriter.flush(); } catch (Exception exc) {/* Do Nothing */}
            }
		// Clearing the singleton lets the next start create a fresh instance and register it
		// again.
		self = null;
	}
    }

	public void trace(int severity, String text)
	{
	    try
	    {
			synchronized (this)
			{
		        // Rollover only applies to file traces, and size is checked before each line is
		        // written, so a file can pass the limit by the one line that crosses it.
		        if( (null != traceFile) && ( traceFile.length()
						   > MAX_TRACE_FILE_LENGTH) )
		        {
		            traceWriter.close();
		            StringBuffer traceName = new StringBuffer(baseTraceFileName);
		            traceName.append('.');
		            // Pre-increment makes the first rollover file "<base>.1.trc", then
		            // "<base>.2.trc". The counter is static and never reset, so numbering
		            // continues across start calls.
		            traceName.append(++files_count);
				traceName.append(".trc");
		            traceFile = new File(traceName.toString());
			    	traceWriter = createNewFile(traceFile);
	        }

                // write thread-name and out-time-string
                traceWriter.write(Thread.currentThread().getName());
                traceWriter.write(" [");
                // The shared SimpleDateFormat is not thread-safe, so it is only used while holding
                // the instance lock.
                traceWriter.write(fTime.format(new Date()));
                traceWriter.write("]");
                // write trace text itself
                traceWriter.write(": ");
                traceWriter.write(text);
                traceWriter.write(CRLF);
                    traceWriter.flush();
	    }
		}
		catch (IOException exc)
		{
			// I/O failures reach the caller as an unchecked exception, because the listener method
			// does not declare IOException.
			throw new RuntimeException("TraceWriter.trace(): " + exc.toString());
	    }
	}

	private Writer createNewFile(File traceFile)
	{
		Writer writer = null;
		try
		{
			FileOutputStream fsOut = new FileOutputStream(traceFile);
			// Write UTF8 file header.
			try {
                // Write BOM
                writer = new OutputStreamWriter(fsOut, "UTF8");
                // The BOM bytes go straight to the file stream before any text passes through the
                // writer, so they land at the start of the file, ahead of the writer's first
                // output.
                DataOutputStream dataStream = new DataOutputStream(fsOut);
                dataStream.write((byte)0xef);
                dataStream.write((byte)0xbb);
                dataStream.write((byte)0xbf);
                fsOut.flush();
            } catch (UnsupportedEncodingException exc) {
                // ignore exception. you should not get this exception.
                // but if you get then do not write UTF8 header.
                writer = new OutputStreamWriter(new FileOutputStream(traceFile));
            }
        }
        catch (IOException exc)
        {
            throw new RuntimeException("JCO-TraceWriter: cannot open trace file ["
                                + traceFile.getAbsolutePath() + "]");
        }
        return writer;
    }

    private Writer createTraceWriter(String traceOut)
    {
        Writer writer = null;
        // Reset first, so a stdout or stderr trace never keeps a stale file, and rollover stays
        // off for it.
        traceFile = null; // By default we do not write to a file

        if (traceOut == null)
            traceOut = "stdout";

        if (traceOut.equals("stdout"))
        {
            writer = new OutputStreamWriter(System.out);
        }
        else if (traceOut.equals("stderr"))
        {
	    writer = new OutputStreamWriter(System.err);
        }
        else
        {
            // we assume here a directory name of the type: <PATH>
            // build JCO<yyMMdd>_<HHmmssSSS>.trc name
	    File dir = new File(traceOut);
	    // Anything that is not an existing directory falls back to the current directory.
	    if (!dir.isDirectory())
		traceOut = "."; // Here we actually use the current directory

	    DateFormat fFileName = new SimpleDateFormat("'JCO'yyMMdd'_'HHmmssSSS");
	    StringBuffer traceName = new StringBuffer(traceOut).append(File.separator).append(fFileName.format(new Date()));
	    // The base name is stored without ".trc" so rollover can append ".<n>.trc" to it.
	    baseTraceFileName = traceName.toString();
            traceName.append(".trc");
            traceFile = new File(traceName.toString());
	writer = createNewFile(traceFile);
    }

	return writer;
    }

	private void writeInfo()
	{
		if(null == traceWriter)
			return;

		/* Prints About Information  */
    	About aboutPrint = new About();
    	aboutPrint.printTo(new PrintWriter(traceWriter));
        // This call's flush also pushes out the About text written through the PrintWriter, which
        // has no buffer of its own.
        trace(0, "********************  " + new java.util.Date() + "   ***************************");
	}

    /** Closes the trace writer of a trace file. */
    protected void finalize()
    {
        // Only file writers are closed, never the System streams.
        if (traceWriter != null && traceFile != null) {
            try { traceWriter.close(); } catch (Exception exc) {/* Do Nothing */}
        }
    }

    private static final char[] HEX = {'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'};

    /** Returns a string containing the hex and ascii representation of the specified char array.
     *  Each line holds an 8-digit offset, the hex values and the ascii representation of 20 chars.
     */
    public static String dumpContent(char[] charArray)
    {
		// A null array dumps as an empty string.
		return  dumpContent(charArray, true, (charArray == null) ? 0 : charArray.length);
	}

	/**
     * @param charArray
	 * @param withHexLine:
	 * if <code>true</code>, the output appear between the bleft side numbers
	 * and the Asci representation of the data.
	 * if <code>false</code>, has no hex line,
	 * @param maxLength
	 * the maximum index in charArray up to which to output data.
	 * Can be used to partialy print out the data.  If maxLength is
	 * not in the range of charArray, then it prints out until the
	 * end of charArray.
	 * @return
	 * String containing hex and ascii representation of the charArray
	 */
	public static String dumpContent(char[] charArray, boolean withHexLine, int maxLength)
	{
		if(charArray == null)
			charArray = new char[0];

		// A negative or too large maxLength dumps the whole array.
		if(maxLength < 0 || maxLength > charArray.length)
			maxLength = charArray.length;

		StringBuffer bfContent = new StringBuffer();
		int[] numbers = new int[8];
		char[] hexLine = new char[20*4];

		for (int i=0 ; i < maxLength; i += 20) {
			bfContent.append("|");
			/*
			 * calculate current digits
			 */
			for (int k=0; k<8; k++)
				numbers[k] = i / ((int)Math.pow(10,k) )%10;  // takes current digit

			/* print out numbers backward */
			for (int k=7; k>=0 ; k--)
				bfContent.append(numbers[k]);

			bfContent.append("|");

			if (withHexLine) {
				/*
				 * Fill hexLine with data.  position j is compared to charArray
				 * offset from i. if out of charArray range, then pad with spaces.
				 */
				for (int j=0; j<20; ++j) {
					if ((i+j) < charArray.length) {
						// Each char takes 4 hex digits, e.g. 'A' gives "0041".
						hexLine[j*4 + 0] = HEX[(charArray[i+j]>>12) & 0x0f];
						hexLine[j*4 + 1] = HEX[(charArray[i+j]>> 8) & 0x0f];
						hexLine[j*4 + 2] = HEX[(charArray[i+j]>> 4) & 0x0f];
						hexLine[j*4 + 3] = HEX[ charArray[i+j]      & 0x0f];
					} else {
						hexLine[j*4+3] = hexLine[j*4+2] = hexLine[j*4+1] = hexLine[j*4] = ' ';
					}
				}

				/*
				 * print out hexLine.
				 */
				for (int j = 0; j<hexLine.length ; ++j) {
					// A space every 20 hex digits groups the 20 chars into four blocks of 5.
					if(j != 0 && ((0 == j % 20) )) {
						bfContent.append(' ');
					}

					bfContent.append(hexLine[j]);
				}

				bfContent.append('|');
            }

            /*
             * Fill asciiLine with data.  position j is compared to charArray
             * offset from i. if out of charArray range, then pad with spaces.
             */
            for (int j=0; j<20; j++) {
                char chToAppend = ((i+j) < charArray.length) ? charArray[i+j] : ' ';
                // Replace control and undefined characters with '.'
                if (Character.isISOControl(chToAppend) || Character.isDefined(chToAppend) == false) {
                    chToAppend = '.';
                }
                bfContent.append(chToAppend);
            }

            bfContent.append('|');
			bfContent.append(LF);
		}

		return bfContent.toString();
	}

	/** Returns a string containing the hex representation of the specified byte array.
	 *  Each line holds an 8-digit offset and the hex values of 40 bytes.
	 */
	public static String dumpContent(byte[] byteArray)
	{
		return  dumpContent(byteArray, (byteArray == null) ? 0 : byteArray.length);
	}

	/**
	 * @param byteArray
	 * the data to print out in hex format
	 * @param maxLength
	 * the maximum index in byteArray up to which to output data.
	 * Can be used to partialy print out the data.  If maxLength is
	 * not in the range of byteArray, then it prints out until the
	 * end of byteArray.
	 * @return
	 * String containing hex representation of the byteArray
	 */
	public static String dumpContent(byte[] byteArray, int maxLength)
	{
		if(byteArray == null)
			byteArray = new byte[0];

		if(maxLength < 0 || maxLength > byteArray.length)
			maxLength = byteArray.length;

		StringBuffer bfContent = new StringBuffer();
		int[] numbers = new int[8];
		char[] hexLine = new char[20*4];

		// Each line holds 40 bytes at 2 hex digits each, filling the 80-char hexLine exactly.
		for (int i=0 ; i < maxLength; i += 40) {
			bfContent.append("|");
			// digits:
			for (int k=0; k<8; k++)
				numbers[k] = (i/((int)Math.pow(10,k)))%10;  //gets the current digit

			for (int k=7; k>=0 ; k--) // print out the numbers
				bfContent.append(numbers[k]);

			bfContent.append("|");

			/*
			 * Fill hexLine with data.  position j is compared to byteArray
			 * offset from i. if out of byteArray range, then pad with spaces.
			 */
			for (int j=0; j<40; ++j) {
				if ((i+j) < byteArray.length) {
					// The mask drops sign extension, so (byte)0xAB prints as "AB".
					hexLine[j*2 + 0] = HEX[(byteArray[i+j]>>4) & 0x0f];
					hexLine[j*2 + 1] = HEX[(byteArray[i+j]   ) & 0x0f];
				} else {
					hexLine[j*2+1] = hexLine[j*2] = ' ';
				}
			}

			/*  print out hexLine       */
			for (int j = 0; j<hexLine.length; ++j) {
				// A space every 20 hex digits puts 10 bytes in each group.
				if(j != 0 && ((0 == j % 20) ))
					bfContent.append(' ');

				bfContent.append(hexLine[j]);
			}

			bfContent.append('|');
			bfContent.append(LF);
		}

		return bfContent.toString();
	}
}
