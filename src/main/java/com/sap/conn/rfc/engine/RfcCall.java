/*
 * Serializes one remote function call into a control block's outgoing stream through RfcPut,
 * either as a full call (ab_rfccxt2) or as a data-only block (ab_rfcbxt_withoutFlush). A full call
 * is written as a header from RfcCallNew, then the names of supplied import and changing
 * parameters, then the parameter and table data, then a closing ab_rfcend. Data goes either as one
 * bASXML document or as per-parameter records from rfc_extdata, which hands each table to
 * rfc_table. rfc_table picks LZ, space or plain row encoding from the low two bits of
 * act_cntl.protocol, and falls back when LZ declines.
 */
package com.sap.conn.rfc.engine;

import com.sap.conn.jco.AbapClassException;
import com.sap.conn.jco.util.BasXMLOutputStream;
import com.sap.conn.rfc.api.IRfcParameter;
import com.sap.conn.rfc.api.IRfcTable;
import com.sap.conn.rfc.data.ItStream;
import com.sap.conn.rfc.data.LZTable;
import com.sap.conn.rfc.exceptions.RfcIoException;

import java.io.IOException;

public  abstract  class RfcCall {
	/**
	 * Tables whose row count times row length is at most this many bytes are never LZ-compressed,
	 * because send_table_lz declines them and rfc_table falls back.
	 */
	private static int COMPRESSION_MINIMUM_TABLE_SIZE = 8192; // 8k tables
	/**
	 * Writes id 1280, the UUID when one is set, then the data, but never calls RfcCallEnd. The
	 * bASXML choice here follows only act_cntl.usebASXML, with none of the version check that
	 * ab_rfccxt2 applies.
	 */
	public static void  ab_rfcbxt_withoutFlush (RfcIoOpenCntl act_cntl,
		 IRfcParameter[ ]ddescr_imp,
		 IRfcParameter[ ]ddescr_chn,
		 IRfcTable[ ]tdescr) throws RfcIoException {
		RfcPut.ab_rfcput (act_cntl, 1280);
		if(act_cntl.rfc_uuid_set){
			RfcPut.ab_rfcput (act_cntl, 1300, act_cntl.rfc_uuid, act_cntl.rfc_uuid.length, 0);
			if(act_cntl.trace){
				Trc.ab_rfctrc("UUID:  RfcBackNew sent the uuid to the partner:");
				Trc.ab_rfctrc(GUID.toString(act_cntl.rfc_uuid));
				Trc.ab_rfctrc("\n");
			}
		}
		if(act_cntl.usebASXML)
			send_as_basxml (act_cntl, ddescr_imp, ddescr_chn, tdescr);
		else 
			rfc_extdata (act_cntl, ddescr_imp, ddescr_chn, tdescr);
	
	}
	/**
	 * Writes an 8-byte header under id 770, then the rows: bytes 0-3 hold the first four bytes
	 * STCM15 returns for the row length, and bytes 4-7 hold those for the row count.
	 */
	public static void  rfc_table (RfcIoOpenCntl act_cntl, IRfcTable table) throws RfcIoException {
		byte [] tabinfo = new byte[8];
		byte[] tmp = RfcUtilities.STCM15(table.getRowLength());
		System.arraycopy(tmp, 0, tabinfo, 0, 4);
		tmp = RfcUtilities.STCM15(table.getNumRows());
		System.arraycopy(tmp, 0, tabinfo, 4, 4);
		RfcPut.ab_rfcput (act_cntl, 770, tabinfo, tabinfo.length, 0);
		
		// Example: with protocol bits 3, LZ is tried first; if send_table_lz returns 1, the LZ bit
		// is cleared and space compression remains, so no table is sent twice.
		int compress =  act_cntl.protocol & 3; // can be 1=space compression only 2=deflate and zip, 3=mimimize table size by both space and zip(if supported)
		if((compress & RfcIoOpenCntl.RFCPROT_LZ_COMPRESSION) != 0)
		  {
		    int rc = send_table_lz(act_cntl, table); // send as deflate (zip)
		    if(rc == 0)
		    	return;
		    compress &= ~RfcIoOpenCntl.RFCPROT_LZ_COMPRESSION;
		  }
		if((compress & RfcIoOpenCntl.RFCPROT_SPACE_COMPRESSION) != 0)
		  send_table_space(act_cntl, table); // send with space compression
		else
			send_table (act_cntl, table, 771); // send without space compression
	}
	/**
	 * Returns 0 only after sending the compressed rows under id 773 followed by an id 774 marker.
	 * Returns 1 without writing to act_cntl when the table is too small or ItStream.compress
	 * fails. Example: 100 rows of 80 bytes give 8000, not above 8192, so 1 is returned.
	 */
	private static int  send_table_lz (RfcIoOpenCntl act_cntl, IRfcTable table) throws RfcIoException {
		int tsize = 0; IRfcTable lzTable = null;int rc = 0;
		
		tsize = table.getNumRows() * table.getRowLength();
		if(tsize <= COMPRESSION_MINIMUM_TABLE_SIZE)
			return 1;
		lzTable = new LZTable("*LZ*");
		rc = ItStream.compress (lzTable, table);
		if(rc != 0)
			return 1;

		send_table (act_cntl, lzTable, 773);	
		RfcPut.ab_rfcput (act_cntl, 774);
		
		return 0;
	
	}
	/**
	 * Sends every row as getBytes returns it, one record per row under the caller's id; an empty
	 * table sends nothing.
	 */
	private static void  send_table (RfcIoOpenCntl act_cntl, IRfcTable table, int   rfcid) throws RfcIoException {
		int i = 0;
		for(i=0;i<table.getNumRows();i++)	{
			byte [] entry = table.getBytes(i); // call the implementation
			RfcPut.ab_rfcput (act_cntl, rfcid, entry,entry.length, 0);	
		}
	}
	/**
	 * Drops each row's run of identical trailing bytes but keeps one of them, so the fill byte
	 * still reaches the partner. entry[leng - 1] is read, so each row needs at least getRowLength
	 * bytes.
	 */
	private static void  send_table_space (RfcIoOpenCntl act_cntl, IRfcTable table) throws RfcIoException {
	   
		int leng = table.getRowLength();
		int fill = table.getNumRows();
		int count = 0, sendleng = 0,j;
		byte last_byte = 0;
		
		byte[] entry = null; 
		for (count = 0; count < fill; count++) {
			entry = table.getBytes(count); // call the implementation

		    // search the last byte that differs from the trailing fill byte
			for (sendleng = 0, last_byte = entry[leng - 1], j = leng - 1; j >= 0; j--) {
				if (entry[j] != last_byte) {
					sendleng = j + 2;
					break;
				}
				last_byte = entry[j];
			}  
			// Reached when every byte equals the last one, so a single byte stands for the whole
			// row.
			if(sendleng == 0) 
				sendleng = 1; // one fill byte
			RfcPut.ab_rfcput (act_cntl, 772, entry, sendleng, 0);
			
		}
		
	}
	
