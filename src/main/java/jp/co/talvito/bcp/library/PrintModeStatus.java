/*
 * Holds a printer's allowed settings, read from an INI-style status file through the profile
 * interface. These are min, max and default values for feed, cut and back-feed position and for
 * heat, ribbon and multi density, plus lists of the print mode, speed, rotation, sensor and ribbon
 * codes the file defines. LoadPrintModeStatus clears everything and then fills these fields. The
 * Check methods test requested values against whatever was loaded, so they give meaningful answers
 * only after a successful load. Clear empties both adjustment objects and all five lists, and the
 * constructor runs it before storing the interface.
 */
package jp.co.talvito.bcp.library;

import java.util.ArrayList;

class PrintModeStatus {

    /**
     * The five lists are created once in the constructor and Clear empties them rather than
     * replacing them, so each reload refills the same list objects.
     */
    public ArrayList<Rotation> m_RotateArray; // 回転角度コードエレメント配列
    public ArrayList<Ribon> m_RibonArray;     // リボンセーブ動作エレメント配列
    public ArrayList<PrintSpeed> m_SpeedArray;     // 印字速度エレメント配列
    public ArrayList<Sensor> m_SensorArray;       // センサーモードエレメント配列
    public ArrayList<PrintMode> m_PrModeArray;     // 発行モードエレメント配列
    /**
     * Heat, Ribon and Mult density ranges, filled from the VOLTAGEADJUST section.
     */
    public HeadAdl m_HeadAdl;
    /**
     * Feed, Cut and BackFed position ranges, filled from the PRINTADJUST section.
     */
    public FeedAdj m_FeedAdj;
    /**
     * Used by both private profile readers, so it must be non-null before LoadPrintModeStatus
     * runs, or the first read throws NullPointerException.
     */
    private Generate.ProfileInterface m_profInterface = null;    // IniファイルI/Fクラス

    public PrintModeStatus(Generate.ProfileInterface pInterface)
    {
        m_RotateArray = new ArrayList<Rotation>();
        m_RibonArray = new ArrayList<Ribon>();
        m_SpeedArray = new ArrayList<PrintSpeed>();
        m_SensorArray = new ArrayList<Sensor>();
        m_PrModeArray = new ArrayList<PrintMode>();
        m_HeadAdl = new HeadAdl();
        m_FeedAdj = new FeedAdj();
        m_profInterface = null;

        // Clear touches only the adjustment objects and the lists, so it can run before the
        // interface is stored.
        Clear();
        m_profInterface = pInterface;    // IniファイルI/Fクラスも保存
    }

    @Override
    protected void finalize()
    {
        Clear();
    }

