/*
 * Tests a converter from code-page bytes to characters against a static table of expected results,
 * and times it under load. testMain runs the table checks through testConvertXToC, then stress
 * timing for two code pages through stressConvertXToC, then a check of ConvertCCCDataErrInfo. For
 * each table entry, testConvertXToCInner builds a normal converter and a break-on-error converter.
 * Each data row goes through Convert, ConvertArr, ConvertArrExc, an offset variant and outLength,
 * and every result is handed to the inherited verify helpers. Round-trip checks convert every
 * two-byte input to characters and back. Which paths run depends on the static flags in
 * ConvertBase and on whether the converter really is a shortcut.
 */
package com.sap.i18n.cp;

import com.sap.i18n.verify.intf.VerifyIntf;

/**
 * This class tests the conversion from byte code pages to characters (ConvertXToC).
 */
public class ConvertXToCTImpl extends ConvertTImplBase
{
    /**
     * Passes the verifier straight to the base class; nothing else is set up here.
     */
    public ConvertXToCTImpl(VerifyIntf oVerify)
    {
        super(oVerify);
    }

    /**
     * Runs the table and round-trip checks first, then stress timing for code pages "1100" and
     * "8000", and logs a marker after each phase.
     */
    @Override
    public void testMain()
    {
        printLogln("TEST ConvertXToCTImpl BEGIN");
        testConvertXToC();
        printLogln("testConvertXToC done");
        stressConvertXToC("1100");
        stressConvertXToC("8000");
        printLogln("stressConvertXToC done");
        printLogln("TEST ConvertXToCTImpl END");

        // The error-info check runs after the END marker is logged, so its output follows the end
        // line in the log.
        testConvertCCCDataErrInfo();
    }

    /**
     * Builds ConvertCCCDataErrInfo twice, once with null in and out data and once with plain
     * Object instances. Both times m_abOutDone and m_sOutDone must be null.
     */
    void testConvertCCCDataErrInfo()
    {
        // The same four-char array of '0' is passed for both code page arguments; only the two
        // output fields are checked.
        char[] filterCP = { '0', '0', '0', '0' };
        com.sap.i18n.cp.ConvertCCCDataErrInfo dataErrInfo = new com.sap.i18n.cp.ConvertCCCDataErrInfo(
                "testAction", filterCP, filterCP, 0, null, null, 0);
        verify((dataErrInfo.m_abOutDone == null && dataErrInfo.m_sOutDone == null),
                "dataErrInfo.m_abOutDone=" + dataErrInfo.m_abOutDone + ", expected: null - "
                        + "dataErrInfo.m_sOutDone=" + dataErrInfo.m_sOutDone + ", expected: null - ",
                "test ConvertCCCDataErrInfo test with inData=null");

        // Second case: non-null data that is neither a byte array nor a string must leave both
        // output fields null.
        dataErrInfo = new com.sap.i18n.cp.ConvertCCCDataErrInfo("testAction", filterCP, filterCP, 0, new Object(),
                new Object(), 0);
        verify((dataErrInfo.m_abOutDone == null && dataErrInfo.m_sOutDone == null),
                "dataErrInfo.m_abOutDone=" + dataErrInfo.m_abOutDone + ", expected: null - "
                        + "dataErrInfo.m_sOutDone=" + dataErrInfo.m_sOutDone + ", expected: null - ",
                "test ConvertCCCDataErrInfo test with inData instanceOf Object");
    }

    public void testConvertXToC()
    {
        // The flag chooses how testConvertXToCInner builds its converters: true through
        // ConvertXToCFactory, false through the ConvertXToC constructor.
        testConvertXToCInner(true);
        testConvertXToCInner(false);
        // The round trips use four fixed code pages, independent of the table.
        testConvertXToCRound("1100".toCharArray());
        testConvertXToCRound("1401".toCharArray());
        testConvertXToCRound("1610".toCharArray());
        testConvertXToCRound("8000".toCharArray());
    }