	public static void  RfcCallEnd(RfcIoOpenCntl act_cntl) throws RfcIoException {		
		RfcPut.ab_rfcend (act_cntl);
	}
	/**
	 * saprel is always "720"; the function name follows under id 258.
	 */
	private static void RfcCallNew(RfcIoOpenCntl act_cntl, String functionName,
			boolean usebASXML, AbapClassException.Mode classExceptionMode) throws RfcIoException
	{
		String saprel = "720";
		RfcPut.ab_rfcput (act_cntl, 1282);

		// partner_rel is compared as a string, so "720" passes because "72" sorts before it, while
		// "700" fails. The byte sent is 2 for EXCEPTION_CHAIN and 1 for any other mode except OFF.
		if (classExceptionMode != AbapClassException.Mode.OFF && act_cntl.partner_rel != null
				&& "72".compareTo(act_cntl.partner_rel) <= 0) {
			byte[] exceptionMode = new byte[] { classExceptionMode == AbapClassException.Mode.EXCEPTION_CHAIN ? (byte) 2
					: (byte) 1 };
			RfcPut.ab_rfcput(act_cntl, 1057, exceptionMode, 1, 0);
		}

		RfcPut.ab_rfcput_string(act_cntl, 11, saprel);
		RfcPut.ab_rfcput_string(act_cntl, 258, functionName);

		// Id 1314 is written only for a stateless block that is not accepted, and the client id
		// below likewise needs accepted to be false.
		if (act_cntl.isStateless() && !act_cntl.accepted) {
			RfcPut.ab_rfcput(act_cntl, 1314);
		}

		// Uses the same condition as the bASXML branch of ab_rfccxt2, so id 823 goes out whenever
		// delta management is off or the data will be sent as bASXML.
		if (!act_cntl.useDeltaManament || (usebASXML && act_cntl.version >= 4))
			RfcPut.ab_rfcput(act_cntl, 823);

		if (act_cntl.rfc_uuid_set) {
			RfcPut.ab_rfcput(act_cntl, 1300, act_cntl.rfc_uuid, act_cntl.rfc_uuid.length, 0);
			if (act_cntl.trace) {
				Trc.ab_rfctrc("UUID:  RfcCallNew sent the uuid to the partner:");
				Trc.ab_rfctrc(GUID.toString(act_cntl.rfc_uuid));
				Trc.ab_rfctrc("\n");
			}

		}
		if (act_cntl.th_client_id != null && !act_cntl.accepted) {
			RfcPut.ab_rfcput(act_cntl, 305, act_cntl.th_client_id, act_cntl.th_client_id.length,
					0);
		}
	
   		

	}
	/**
	 * Always returns 0; failures surface only as RfcIoException. ddescr_imp feeds only the
	 * supplied-name list, while the data itself comes from ddescr_exp, ddescr_chn and tdescr.
	 */
	public static int ab_rfccxt2(RfcIoOpenCntl act_cntl, String function,
			IRfcParameter[] ddescr_exp,
			IRfcParameter[] ddescr_imp,
			IRfcParameter[] ddescr_chn,
			IRfcTable[] tdescr,
			boolean usebASXML, AbapClassException.Mode classExceptionMode) throws RfcIoException {
		
		RfcCallNew(act_cntl, function, usebASXML, classExceptionMode);
		sendIsSuppliedInfo(act_cntl, ddescr_imp, ddescr_chn);
	
		if(usebASXML && act_cntl.version >= 4)
			send_as_basxml (act_cntl, ddescr_exp, ddescr_chn, tdescr);
		else
	 		rfc_extdata (act_cntl, ddescr_exp, ddescr_chn, tdescr);
		RfcCallEnd(act_cntl);
	    return 0;
	}
	/**
	 * Writes marker 1298, then each parameter name under id 517, import names before changing
	 * names; null arrays add nothing.
	 */
	private static void sendIsSuppliedInfo(RfcIoOpenCntl act_cntl, 
			IRfcParameter[] exports, IRfcParameter[] changing) throws RfcIoException {
		RfcPut.ab_rfcput(act_cntl, 1298);
		
		if(exports != null){			
			for(int i = 0; i < exports.length; i++){
				RfcPut.ab_rfcput_string(act_cntl, 517, exports[i].getName());
			}
		}
		if(changing != null){
			for(int i = 0; i < changing.length; i++){
				RfcPut.ab_rfcput_string(act_cntl, 517, changing[i].getName());
			}
		}
	}
	private static int send_as_basxml(RfcIoOpenCntl act_cntl,
			IRfcParameter[] ddescr_exp,
			IRfcParameter[] ddescr_chn, 
			IRfcTable[] tdescr) throws RfcIoException {
		try{
		    // The output stream compresses only when the connection's LZ bit is set.
		    boolean compressionEnabledForConnection = (act_cntl.protocol & RfcIoOpenCntl.RFCPROT_LZ_COMPRESSION) != 0;				
			com.sap.conn.jco.rt.BasXMLWriter w = new com.sap.conn.jco.rt.BasXMLWriter(
					new BasXMLOutputStream(act_cntl, compressionEnabledForConnection));
		    // Export, changing and table parameters are written in that order. Any that do not
		    // implement BasXMLAware are skipped, with a warning only when tracing is on.
		    if (ddescr_exp != null) {
		        for (int i = 0; i < ddescr_exp.length; i++) {
		            if (ddescr_exp[i] instanceof com.sap.conn.rfc.api.BasXMLAware)
		            	((com.sap.conn.rfc.api.BasXMLAware)ddescr_exp[i]).writebASXML(w);
		            else if(act_cntl.trace){
	            		Trc.ab_rfctrc("WARNING bASXML Writer: Ignoring import/export parameter " + ddescr_exp[i].getName() +  " as it is not bASXML aware ("  + ddescr_exp[i].getClass().getName() + ")\n");
	            	}	
		        }
		    }
		    if (ddescr_chn != null) {
		        for (int i = 0; i < ddescr_chn.length; i++) {
		            if (ddescr_chn[i] instanceof com.sap.conn.rfc.api.BasXMLAware)
		            	((com.sap.conn.rfc.api.BasXMLAware)ddescr_chn[i]).writebASXML(w);
		            else if(act_cntl.trace){
	            		Trc.ab_rfctrc("WARNING bASXML Writer: Ignoring changing parameter " + ddescr_chn[i].getName() +  " as it is not bASXML aware ("  + ddescr_chn[i].getClass().getName() + ")\n");
	            	}
		        }
		    }
		    if(tdescr != null){
		    	for(int i = 0; i < tdescr.length; i++){
		    		if (tdescr[i] instanceof com.sap.conn.rfc.api.BasXMLAware)
		            	((com.sap.conn.rfc.api.BasXMLAware)tdescr[i]).writebASXML(w);
		            else if(act_cntl.trace){
	            		Trc.ab_rfctrc("WARNING bASXML Writer: Ignoring table parameter " + tdescr[i].getName() +  " as it is not bASXML aware ("  + tdescr[i].getClass().getName() + ")\n");
		            }
		    	}
		    }
		    
		    
				w.close();
			
		}catch(RfcIoException rioe){
			throw rioe;
		}catch(IOException ioe){
			throw new RfcIoException(5, "Error while writing bASXML document: " + ioe.getMessage());
		}
		
	    return 0;
	
	}
	/**
	 * Sends each plain parameter as a name under 513 and a value under 515, or scrambled through
	 * ab_rfcscrput under 516 when scrambleParameters is set. Type 42 parameters are cast to
	 * IRfcComplexParameter and write their own stream. Always returns 0.
	 */
	private static int rfc_extdata(RfcIoOpenCntl act_cntl,
			IRfcParameter[] ddescr_exp, 
			IRfcParameter[] ddescr_chn, 
			IRfcTable[] tdescr) throws RfcIoException {
	 	                       	
		if (ddescr_exp != null) {
			for (int i = 0; i < ddescr_exp.length; i++) {
				if(ddescr_exp[i].getType() == 42) // complex parameters send their own data stream
				{	
					((com.sap.conn.rfc.api.IRfcComplexParameter)ddescr_exp[i]).sendXmlDataStream(act_cntl);
				}else
				{
					RfcPut.ab_rfcput_string (act_cntl, 513, ddescr_exp[i].getName());
					byte[] tmp = ddescr_exp[i].getBytes();
					
					if(act_cntl.scrambleParameters){
						RfcPut.ab_rfcscrput (act_cntl, 516, tmp, tmp.length);
					}else
						RfcPut.ab_rfcput (act_cntl, 515, tmp, tmp.length, 0);
				}
			}
		}
		if (ddescr_chn != null) {
			for (int i = 0; i < ddescr_chn.length; i++) {
				if(ddescr_chn[i].getType() == 42)
				{	
					((com.sap.conn.rfc.api.IRfcComplexParameter)ddescr_chn[i]).sendXmlDataStream(act_cntl);
				}else{
					RfcPut.ab_rfcput_string (act_cntl, 513, ddescr_chn[i].getName());
					byte[] tmp = ddescr_chn[i].getBytes();
					
					if(act_cntl.scrambleParameters){
						RfcPut.ab_rfcscrput (act_cntl, 516, tmp, tmp.length);
					}else
						RfcPut.ab_rfcput (act_cntl, 515, tmp, tmp.length, 0);
				}
			}
		}
		if (tdescr != null) {
			for (int i = 0; i < tdescr.length; i++) {
		    	
		    		RfcPut.ab_rfcput_string (act_cntl, 769, tdescr[i].getName());
		    		
		    		// With delta management, each table name is followed by an id from
		    		// getNextTableId, sent as STCM15 bytes under 816 before the table's header and
		    		// rows.
		    		if(act_cntl.useDeltaManament){
		    			int tableId = act_cntl.getNextTableId(tdescr[i]);
		    			byte [] objIdBytes = RfcUtilities.STCM15(tableId);
		    			RfcPut.ab_rfcput (act_cntl, 816, objIdBytes, objIdBytes.length, 0);
		    			if(act_cntl.trace) Trc.ab_rfctrc("Send DELTA ID " + tableId + " for table " + tdescr[i].getName() + "\n");
		    		}
		    				    		
		    		rfc_table (act_cntl, tdescr[i]);			
		    	
			}
	   }
																
	  return 0;
	}
}