    // 印字モードステータスファイルからの読み出し
    public boolean LoadPrintModeStatus(String szFileName) {
        // Starts from an empty state, so values from an earlier file do not mix with a failed or
        // partial load of this one.
        Clear();
        int retData;
        // Index 0 is the position section and index 1 the density section. keyName entries 0 to 8
        // are read from the first and 9 to 17 from the second, each in min, max, default triples.
        String[] secName = new String[]{"PRINTADJUST", "VOLTAGEADJUST"};
        String keyName[] = new String[]{
                "FEEDAJUSTMIN", "FEEDAJUSTMAX", "FEEDDEF", "CUTADJUSTMIN"
                , "CUTADJUSTMAX", "CUTDEF", "BCKADJUSTMIN", "BCKADJUSTMAX"
                , "BCKDEF", "HETADJMIN", "HETADJMAX", "HETADJDEF"
                , "RIBADJMIN", "RIBADJMAX", "RIBADJDEF", "MLTADJMIN"
                , "MLTADJMAX", "MLTADJDEF"
        };
        // ここから先に記述するkeyNameの順番は変更してはいけない！

        // 発行位置調整関連の読み出し（読み出した値を格納してから-1をチェック）
        retData = GetPrivateProfileInt(secName[0], keyName[0], -1, szFileName);
        // Each value is stored before the -1 test, so a missing key leaves its field at -1 and the
        // method returns false at once, skipping all later keys and all lists. For example, if
        // FEEDDEF is absent, Feed.Minimum and Maximum hold the file values, DefData holds -1, and
        // the cut, back-feed and density fields keep their cleared values.
        m_FeedAdj.Feed.Minimum = retData;
        if (retData == -1) {
            return false;
        }
        retData = GetPrivateProfileInt(secName[0], keyName[1], -1, szFileName);
        m_FeedAdj.Feed.Maximum = retData;
        if (retData == -1) {
            return false;
        }
        retData = GetPrivateProfileInt(secName[0], keyName[2], -1, szFileName);
        m_FeedAdj.Feed.DefData = retData;
        if (retData == -1) {
            return false;
        }
        retData = GetPrivateProfileInt(secName[0], keyName[3], -1, szFileName);
        m_FeedAdj.Cut.Minimum = retData;
        if (retData == -1) {
            return false;
        }
        retData = GetPrivateProfileInt(secName[0], keyName[4], -1, szFileName);
        m_FeedAdj.Cut.Maximum = retData;
        if (retData == -1) {
            return false;
        }
        retData = GetPrivateProfileInt(secName[0], keyName[5], -1, szFileName);
        m_FeedAdj.Cut.DefData = retData;
        if (retData == -1) {
            return false;
        }
        retData = GetPrivateProfileInt(secName[0], keyName[6], -1, szFileName);
        m_FeedAdj.BackFed.Minimum = retData;
        if (retData == -1) {
            return false;
        }
        retData = GetPrivateProfileInt(secName[0], keyName[7], -1, szFileName);
        m_FeedAdj.BackFed.Maximum = retData;
        if (retData == -1) {
            return false;
        }
        retData = GetPrivateProfileInt(secName[0], keyName[8], -1, szFileName);
        m_FeedAdj.BackFed.DefData = retData;
        if (retData == -1) {
            return false;
        }

        // 印字濃度調整関連の読み出し
        retData = GetPrivateProfileInt(secName[1], keyName[9], -1, szFileName);
        // Same store-then-check pattern for the density ranges; a real value of -1 in the file is
        // also treated as missing.
        m_HeadAdl.Heat.Minimum = retData;
        if (retData == -1) {
            return false;
        }
        retData = GetPrivateProfileInt(secName[1], keyName[10], -1, szFileName);
        m_HeadAdl.Heat.Maximum = retData;
        if (retData == -1) {
            return false;
        }
        retData = GetPrivateProfileInt(secName[1], keyName[11], -1, szFileName);
        m_HeadAdl.Heat.DefData = retData;
        if (retData == -1) {
            return false;
        }
        retData = GetPrivateProfileInt(secName[1], keyName[12], -1, szFileName);
        m_HeadAdl.Ribon.Minimum = retData;
        if (retData == -1) {
            return false;
        }
        retData = GetPrivateProfileInt(secName[1], keyName[13], -1, szFileName);
        m_HeadAdl.Ribon.Maximum = retData;
        if (retData == -1) {
            return false;
        }
        retData = GetPrivateProfileInt(secName[1], keyName[14], -1, szFileName);
        m_HeadAdl.Ribon.DefData = retData;
        if (retData == -1) {
            return false;
        }
        retData = GetPrivateProfileInt(secName[1], keyName[15], -1, szFileName);
        m_HeadAdl.Mult.Minimum = retData;
        if (retData == -1) {
            return false;
        }
        retData = GetPrivateProfileInt(secName[1], keyName[16], -1, szFileName);
        m_HeadAdl.Mult.Maximum = retData;
        if (retData == -1) {
            return false;
        }
        retData = GetPrivateProfileInt(secName[1], keyName[17], -1, szFileName);
        m_HeadAdl.Mult.DefData = retData;
        if (retData == -1) {
            return false;
        }

        PrintMode ptTemp;
        int i, modCount;
        // A missing KIND returns -1, so the loop runs zero times and the list stays empty; this
        // does not make the load fail. Entries are read from keys numbered 0 to KIND-1, so KIND 3
        // reads NAME0, NAME1 and NAME2.
        modCount = GetPrivateProfileInt("PRINTMODE", "KIND", -1, szFileName);
        for (i = 0; i < modCount; i++) {
            // Mode and cut values are cut to their first character, so each MODE and CUT key must
            // be non-empty: with the empty default, substring(0, 1) throws
            // StringIndexOutOfBoundsException.
            ptTemp = new PrintMode();
            // Name
            ptTemp.PrintName = GetPrivateProfileString("PRINTMODE", String.format("NAME%d", i), "", szFileName);
            // Code
            ptTemp.m_PrintMode = GetPrivateProfileString("PRINTMODE", String.format("MODE%d", i), "", szFileName).substring(0, 1);
            ptTemp.CutMode = GetPrivateProfileString("PRINTMODE", String.format("CUT%d", i), "", szFileName).substring(0, 1);
            m_PrModeArray.add(ptTemp);
        }
        PrintSpeed fsTmp;
        int spCount;
        // The speed, rotation, sensor and ribbon lists follow the same pattern, keeping only the
        // first character of each MODE value as the code.
        spCount = GetPrivateProfileInt("FEEDSPEED", "KIND", -1, szFileName);
        for (i = 0; i < spCount; i++) {
            fsTmp = new PrintSpeed();
            // Name
            fsTmp.SpeedName = GetPrivateProfileString("FEEDSPEED", String.format("NAME%d", i), "", szFileName);
            // Code
            fsTmp.SpeedCode = GetPrivateProfileString("FEEDSPEED", String.format("MODE%d", i), "", szFileName).substring(0, 1);
            m_SpeedArray.add(fsTmp);
        }
        Rotation rtTemp;
        int rtCount;
        rtCount = GetPrivateProfileInt("ROTATION", "KIND", -1, szFileName);
        for (i = 0; i < rtCount; i++) {
            rtTemp = new Rotation();
            // Name
            rtTemp.RotateName = GetPrivateProfileString("ROTATION", String.format("NAME%d", i), "", szFileName);
            // Code
            rtTemp.RotateCode = GetPrivateProfileString("ROTATION", String.format("MODE%d", i), "", szFileName).substring(0, 1);
            m_RotateArray.add(rtTemp);
        }
        Sensor sensorTmp;
        int seCount;
        seCount = GetPrivateProfileInt("SENCEMODE", "KIND", -1, szFileName);
        for (i = 0; i < seCount; i++) {
            sensorTmp = new Sensor();
            // Name
            sensorTmp.SensorName = GetPrivateProfileString("SENCEMODE", String.format("NAME%d", i), "", szFileName);
            // Code
            sensorTmp.SensorCode = GetPrivateProfileString("SENCEMODE", String.format("MODE%d", i), "", szFileName).substring(0, 1);
            m_SensorArray.add(sensorTmp);
        }
        Ribon ribonTemp;
        int riCount;
        riCount = GetPrivateProfileInt("RIBONMODE", "KIND", -1, szFileName);
        for (i = 0; i < riCount; i++) {
            ribonTemp = new Ribon();
            // Name
            ribonTemp.RibonName = GetPrivateProfileString("RIBONMODE", String.format("NAME%d", i), "", szFileName);
            // Code
            ribonTemp.RibonCode = GetPrivateProfileString("RIBONMODE", String.format("MODE%d", i), "", szFileName).substring(0, 1);
            m_RibonArray.add(ribonTemp);
        }
        // Reaching here means all 18 range keys were found; any of the five lists may still be
        // empty.
        return true;
    }