    /**
     * For each table entry, checks initialization against the expected return code, then runs
     * every data row against a normal converter and a break-on-error converter. bUseShortcut only
     * decides how the converters are made; whether a shortcut was really delivered is read back
     * from isShortcut.
     */
    public void testConvertXToCInner(boolean bUseShortcut)
    {
        for (int i = 0; i < m_aTestDataXToCAll.length; i++) {
            ConverterJNITestDataCpXToC oDataCp = m_aTestDataXToCAll[i];
            com.sap.i18n.cp.ConvertXToC oCnvObj = bUseShortcut
                    ? com.sap.i18n.cp.ConvertXToCFactory.createConvertXToC(oDataCp.m_acCpIn, true)
                    : new com.sap.i18n.cp.ConvertXToC(oDataCp.m_acCpIn, true);
            // The init return code of the new converter must match the entry's expected m_nReturn.
            verifyConvertInit("ConvertXToC", oCnvObj, oDataCp.m_nReturn);
            // This return leaves the whole method, not just the entry. Entries after one with a
            // non-zero expected init code are never reached, and the entry with the empty code
            // page and code 16 sits last in the table, so nothing follows it.
            if (oDataCp.m_nReturn != 0) // cannot do the following tests because
                                        // nothing works at all
                return;
            boolean bReallyUseShortcut = oCnvObj.isShortcut();

            // Same code page with the flag false; this object is used only by
            // testConvertXToCSingleBreakOnErr.
            com.sap.i18n.cp.ConvertXToC oCnvObjBreakOnErr = bUseShortcut
                    ? com.sap.i18n.cp.ConvertXToCFactory.createConvertXToC(oDataCp.m_acCpIn, false)
                    : new com.sap.i18n.cp.ConvertXToC(oDataCp.m_acCpIn, false);

            for (int j = 0; j < oDataCp.m_aData.length; j++) {
                ConverterJNITestDataSingleXToC oData = oDataCp.m_aData[j];
                // Without a real shortcut, only rows marked m_bNative run; with one, every row
                // runs.
                if (!bReallyUseShortcut && !oData.m_bNative)
                    continue;
                testConvertXToCSingle(oCnvObj, oData, bUseShortcut);
                // the tests with appended input only run for data expected
                // to convert without error
                if ((oData.m_nReturn == 0) && (oDataCp.m_acCpIn[0] != '4')) {
                    // Appends byte 48 ('0' in ASCII) to the input and '0' to the expected output.
                    // For example, 41 42 43 -> "ABC" becomes 41 42 43 30 -> "ABC0", then "ABC00"
                    // on the second append. Only rows expecting return 0 are extended, and code
                    // pages starting with '4' are left out.
                    byte[] abInAdd = appendByteArr(oData.m_abDataIn, (byte) 48);
                    char[] acOutAdd = appendCharArr(oData.m_acDataOut, '0');
                    ConverterJNITestDataSingleXToC oDataAdd = new ConverterJNITestDataSingleXToC(abInAdd, acOutAdd, 0);
                    testConvertXToCSingle(oCnvObj, oDataAdd, bUseShortcut);
                    abInAdd = appendByteArr(abInAdd, (byte) 48);
                    acOutAdd = appendCharArr(acOutAdd, '0');
                    oDataAdd = new ConverterJNITestDataSingleXToC(abInAdd, acOutAdd, 0);
                    testConvertXToCSingle(oCnvObj, oDataAdd, bUseShortcut);
                }
                // Every row, failing ones included, also goes through the break-on-error
                // converter.
                testConvertXToCSingleBreakOnErr(oCnvObjBreakOnErr, oData, bUseShortcut);
            }
        }
    }

    /**
     * Checks one row on the converter built with the flag true. The string call, the array call,
     * the exception-throwing array call and an offset array call must all yield m_acDataOut, and
     * outLength must equal its length.
     */
    public void testConvertXToCSingle(
            com.sap.i18n.cp.ConvertXToC oCnvObj,
            ConverterJNITestDataSingleXToC oData,
            boolean bUseShortcut)
    {
        // A return of 32 marks rows whose expected output is cut to the buffer size; for example,
        // 1100/2 turns five input bytes into only 'A','B'. Convert and outLength have no such
        // buffer, so they are skipped for these rows.
        boolean bTooLong = oData.m_nReturn == 32;
        // A shortcut counts only when it was requested and ConvertBase reports shortcuts
        // available. The array calls run when that holds or when array conversion is available on
        // its own.
        boolean bReallyUseShortcut = bUseShortcut && com.sap.i18n.cp.ConvertBase.m_bCnvShortcutsAvailable;
        boolean bConvertArrOk = bReallyUseShortcut || com.sap.i18n.cp.ConvertBase.m_bCnvArrAvailable;
        String sOut;

        if (!bTooLong) {
            sOut = oCnvObj.Convert(oData.m_abDataIn);
            verifyConvertXToC("ConverterJNI.ConvertXToC", oCnvObj, oData, sOut);
        }
        if (bConvertArrOk) {
            // The output buffer is exactly the expected length, which is what makes the rows
            // marked 32 overflow.
            char[] acOut = new char[oData.m_acDataOut.length];
            oCnvObj.ConvertArr(oData.m_abDataIn, 0, oData.m_abDataIn.length, acOut, 0, acOut.length);
            sOut = new String(acOut);
            verifyConvertXToC("ConverterJNI.ConvertXToCArr", oCnvObj, oData, sOut);
        }
        if (bConvertArrOk) {
            char[] acOut = new char[oData.m_acDataOut.length];
            // In this mode any ConverterException is a failure, and the buffer is still compared
            // afterwards.
            try {
                oCnvObj.ConvertArrExc(oData.m_abDataIn, 0, oData.m_abDataIn.length, acOut, 0, acOut.length);
            } catch (com.sap.i18n.cp.ConverterException e) {
                verify(false, "Unexpected Exception: " + e.getMessage(), "ConverterJNI.ConvertXToCArr");
            }
            sOut = new String(acOut);
            verifyConvertXToC("ConverterJNI.ConvertXToCArr", oCnvObj, oData, sOut);
        }
        if (bConvertArrOk) {
            // Input is read from offset 1 of the moved copy and output is written from offset 2 of
            // a buffer two chars longer, so non-zero offsets are covered. The two leading chars
            // are dropped before comparing.
            byte[] abIn = moveByteArrBegin(oData.m_abDataIn, 1);
            char[] acOut = new char[oData.m_acDataOut.length + 2];
            oCnvObj.ConvertArr(abIn, 1, abIn.length, acOut, 2, acOut.length);
            sOut = new String(acOut, 2, acOut.length - 2);
            verifyConvertXToC("ConverterJNI.ConvertXToCArrMoved", oCnvObj, oData, sOut);
        }
        if (!bTooLong) {
            int nOutLen = oCnvObj.outLength(oData.m_abDataIn, 0, oData.m_abDataIn.length);
            verifyConvertXToCLen("ConverterJNI.outLength", oCnvObj, oData, nOutLen);
        }
    }

    /**
     * Runs the same row checks on the converter made with the flag false. Here a failing
     * conversion must show up as a return code or an exception rather than as output text.
     */
    public void testConvertXToCSingleBreakOnErr(
            com.sap.i18n.cp.ConvertXToC oCnvObj,
            ConverterJNITestDataSingleXToC oData,
            boolean bUseShortcut)
    {
        boolean bTooLong = oData.m_nReturn == 32;
        boolean bReallyUseShortcut = bUseShortcut && com.sap.i18n.cp.ConvertBase.m_bCnvShortcutsAvailable;
        boolean bConvertArrOk = bReallyUseShortcut || com.sap.i18n.cp.ConvertBase.m_bCnvArrAvailable;
        String sOut;

        if (!bTooLong) {
            // The string result goes through the break-on-error check, which compares text when it
            // is non-null.
            sOut = oCnvObj.Convert(oData.m_abDataIn);
            verifyConvertXToCBreakOnErr("ConverterJNI.ConvertXToC", oCnvObj, oData, sOut);
        }
        if (bConvertArrOk) {
            char[] acOut = new char[oData.m_acDataOut.length];
            oCnvObj.ConvertArr(oData.m_abDataIn, 0, oData.m_abDataIn.length, acOut, 0, acOut.length);
            // A non-zero GetLastRet turns the result into null, which sends
            // verifyConvertXToCBreakOnErr down its return-code path instead of comparing text.
            sOut = (oCnvObj.GetLastRet() == 0) ? new String(acOut) : null;
            verifyConvertXToCBreakOnErr("ConverterJNI.ConvertXToCArr", oCnvObj, oData, sOut);
        }
        // The exception check runs only for a real shortcut. A '#' in the expected output marks an
        // expected failure; nErrPos keeps the first one, or -1 if there is none.
        if (bReallyUseShortcut) {
            char[] acOut = new char[oData.m_acDataOut.length];
            int nErrPos = -1;
            for (int i = 0; i < oData.m_acDataOut.length; i++) {
                if (oData.m_acDataOut[i] == '#') {
                    nErrPos = i;
                    break;
                }
            }
            try {
                // An exception is expected exactly when the row has a non-zero return code or a
                // '#'. For example, a row expecting "#####" must throw, while 1100/0 ("ABC") must
                // not.
                oCnvObj.ConvertArrExc(oData.m_abDataIn, 0, oData.m_abDataIn.length, acOut, 0, acOut.length);
                verify(oData.m_nReturn == 0 && nErrPos == -1, "Expected exception did not occur. At test "
                        + describeTestXToC(oCnvObj, oData, new String(acOut)), "ConverterJNI.ConvertXToCArrExc");
            } catch (com.sap.i18n.cp.ConverterException e) {
                verify((oData.m_nReturn != 0 || nErrPos != -1),
                        "Unexpected Exception: " + e.getMessage() + " at test " + describeTestXToC(oCnvObj, oData, null),
                        "ConverterJNI.ConvertCToXArrExc");
            }
        }
    }