    // 濃度調整値の範囲チェック（ステータスファイル内の許容範囲。最小値と最大値が同じ場合はチェックしない）
    // 引数：int HeatVal...サーマルヘッド濃度調整値
    // int RibonVal...リボンセーブ濃度調整値
    // 戻り値：true...調整値は許容範囲内
    // false...調整値は許容範囲外
    public boolean CheckHeadVoltage(int HeatVal, int RibonVal) {
        // Bounds are inclusive. With a Heat range of -5 to 5, HeatVal 5 passes and 6 returns
        // false. The ribbon value is tested only after heat passes.
        if (m_HeadAdl.Heat.Minimum != m_HeadAdl.Heat.Maximum) {
            if (HeatVal > m_HeadAdl.Heat.Maximum ||
                    HeatVal < m_HeadAdl.Heat.Minimum) {
                return false;
            }
        }
        if (m_HeadAdl.Ribon.Minimum != m_HeadAdl.Ribon.Maximum) {
            if (RibonVal > m_HeadAdl.Ribon.Maximum ||
                    RibonVal < m_HeadAdl.Ribon.Minimum) {
                return false;
            }
        }
        return true;
    }

    // 印字位置調整値の範囲チェック（ステータスファイル内の許容範囲。最小値と最大値が同じ場合はチェックしない）
    // 引数：int FeedVal...フィード位置調整値
    // int CutVal...カット位置調整値
    // int BackVal...バックフィード位置調整値
    // 戻り値：true...調整値は許容範囲内
    // false...調整値は許容範囲外
    public boolean CheckPosition(int FeedVal, int CutVal, int BackVal) {
        // Feed, cut and back-feed are tested in that order with inclusive bounds. For example, a
        // Cut range of 0 to 30 rejects CutVal 31 and -1 but accepts 0 and 30.
        if (m_FeedAdj.Feed.Minimum != m_FeedAdj.Feed.Maximum) {
            if (FeedVal > m_FeedAdj.Feed.Maximum ||
                    FeedVal < m_FeedAdj.Feed.Minimum) {
                return false;
            }
        }
        if (m_FeedAdj.Cut.Minimum != m_FeedAdj.Cut.Maximum) {
            if (CutVal > m_FeedAdj.Cut.Maximum ||
                    CutVal < m_FeedAdj.Cut.Minimum) {
                return false;
            }
        }
        if (m_FeedAdj.BackFed.Minimum != m_FeedAdj.BackFed.Maximum) {
            if (BackVal > m_FeedAdj.BackFed.Maximum ||
                    BackVal < m_FeedAdj.BackFed.Minimum) {
                return false;
            }
        }
        return true;
    }

    // 発行モード設定値整合性チェック（ステータスファイル内に定義されている各種設定値であるかの
    // チェック）
    // 引数：String lpszPrntMode...発行モードコード
    // int byFsCode...発行速度コード
    // int byRsCode...リボンセーブコード
    // int byRtCode...回転角コード
    // int bySeCode...センサーモードコード
    // 戻り値：true...全ての設定値が整合性のあるものである（現在設定を可とする）
    // false...設定値に整合性が無い
    public boolean CheckIssueMode(String lpszPrntMode, int byFsCode, int byRsCode, int byRtCode, int bySeCode) {
        // Each of the five checks scans its whole list, sets the flag on any match and returns
        // false as soon as one list has no match. An empty list therefore always fails its check.
        boolean bCheckRet = false;
        int i;
        PrintMode pmData = new PrintMode();
        PrintSpeed fsSpeed = new PrintSpeed();
        Ribon ribonTmp = new Ribon();
        Rotation rotTmp = new Rotation();
        Sensor senTmp = new Sensor();
        // Modeのコードが定義されているかチェック
        int prCount = m_PrModeArray.size();
        for (i = 0; i < prCount; i++) {
            pmData = m_PrModeArray.get(i);
            // The mode is matched as a whole string ignoring case, so "a" matches a stored "A".
            // lpszPrntMode must be non-null, or compareToIgnoreCase throws.
            if (pmData.m_PrintMode.compareToIgnoreCase(lpszPrntMode) == 0) {
                bCheckRet = true;
            }
        }
        if (bCheckRet == false) {
            return false;
        }
        // Speedのコードが定義されているかチェック
        bCheckRet = false;
        int spCount = m_SpeedArray.size();
        for (i = 0; i < spCount; i++) {
            fsSpeed = m_SpeedArray.get(i);
            char chTmp;
            try {
                chTmp = fsSpeed.SpeedCode.charAt(0);
            } catch (NumberFormatException e) {
                return false;
            }
            // Subtracting 0x30, the code of '0', turns a digit character into its value: SpeedCode
            // "3" gives 3 and matches byFsCode 3. The ribbon, rotation and sensor checks below
            // convert their codes the same way.
            if (chTmp - 0x30 == byFsCode) {    // 数値変換
                bCheckRet = true;
            }
        }
        if (bCheckRet == false) {
            return false;
        }
        // Ribonのコードが定義されているかチェック
        bCheckRet = false;
        int riCount = m_RibonArray.size();
        for (i = 0; i < riCount; i++) {
            ribonTmp = m_RibonArray.get(i);
            char chTmp;
            try {
                chTmp = ribonTmp.RibonCode.charAt(0);
            } catch (NumberFormatException e) {
                return false;
            }
            if (chTmp - 0x30 == byRsCode) {    // 数値変換
                bCheckRet = true;
            }
        }
        if (bCheckRet == false) {
            return false;
        }
        // Rotateのコードが定義されているかチェック
        bCheckRet = false;
        int roCount = m_RotateArray.size();
        for (i = 0; i < roCount; i++) {
            rotTmp = m_RotateArray.get(i);
            char chTmp;
            try {
                chTmp = rotTmp.RotateCode.charAt(0);
            } catch (NumberFormatException e) {
                return false;
            }
            if (chTmp - 0x30 == byRtCode) {    // 数値変換
                bCheckRet = true;
            }
        }
        if (bCheckRet == false) {
            return false;
        }
        // Senseのコードが定義されているかチェック
        bCheckRet = false;
        int seCount = m_SensorArray.size();
        for (i = 0; i < seCount; i++) {
            senTmp = m_SensorArray.get(i);
            char chTmp;
            try {
                chTmp = senTmp.SensorCode.charAt(0);
            } catch (NumberFormatException e) {
                return false;
            }
            if (chTmp - 0x30 == bySeCode) {    // 数値変換
                bCheckRet = true;
            }
        }
        if (bCheckRet == false) {
            return false;
        }
        return true;
    }