    /**
     * Converts each of the 256 x 256 = 65,536 two-byte inputs to chars, converts the chars back,
     * and checks that the original bytes come back. The three buffers are reused across all
     * iterations.
     */
    public void testConvertXToCRound(char[] sCp)
    {
        printLogln("testConvertXToCRound Cp: " + new String(sCp));
        byte[] abIn = new byte[2];
        char[] acCnv = new char[2];
        byte[] abEnd = new byte[2];
        com.sap.i18n.cp.ConvertXToC oCnvObj = com.sap.i18n.cp.ConvertXToCFactory.createConvertXToC(sCp, true);
        // The reverse converter comes from the constructor, not the factory, so a forward path
        // that may be a shortcut is paired with a direct backward one.
        com.sap.i18n.cp.ConvertCToX oCnvObjBack = new com.sap.i18n.cp.ConvertCToX(sCp, true);
        for (int i = 0; i < 256; i++) {
            for (int j = 0; j < 256; j++) {
                abIn[0] = (byte) i;
                abIn[1] = (byte) j;
                // nDone, the count returned by ConvertArr, limits the back conversion. When a byte
                // pair yields one char, only that char is converted back into the two-byte abEnd.
                int nDone = oCnvObj.ConvertArr(abIn, 0, 2, acCnv, 0, 2);
                String sCnv = new String(acCnv);
                String sIn = StrUtil.buildByteString(sCnv);
                oCnvObjBack.ConvertArr(acCnv, 0, nDone, abEnd, 0, 2);
                // The original two bytes are the expected result of the back conversion, with
                // expected return 0.
                ConverterJNITestDataSingleCToX oTestData = new ConverterJNITestDataSingleCToX(acCnv, abIn, 0);
                verifyConvertCToX("testConvertXToCRound", oCnvObjBack, oTestData, abEnd);
            }
        }
    }

    /**
     * Checks a break-on-error result. A non-null sOut means the conversion succeeded and is
     * compared like a normal result; null means the return code is checked instead.
     */
    protected void verifyConvertXToCBreakOnErr(
            String sName,
            com.sap.i18n.cp.ConvertSimpleBase oCnvObj,
            ConverterJNITestDataSingleXToC oTestData,
            String sOut)
    {
        if (sOut != null)
        {
            verifyConvertXToC("ConverterJNI.ConvertXToC", oCnvObj, oTestData, sOut);
            return;
        }
        // GetLastRet is read from the converter that produced the null result, so no other
        // conversion may run on it before this point.
        int nReturn = oCnvObj.GetLastRet();
        String sOutExpected = new String(oTestData.m_acDataOut);
        int nErrPos = sOutExpected.indexOf('#');
        // Any '#' in the expected output forces an expected code of 2048, whatever m_nReturn
        // holds. Otherwise the row's own code is expected, for example 0 for 1100/0 and 32 for
        // 1100/2.
        int nReturnExpected = nErrPos != -1 ? 2048 : oTestData.m_nReturn;
        String sInBytes = StrUtil.buildByteString(oTestData.m_abDataIn);
        String sReturnError = oCnvObj.getCnvDisplayText() + " Input: " + sInBytes + " returned: " + nReturn + " ("
                + nReturnExpected + ")";
        verify(nReturn == nReturnExpected, sReturnError, sName);
        // With no usable output, the actual text is taken as empty. It is compared with "" when an
        // error is expected, and otherwise with the byte string of the full expected output.
        sOut = "";
        String sOutBytes = StrUtil.buildByteString(sOut);
        String sOutExpectedBytes = (nReturnExpected == 0) ? StrUtil.buildByteString(new String(oTestData.m_acDataOut))
                : "";
        String sResultError = oCnvObj.getCnvDisplayText() + ": " + sInBytes + "->" + sOutBytes + " (" + sOutExpectedBytes
                + ")";
        verify(sOutBytes.equals(sOutExpectedBytes), sResultError, sName);

        // Expected errors are logged with the converter's last error text, for reading only; they
        // do not fail the check.
        if (nReturnExpected != 0) {
            String sError = "Expected error occured:\n" + oCnvObj.GetLastError().GetText();
            printLogln(sError);
        }
    }

    /**
     * Compares outLength with the length of m_acDataOut. The only caller skips rows with return
     * 32, whose expected output is truncated.
     */
    void verifyConvertXToCLen(
            String sName,
            com.sap.i18n.cp.ConvertSimpleBase oCnvObj,
            ConverterJNITestDataSingleXToC oTestData,
            int nOutLen)
    {
        String sInBytes = StrUtil.buildByteString(oTestData.m_abDataIn);
        int nExpectedLen = oTestData.m_acDataOut.length;
        String sLenError = oCnvObj.getCnvDisplayText() + ": " + sInBytes + "" + nOutLen + "(" + nExpectedLen + ")";
        verify(nOutLen == nExpectedLen, sLenError, sName);
    }

    /**
     * Fills the array with repeating bytes 64 to 73 (index 12 gives 64 + 12 % 10 = 66), then times
     * nCnt Convert calls on it and reports the count and input length.
     */
    private void stressConvertXToCInner(
            String sCheckName,
            com.sap.i18n.cp.ConvertXToC oCnvObj,
            byte[] abIn,
            int nCnt)
    {
        int nLen = abIn.length;
        String sOut = "";
        for (int i = 0; i < nLen; i++) {
            abIn[i] = (byte) (64 + i % 10);
        }
        long startLoop = System.currentTimeMillis();
        // The loop bound is widened to long, matching the long count passed to the report.
        for (int i = 0; i < nCnt * 1L; i++) {
            sOut = oCnvObj.Convert(abIn);
        }
        long endLoop = System.currentTimeMillis();
        timecheckPrintResult("Stress test \"" + sCheckName + "\"", startLoop, endLoop, nCnt * 1L, nLen);
    }

    /**
     * Refills the array with -127, which is 0x81 or 129 as an unsigned byte, then times nCnt
     * ConvertArr calls into an output buffer of the same length.
     */
    private void stressConvertXToCArrInner(
            String sCheckName,
            com.sap.i18n.cp.ConvertXToC oCnvObj,
            byte[] abIn,
            int nCnt)
    {
        int nLen = abIn.length;
        char[] acOut = new char[nLen];
        for (int i = 0; i < nLen; i++) {
            abIn[i] = -127;
        }
        long startLoop = System.currentTimeMillis();
        for (int i = 0; i < nCnt * 1L; i++) {
            oCnvObj.ConvertArr(abIn, 0, nLen, acOut, 0, nLen);
        }
        long endLoop = System.currentTimeMillis();
        // Only the last element is checked, once, after the timing has ended.
        verify((abIn[nLen - 1] & 0xff) > 128 || acOut[nLen - 1] == abIn[nLen - 1],
                "Stress test failed with size: " + nLen, sCheckName);
        timecheckPrintResult("Stress test \"" + sCheckName + "\"", startLoop, endLoop, nCnt * 1L, nLen);
    }