    // 発行モードでカットモードを使用する設定があるかをチェックする。
    // 引数：なし
    // 戻り値：true...カットモードを使用する印字モードが存在する
    // false...カットモードを使用する印字モードが全てカットなし設定
    public boolean CheckCutMode() {
        PrintMode PModeTmp = new PrintMode();
        int i;
        boolean bRet = false;

        // Every mode is scanned and any match makes the result true; an empty list gives false.
        int prCount = m_PrModeArray.size();
        for (i = 0; i < prCount; i++) {
            PModeTmp = m_PrModeArray.get(i);
            // CutMode holds one character and 0x01 is the value 1, so only a CUT value beginning
            // with '1' counts. A non-numeric character such as 'Y' makes parseInt throw
            // NumberFormatException, which is not caught here.
            if (Integer.parseInt(PModeTmp.CutMode) == 0x01) {
                bRet = true;
            }
        }
        return bRet;
    }

    // バックフィードの有無を設定をチェックする。バックフィードのアジャスト値が全て0の場合は
    // バックフィードは実行しない。
    // 引数：なし
    // 戻り値：true...バックフィードの実行を許可
    // false...バックフィード機能を使用しない設定
    public boolean CheckBkFeed() {
        boolean bRet;
        // Back feed is turned off only when both Maximum and Minimum are 0. A range of 3 to 3 or
        // -2 to 0 leaves it on.
        if (m_FeedAdj.BackFed.Maximum == 0 &&
                m_FeedAdj.BackFed.Minimum == 0 &&
                m_FeedAdj.BackFed.Maximum == m_FeedAdj.BackFed.Minimum) {
            bRet = false;
        } else {
            bRet = true;
        }
        return bRet;
    }

    // 全てのコンポーネントクラスのClearメソッド群を起動し、メモリを開放。
    public void Clear() {
        // m_profInterface is left untouched, so the object can be loaded again from another file
        // after Clear.
        m_FeedAdj.Clear();
        m_HeadAdl.Clear();
        m_PrModeArray.clear();
        m_RibonArray.clear();
        m_RotateArray.clear();
        m_SensorArray.clear();
        m_SpeedArray.clear();
    }

    // IniFileI/Fを使って、private版のIniProfileString関数を起動する
    private String GetPrivateProfileString(String stcSection, String stcKey, String stcDefault, String stcFile){
        String buf = "";
        // Callers treat the default they pass ("" or -1) as meaning the key is missing.
        buf = m_profInterface.wishGetPrivateProfileString(stcSection, stcKey, stcDefault, stcFile);
        return buf;
    }
    // IniFileI/Fを使って、private版のIniProfileInt関数を起動する
    private int GetPrivateProfileInt(String stcSection, String stkKey, int iDefault, String stcFile){
        return m_profInterface.wishGetPrivateProfileInt(stcSection, stkKey, iDefault, stcFile);
    }
}