    /**
     * Times the creation of nCnt factory converters, each kept in its own array slot; because i
     * stays below nCnt, i % nCnt always equals i.
     */
    private void stressConvertXToCCreate(
            String sInCp,
            int nCnt)
    {
        long startLoop = System.currentTimeMillis();
        com.sap.i18n.cp.ConvertXToC[] aCnvObj = new com.sap.i18n.cp.ConvertXToC[nCnt];
        for (int i = 0; i < nCnt * 1L; i++) {
            // toCharArray runs on every iteration, so each creation gets a fresh char array.
            aCnvObj[i % nCnt] = com.sap.i18n.cp.ConvertXToCFactory.createConvertXToC(sInCp.toCharArray(), true);
        }
        long endLoop = System.currentTimeMillis();
        timecheckPrintResult("Stress test \"XToCCreate\"", startLoop, endLoop, nCnt * 1L, 1L);
    }

    /**
     * Times one factory converter over five input sizes, with call counts chosen so each phase
     * handles about one million bytes. The phases are 1 x 1,000,000, 10 x 100,000, 1,000 x 1,000,
     * 10,250 x 100 = 1,025,000 and 1,000,000 x 1. Each array is filled by the string pass and
     * refilled by the array pass.
     */
    public void stressConvertXToC(String sCp)
    {
        com.sap.i18n.cp.ConvertXToC oCnvObj = com.sap.i18n.cp.ConvertXToCFactory.createConvertXToC(sCp.toCharArray(), true);
        printLogln("Stress test begin: " + oCnvObj.getCnvDisplayText());
        byte[] abInFrequent = new byte[1];
        stressConvertXToCInner("Frequent string", oCnvObj, abInFrequent, 1000000);
        stressConvertXToCArrInner("Frequent array", oCnvObj, abInFrequent, 1000000);
        byte[] abInStandard = new byte[10];
        stressConvertXToCInner("Standard string", oCnvObj, abInStandard, 100000);
        stressConvertXToCArrInner("Standard array", oCnvObj, abInStandard, 100000);
        byte[] abInMedium = new byte[1000];
        stressConvertXToCInner("Medium string", oCnvObj, abInMedium, 1000);
        stressConvertXToCArrInner("Medium array", oCnvObj, abInMedium, 1000);
        byte[] abInMedium2 = new byte[10250];
        stressConvertXToCInner("Medium2 string", oCnvObj, abInMedium2, 100);
        stressConvertXToCArrInner("Medium2 array", oCnvObj, abInMedium2, 100);
        byte[] abInLarge = new byte[1000000];
        stressConvertXToCInner("Large string", oCnvObj, abInLarge, 1);
        stressConvertXToCArrInner("Large array", oCnvObj, abInLarge, 1);
        // Creation timing runs last, with 100,000 new converters for the same code page.
        stressConvertXToCCreate(sCp, 100000);
    }

    /**
     * Static table read in order by testConvertXToCInner; each entry gives a code page string, its
     * expected init return code and its data rows. Rows of the Ok type take only input and
     * expected chars. The plain type adds an expected return code, where 32 marks output cut to
     * the buffer, and the Shortcut type adds two numbers. Entries without rows, such as "1101",
     * only check initialization. The empty code page entry expects 16 and must stay last, because
     * a non-zero init code ends the scan.
     */
    public static ConverterJNITestDataCpXToC m_aTestDataXToCAll[] = { new ConverterJNITestDataCpXToC(
            "1101",
            0,
            new ConverterJNITestDataSingleXToC[] {}),
            new ConverterJNITestDataCpXToC(
                    "1100",
                    0,
                    new ConverterJNITestDataSingleXToC[] {
                            new ConverterJNITestDataSingleXToCOk(
                                    new byte[] { 0x41, 0x42, 0x43 }, // 1100/0
                                    new char[] { 'A', 'B', 'C' }),
                            new ConverterJNITestDataSingleXToCOk(
                                    new byte[] {}, // 1 len 0 to test if it causes
                                                   // out buffer to mark problem
                                    new char[] {}),
                            new ConverterJNITestDataSingleXToC(
                                    new byte[] { 0x41, 0x42, 0x43, 0x44, 0x45 }, // 1100/2
                                    new char[] { 'A', 'B' },
                                    32), // 3 len > buffer
                            new ConverterJNITestDataSingleXToCOk(
                                    new byte[0], // 1100/3
                                    new char[0]),
                            new ConverterJNITestDataSingleXToC(
                                    new byte[] { 0x41, 0x42 }, // 1100/4
                                    new char[0],
                                    32) }), // 2 len > buffer
            new ConverterJNITestDataCpXToC(
                    "1101",
                    0,
                    new ConverterJNITestDataSingleXToC[] {}),
            new ConverterJNITestDataCpXToC(
                    "1401",
                    0,
                    new ConverterJNITestDataSingleXToC[] {}),
            new ConverterJNITestDataCpXToC(
                    "8000",
                    0,
                    new ConverterJNITestDataSingleXToC[] {
                            new ConverterJNITestDataSingleXToCOk(
                                    new byte[] { 0x41, 0x42, 0x43 }, // 8000/0
                                    new char[] { 'A', 'B', 'C' }),
                            new ConverterJNITestDataSingleXToCOk(
                                    new byte[] { (byte) 0x8d, (byte) 0xa4 },
                                    new char[] {}),
                            new ConverterJNITestDataSingleXToCOk(
                                    new byte[] { (byte) 0x81, (byte) 0x81 },
                                    new char[] {}),
                            new ConverterJNITestDataSingleXToCOk(
                                    new byte[] { (byte) 0x81, (byte) 0x81 },
                                    new char[] {}),
                            new ConverterJNITestDataSingleXToCOk(
                                    new byte[] { (byte) 0x81, (byte) 0x30 },
                                    new char[] {}),
                            new ConverterJNITestDataSingleXToCOk(
                                    new byte[] {},
                                    new char[] {}),
                            new ConverterJNITestDataSingleXToCOk(
                                    new byte[] { (byte) 0x87, (byte) 0x90 },
                                    new char[] {}),
                            new ConverterJNITestDataSingleXToCOk(
                                    new byte[] {},
                                    new char[] {}),
                            new ConverterJNITestDataSingleXToC(
                                    new byte[] { 0x41, 0x42, 0x43 }, // 8000/8
                                    new char[] { 'A', 'B' },
                                    32), // 3 len > buffer
                            new ConverterJNITestDataSingleXToC(
                                    new byte[] {}, // 8000/9
                                    new char[] {},
                                    32), // nothing len > buffer
                            new ConverterJNITestDataSingleXToC(
                                    new byte[] {}, // 8000/10
                                    new char[] {},
                                    32), // nothing len > buffer
                            new ConverterJNITestDataSingleXToCOk(
                                    new byte[0], // 8000/11
                                    new char[0]),
                            new ConverterJNITestDataSingleXToC(
                                    new byte[] { (byte) 0x81, (byte) 0x81 }, // 8000/12
                                    new char[0],
                                    32), // 2 len > buffer
                            new ConverterJNITestDataSingleXToCOk(
                                    new byte[] { (byte) 0x81 }, // 8000/13
                                    new char[] {}),
                            new ConverterJNITestDataSingleXToCOk(
                                    new byte[] { (byte) 0x8c, (byte) 0xba },
                                    new char[] {}) }),
            new ConverterJNITestDataCpXToC(
                    "4102",
                    0,
                    new ConverterJNITestDataSingleXToC[] {
                            new ConverterJNITestDataSingleXToCOk(
                                    new byte[] {}, // 4102/0
                                    new char[] { 'A', 'B', 'C' }),
                            new ConverterJNITestDataSingleXToCOk(
                                    new byte[] {}, // 4102/1
                                    new char[] {}),
                            new ConverterJNITestDataSingleXToC(
                                    new byte[] {}, // 4102/2
                                    new char[] {},
                                    32),
                            new ConverterJNITestDataSingleXToCShortcut(
                                    new byte[] {}, // 4102/3
                                    new char[] {},
                                    512,
                                    512),
                            new ConverterJNITestDataSingleXToCOk(
                                    new byte[] {}, // 4102/4
                                    new char[] { 'A', 'B', 'C' }),
                            new ConverterJNITestDataSingleXToCOk(
                                    new byte[0], // 4102/5
                                    new char[0]) }),
            new ConverterJNITestDataCpXToC(
                    "4103",
                    0,
                    new ConverterJNITestDataSingleXToC[] {
                            new ConverterJNITestDataSingleXToCOk(
                                    new byte[] {}, // 4103/0
                                    new char[] { 'A', 'B', 'C' }),
                            new ConverterJNITestDataSingleXToCOk(
                                    new byte[] {}, // 4103/1
                                    new char[] {}),
                            new ConverterJNITestDataSingleXToC(
                                    new byte[] {}, // 4103/2
                                    new char[] {},
                                    32),
                            new ConverterJNITestDataSingleXToCShortcut(
                                    new byte[] {}, // 4103/3
                                    new char[] {},
                                    512,
                                    512),
                            new ConverterJNITestDataSingleXToCOk(
                                    new byte[] {}, // 4103/4
                                    new char[] { 'A', 'B', 'C' }),
                            new ConverterJNITestDataSingleXToCOk(
                                    new byte[0], // 4103/5
                                    new char[0]) }),
            new ConverterJNITestDataCpXToC(
                    "4110",
                    0,
                    new ConverterJNITestDataSingleXToC[] {
                            new ConverterJNITestDataSingleXToCOk(
                                    new byte[] { 0x41, 0x42, 0x43 }, // 4110/0
                                    new char[] { 'A', 'B', 'C' }),
                            new ConverterJNITestDataSingleXToCOk( // 4110/1
                                    new byte[] {}, // 1 len 0 to test if it causes
                                                   // out buffer to mark problem
                                    new char[] {}),
                            new ConverterJNITestDataSingleXToCOk(
                                    new byte[] {}, // 4110/2
                                    new char[] {}),
                            new ConverterJNITestDataSingleXToCOk(
                                    new byte[] {}, // 4110/3
                                    new char[] {}),
                            new ConverterJNITestDataSingleXToCOk(
                                    new byte[] {}, // 4110/4
                                    new char[] {}),
                            new ConverterJNITestDataSingleXToCOk(
                                    new byte[] {}, // 4110/5
                                    new char[] {}),
                            new ConverterJNITestDataSingleXToCShortcut(
                                    new byte[] {}, // 4110/6
                                    new char[] { '#', '#', '#', '#', '#' },
                                    0,
                                    2048),
                            new ConverterJNITestDataSingleXToCShortcut(
                                    new byte[] {}, // 4110/7
                                    new char[] { '#', '#', '#', '#', '#' },
                                    0,
                                    2048),
                            new ConverterJNITestDataSingleXToC(
                                    new byte[] { (byte) 0x80, }, // 4110/8
                                    new char[] {},
                                    0),
                            new ConverterJNITestDataSingleXToC(
                                    new byte[] { (byte) 0xc3, 0x41 }, // 4110/9
                                    new char[] {},
                                    0),
                            new ConverterJNITestDataSingleXToC(
                                    new byte[] { (byte) 0xc3 }, // 4110/10
                                    new char[] {},
                                    0),
                            new ConverterJNITestDataSingleXToC(
                                    new byte[] {}, // 4110/11
                                    new char[] {},
                                    0),
                            new ConverterJNITestDataSingleXToC(
                                    new byte[] { (byte) 0xe3 }, // 4110/12
                                    new char[] {},
                                    0),
                            new ConverterJNITestDataSingleXToC(
                                    new byte[] {}, // 4110/13
                                    new char[] {},
                                    0),
                            new ConverterJNITestDataSingleXToC(
                                    new byte[] { (byte) 0xe3, 0x41 }, // 4110/14
                                    new char[] {},
                                    0),
                            new ConverterJNITestDataSingleXToC(
                                    new byte[] { (byte) 0xf4 }, // 4110/15
                                    new char[] {},
                                    0),
                            new ConverterJNITestDataSingleXToC(
                                    new byte[] {}, // 4110/16
                                    new char[] {},
                                    0),
                            new ConverterJNITestDataSingleXToC(
                                    new byte[] {}, // 4110/17
                                    new char[] {},
                                    0),
                            new ConverterJNITestDataSingleXToC(
                                    new byte[] { 0x41, 0x42, 0x43 }, // 4110/18
                                    new char[] {},
                                    32), // 3 len > buffer
                            new ConverterJNITestDataSingleXToC(
                                    new byte[] {}, // 4110/19
                                    new char[] {},
                                    32), // nothing len > buffer
                            new ConverterJNITestDataSingleXToCOk(
                                    new byte[0], // 4110/20
                                    new char[0]) }),
            new ConverterJNITestDataCpXToC(
                    "",
                    16,
                    new ConverterJNITestDataSingleXToC[] { new ConverterJNITestDataSingleXToC(
                            new byte[] { 0x41, 0x42, 0x43 },
                            new char[0],
                            16) }) };
}
