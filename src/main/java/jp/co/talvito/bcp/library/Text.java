/*
 * Turns one text object into command strings. LoadFigure reads the object's settings from three
 * profile sections keyed by the object ID into the fields below, and must run before any other
 * method. SetFormatCommand works out character size and print position from those fields, then
 * appends either a PC command (raster font, selectFont 0) or a PV command (outline font) to the
 * transfer block. SetDataCommand copies the loaded data, decorates and trims it, and appends an RC
 * or RV data command in chunks it gets from ComStruct. GetSendDataSize measures m_szIssData2,
 * which SetDataCommand leaves holding the final text, so its answer reflects the last
 * SetDataCommand call.
 */
package jp.co.talvito.bcp.library;

import java.io.UnsupportedEncodingException;

class Text extends Figure {
    /*
     * メンバ変数
     */
    IntRef m_PrnPosX = new IntRef(0);
    /**
     * Print position written by CharTurnPos during SetFormatCommand, together with the X reference
     * above. A rotayLine outside 0..3 leaves both values as they were from the previous call,
     * starting at 0.
     */
    IntRef m_PrnPosY = new IntRef(0);
    /**
     * Background height from PREXTENTION field 10. It is forced to 0 when Back is 'B'. When it and
     * BackWidth are both 0, the format command carries no background size.
     */
    int BackHeight = 0;
    int BackWidth = 0;
    /**
     * Byte budget for the data text, read from field 0 of the extension line. SetCharPosition cuts
     * the text once the running byte count passes it, so 0 yields an empty string.
     */
    int charlen = 0;
    /**
     * Y and X double-strike values are read from PREXTENTION fields 12 and 11 only when kyou is
     * nonzero; otherwise both are 0. They go into the raster command's J field as two digits each.
     */
    int yDoubleStrike = 0;
    int xDoubleStrike = 0;
    /**
     * Field 7 of the extension line. A nonzero value decides whether the double-strike fields are
     * read at all.
     */
    int kyou = 0;
    /**
     * First character of PREXTENTION field 5. 'B' drops the background size, 'C' sends only the
     * width, and any other character sends width and height. The choice applies only when a size
     * is present.
     */
    char Back = '\0';
    /**
     * Copies of rotayLine and rotaChar that are written into the commands. The lowercase fields
     * drive size and position.
     */
    int RotateString = 0;
    int RotateChar = 0;
    int rotayLine = 0;
    int rotaChar = 0;
    /**
     * Fixed character that DecorateCharField inserts twice near the end of the text. '\0' means
     * off.
     */
    char cData = '\0';
    /**
     * Either '\0' or a backslash. When set, DecorateCharField puts it in front of the text as its
     * last step.
     */
    char cTop1 = '\0';
    /**
     * Comma group width. It is 0 when off and 3 when the comma flag is set; DecorateCharField only
     * tests it for nonzero and groups by three itself.
     */
    int iDelimita = 0;
    /**
     * Number of digits DecorateCharField places after the inserted decimal point.
     */
    int iDecimal = 0;
    /**
     * Character passed to SetCheckDigit before decoration. '\0' skips that step.
     */
    char iCheckDigit = '\0';
    /**
     * Signed step written into the format commands as a sign plus ten digits, for example 0
     * becomes "+0000000000".
     */
    long Increment = 0;
    /**
     * True when the object is a fixed numeric field. It gates every numeric option below and the
     * call to DecorateCharField.
     */
    boolean NumFlag = false;
    /**
     * Signed character spacing. It is written as a sign plus two digits in raster commands and a
     * sign plus three digits in outline commands, for example -3 gives "-03" or "-003".
     */
    int Interval = 0;
    /**
     * Alignment from extension field 4, capped at 2. It picks the anchor point in CharTurnPos, is
     * sent as DrawFlag + 1 after "P", and when it equals 2 SetCharPosition keeps the rightmost
     * characters.
     */
    int DrawFlag = 0;
    /**
     * A nonzero value halves the outline-font width in SetFormatCommand.
     */
    int CharType = 0;
    /**
     * A nonzero value strips leading '0' and ' ' characters in DecorateCharField. It also cancels
     * the check digit.
     */
    int ZeroSup = 0;
    /**
     * Character height and width as the profile text. They are sent verbatim in raster commands
     * and parsed to integers for outline commands and outline sizing.
     */
    String ySize = null;
    String xSize = null;
    String Font = null;
    /**
     * 0 selects the raster path (PC/RC commands, command type 1). Any other value selects the
     * outline path (PV/RV, type 2). The value 1 together with Font "!" selects the font-file
     * variant of the PV command.
     */
    int selectFont = 0;
    /**
     * Outline font file settings from PREXTENTION fields 13 to 16. They are read only when
     * selectFont is nonzero and are used only by the "!" variant of the PV command.
     */
    String OtfFileName = null;
    int OtfFileExt = 0;
    int OtfDrive = 0;
    int OtfDirection = 0;

    /**
     * コンストラクタ
     * @param profileInterface プロファイルインターフェース
     */
    public Text(Generate.ProfileInterface profileInterface) {
        super(profileInterface);
    }

    /**
     * GenRtAPI::LoadFigure<br>
     * 図形設定情報取得
     * @param id オブジェクトID
     * @param fileName ファイル名
     * @return true:正常, false:異常
     */
    @Override
    public boolean LoadFigure(int id, String fileName) {
        int buf;
        String str;
        String line;

        // The base class settings must load first. A failure there stops this method before any
        // field of this class changes.
        if (!super.LoadFigure(id, fileName)) {
            return false;
        }

        String targetId = Integer.toString(id);

        // 拡張
        line = GetPrivateProfileString("Extention", targetId, "", fileName);
        // The English section name is tried first and the Japanese one second. If both give an
        // empty line, the load fails.
        if (line.length() == 0) line = GetPrivateProfileString("拡張", targetId, "", fileName);
        if (line.length() == 0) return false;

        // 文字長
        str = Generate.GetOneFieldFromString(line, 0);
        try {
            charlen = Integer.parseInt(str);
        } catch (NumberFormatException e) {
            charlen = 0;
        }

        // 位置決め/割付
        str = Generate.GetOneFieldFromString(line, 4);
        try {
            buf = Integer.parseInt(str);
            // Values above 2 become 2 and lower values pass through unchanged, so "5" yields 2 and
            // "1" yields 1. Non-numeric text gives 0.
            DrawFlag = buf > 2 ? 2 : Integer.parseInt(str);
        } catch (NumberFormatException e) {
            DrawFlag = 0;
        }

        // ダブルストライク有無
        str = Generate.GetOneFieldFromString(line, 7);
        try {
            kyou = Integer.parseInt(str);
        } catch (NumberFormatException e) {
            kyou = 0;
        }

        // 文字列の回転
        str = Generate.GetOneFieldFromString(line, 9);
        try {
            rotayLine = Integer.parseInt(str);
        } catch (NumberFormatException e) {
            rotayLine = 0;
        }

        // The rotation value is kept twice: rotayLine feeds CharTurnPos and the sizing, while
        // RotateString is what the commands carry.
        RotateString = rotayLine;

        // 文字の回転
        str = Generate.GetOneFieldFromString(line, 10);
        try {
            rotaChar = Integer.parseInt(str);
        } catch (NumberFormatException e) {
            rotaChar = 0;
        }

        RotateChar = rotaChar;

        // 数字固定フィールド設定
        str = Generate.GetOneFieldFromString(line, 11);
        // Only the exact text "0" turns the numeric field off. Any other value of field 11 turns
        // it on.
        if (str.compareTo("0") == 0) {
            NumFlag = false;
        } else {
            NumFlag = true;
        }

        if (NumFlag) {
            // ゼロサプレス
            str = Generate.GetOneFieldFromString(line, 12);
            try {
                ZeroSup = Integer.parseInt(str);
            } catch (NumberFormatException e) {
                ZeroSup = 0;
            }

            // チェックディジット フラグ
            str = Generate.GetOneFieldFromString(line, 13);
            try {
                buf = Integer.parseInt(str);
            } catch (NumberFormatException e) {
                buf = 0;
            }

            // チェックディジット
            str = Generate.GetOneFieldFromString(line, 14);
            // Fields 14, 16, 18 and 22 are used only when their preceding flag field parses to
            // nonzero. Here only the first character of field 14 is kept.
            iCheckDigit = (buf == 0) ? '\0' : str.charAt(0);

            // 桁アップ フラグ
            str = Generate.GetOneFieldFromString(line, 15);
            try {
                buf = Integer.parseInt(str);
            } catch (NumberFormatException e) {
                buf = 0;
            }

            // 桁アップ
            str = Generate.GetOneFieldFromString(line, 16);
            try {
                Increment = (buf == 0) ? 0 : Long.parseLong(str);
            } catch (NumberFormatException e) {
                Increment = 0;
            }

            // 小数点 フラグ
            str = Generate.GetOneFieldFromString(line, 17);
            try {
                buf = Integer.parseInt(str);
            } catch (NumberFormatException e) {
                buf = 0;
            }

            // 小数点
            str = Generate.GetOneFieldFromString(line, 18);
            try {
                iDecimal = (buf == 0) ? 0 : Integer.parseInt(str);
            } catch (NumberFormatException e) {
                iDecimal = 0;
            }

            // カンマ フラグ
            str = Generate.GetOneFieldFromString(line, 19);
            // A nonzero comma flag becomes a group width of 3 in iDelimita; field 19 is a flag
            // only and carries no width.
            try {
                buf = Integer.parseInt(str);
            } catch (NumberFormatException e) {
                buf = 0;
            }

            // カンマ
            iDelimita = (buf == 0) ? 0 : 3;

            // ￥ フラグ
            str = Generate.GetOneFieldFromString(line, 20);
            // A nonzero flag in field 20 turns cTop1 into a backslash prefix.
            try {
                buf = Integer.parseInt(str);
            } catch (NumberFormatException e) {
                buf = 0;
            }

            // ￥
            cTop1 = (buf == 0) ? '\0' : '\\';

            // 固定文字 フラグ
            str = Generate.GetOneFieldFromString(line, 21);
            try {
                buf = Integer.parseInt(str);
            } catch (NumberFormatException e) {
                buf = 0;
            }

            // 固定文字
            str = Generate.GetOneFieldFromString(line, 22);
            cData = (buf == 0) ? '\0' : str.charAt(0);

            // 桁アップはチェックディジット、小数点、カンマ、￥、固定文字選択時はサポートしない。
            if (iCheckDigit != '\0' | iDecimal != 0 | cData != '\0' | iDelimita != 0 | cTop1 != '\0') {
                Increment = 0;
            }

            // チェックディジットはゼロサプレス、小数点、カンマ、￥、固定文字選択時はサポートしない。
            if (ZeroSup != 0 | iDecimal != 0 | cData != '\0' | iDelimita != 0 | cTop1 != '\0') {
                iCheckDigit = '\0';
            }

            // 固定文字は小数点、カンマ、￥選択時はサポートしない。
            if (iDecimal != 0 | iDelimita != 0 | cTop1 != '\0') {
                cData = '\0';
            }
        }

        // プレ拡張
        line = GetPrivateProfileString("PREXTENTION", targetId, "", fileName);

        // フォント選択
        str = Generate.GetOneFieldFromString(line, 0);
        try {
            selectFont = Integer.parseInt(str);
        } catch (NumberFormatException e) {
            selectFont = 0;
        }

        // フォント
        Font = Generate.GetOneFieldFromString(line, 1);

        // 文字幅
        xSize = Generate.GetOneFieldFromString(line, 2);

        // 文字高
        ySize = Generate.GetOneFieldFromString(line, 3);

        // 文字タイプ
        str = Generate.GetOneFieldFromString(line, 4);
        try {
           CharType = Integer.parseInt(str);
        } catch (NumberFormatException e) {
           CharType = 0;
        }

        // 中抜き
        str = Generate.GetOneFieldFromString(line, 5);
        try {
            // If this read throws, the exception is printed and Back keeps its previous value,
            // which is '\0' on a fresh object.
            Back = str.charAt(0);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 文字間隔
        str = Generate.GetOneFieldFromString(line, 8);
        try {
            Interval = Integer.parseInt(str);
        } catch (NumberFormatException e) {
            Interval = 0;
        }

        // 幅
        if (Back != 'B') {
            str = Generate.GetOneFieldFromString(line, 9);
            try {
                BackWidth = Integer.parseInt(str);
            } catch (NumberFormatException e) {
                BackWidth = 0;
            }
            // 高さ
            str = Generate.GetOneFieldFromString(line, 10);
            try {
                BackHeight = Integer.parseInt(str);
            } catch (NumberFormatException e) {
                BackHeight = 0;
            }
        } else {
            BackWidth = 0;
            BackHeight = 0;
        }

        // ダブルストライク
        if (kyou != 0) {
            // X方向
            str = Generate.GetOneFieldFromString(line, 11);
            try {
                xDoubleStrike = Integer.parseInt(str);
            } catch (NumberFormatException e) {
                xDoubleStrike = 0;
            }
            // Y方向
            str = Generate.GetOneFieldFromString(line, 12);
            try {
                yDoubleStrike = Integer.parseInt(str);
            } catch (NumberFormatException e) {
                yDoubleStrike = 0;
            }
        } else {
            xDoubleStrike = 0;
            yDoubleStrike = 0;
        }

        // アウトラインフォントの場合
        if (selectFont != 0) {
            // アウトラインフォント
            OtfFileName = Generate.GetOneFieldFromString(line, 13);
            // ファイル種類
            str = Generate.GetOneFieldFromString(line, 14);
            try {
                OtfFileExt = Integer.parseInt(str);
            } catch (NumberFormatException e) {
                OtfFileExt = 0;
            }
            // ドライブ
            str = Generate.GetOneFieldFromString(line, 15);
            try {
                OtfDrive = Integer.parseInt(str);
            } catch (NumberFormatException e) {
                OtfDrive = 0;
            }
            // 文字印字向き
            str = Generate.GetOneFieldFromString(line, 16);
            try {
                OtfDirection = Integer.parseInt(str);
            } catch (NumberFormatException e) {
                OtfDirection = 0;
            }
        }

        // データ
        line = GetPrivateProfileString("Sample", targetId, "", fileName);
        // The same English-then-Japanese lookup as the extension section applies here. An empty
        // result fails the load after all the other fields have already been updated.
        if (line.length() == 0) line = GetPrivateProfileString("データ", targetId, "", fileName);
        if (line.length() == 0) return false;
        // Only field 0 is kept as the data. SetDataCommand later works on a copy of it.
        m_szIssData = Generate.GetOneFieldFromString(line, 0);

        super.CheckCrlf();

        return true;
    }

    /**
     * GenRtAPI::CheckObjID<br>
     * オブジェクトID変換
     * @return コマンドタイプ
     */
    @Override
    public int CheckObjID() {
        // Command type 1 for raster fonts and 2 for outline fonts, matching the PC/RC and PV/RV
        // command pairs.
        if (selectFont == 0) {
            return 1;
        }
        return 2;
    }

    /**
     * GenRtAPI::SetFormatCommand<br>
     * 文字設定コマンド発行
     * @param ctlCode 制御コード
     * @param pTrans 送信バッファ
     * @param pBarSet バーコード設定クラス
     * @param pComStruct 送信構造体ポインタ
     * @return true:正常, false:異常
     */
    @Override
    public boolean SetFormatCommand(int ctlCode, TRANSBLOCK pTrans, BarSet pBarSet, ComStruct pComStruct) {

        // The control code is set before any command is built.
        super.SetCtlCode(ctlCode);

        DoubleRef dPointSize = new DoubleRef(0);
        DoubleRef dWidthRate = new DoubleRef(0);
        DoubleRef dHeightRate = new DoubleRef(0);
        int PegWidth;
        int PegHeight;

        // 指定された文字幅、文字高の倍率を取得
        double dWidthRaito = pBarSet.GetWidthRaito(xSize);
        double dHeightRaito = pBarSet.GetHeightRaito(ySize);

        // フォント サイズ取得
        pBarSet.GetFontSize(Font, dPointSize, dWidthRate, dHeightRate);

        // 印字回転 = ラスタ回転 の場合、回転なし
        if (rotayLine == rotaChar) {
            // 縦　横の文字幅の設定
            PegHeight = (int) (dPointSize.getDoubleValue() * 254 / 72 * (dHeightRate.getDoubleValue() / 100) * (dHeightRaito / 100));
            PegWidth = (int) (dPointSize.getDoubleValue() * 254 / 72 * (dWidthRate.getDoubleValue() / 100) * (dWidthRaito / 100));

        // 印字回転 ≠ ラスタ回転 の場合、回転あり
        } else {
            // 縦　横の文字幅の設定
            PegWidth  = (int) (dPointSize.getDoubleValue() * 254 / 72 * (dHeightRate.getDoubleValue() / 100) / 2 * (dHeightRaito / 100));
            PegHeight = (int) (dPointSize.getDoubleValue() * 254 / 72 * (dWidthRate.getDoubleValue() / 100) * 2 * (dWidthRaito / 100));
        }

        // アウトラインフォントの場合
        if (selectFont != 0) {
            // 印字回転 = ラスタ回転 の場合、回転なし
            if (rotayLine == rotaChar) {
                // For outline fonts, the computed sizes are replaced by the integers in xSize and
                // ySize. The width is reset to 0 first, so a parse failure leaves 0, just as the
                // height's catch sets it.
                PegWidth = 0;

                try {
                    // 縦、横の文字幅の設定
                    PegWidth = Integer.parseInt(xSize);
                } catch (NumberFormatException e) {
                }

                try {
                    // 縦、横の文字高の設定
                    PegHeight = Integer.parseInt(ySize);
                } catch (NumberFormatException e) {
                    PegHeight = 0;
                }
            } else {
                // With a rotation, the two profile sizes swap roles: ySize becomes the width and
                // xSize the height.
                PegWidth = 0;

                try {
                    // 縦、横の文字幅の設定
                    PegWidth = Integer.parseInt(ySize);
                } catch (NumberFormatException e) {
                }

                try {
                    // 縦、横の文字高の設定
                    PegHeight = Integer.parseInt(xSize);
                } catch (NumberFormatException e) {
                    PegHeight = 0;
                }
            }

            // 半角の場合、設定は全角の半分
            if (CharType != 0 && PegWidth != 0) {
                // A nonzero CharType halves the outline width, for example 30 becomes 15. A width
                // of 0 is left as it is.
                PegWidth /= 2;
            }
        }

        // 印字位置計算
        CharTurnPos(m_PrnPosX, m_PrnPosY, PegWidth, PegHeight);

        // コマンド発行
        if (selectFont == 0) {
            // CharTurnPos has just stored the anchor in m_PrnPosX and m_PrnPosY. The raster or
            // outline builder then appends its command to pTrans.
            return RasterFontFormat(m_PrnPosX.getIntValue(), m_PrnPosY.getIntValue(), pTrans);
        }
        return OutLineFontFormat(m_PrnPosX.getIntValue(), m_PrnPosY.getIntValue(), pTrans);
    }

    /**
     * GenRtAPI::SetDataCommand<br>
     * 文字設定コマンド発行
     * @param ctlCode 制御コード
     * @param pTrans 送信バッファ
     * @param pBarSet バーコード設定クラス
     * @param pComStruct 送信構造体ポインタ
     * @return true:正常, false:異常
     */
    @Override
    public boolean SetDataCommand(int ctlCode, TRANSBLOCK pTrans, BarSet pBarSet, ComStruct pComStruct)
    {
        // The control code is set first, as in SetFormatCommand.
        super.SetCtlCode(ctlCode);

        // データ分割
        m_szIssData2 = m_szIssData;
        // These assignments end with m_szIssData2 equal to m_szIssData. Every later edit acts on
        // m_szIssData2, so the loaded data stays unchanged from one call to the next.
        String szIssData1 = "";
        szIssData1 = m_szIssData2;
        m_szIssData2 = "";

        m_szIssData2 = szIssData1;

        // Runs before decoration and trimming, on the copied data.
        if (iCheckDigit != '\0') {
            // チェックディジット
            SetCheckDigit(iCheckDigit);
        }

        // 数字固定フィールド設定の場合
        if (NumFlag) {
            // Decoration applies only to numeric fields. Trimming to charlen by SetCharPosition
            // applies to every object and always comes last.
            DecorateCharField();    // 装飾
        }
        SetCharPosition();

        String szDataCommand = "";
        // The raster form uses a three-digit object ID after "RC" and the outline form a two-digit
        // one after "RV". For ID 5 this gives "RC005;" or "RV05;", followed by the data and the
        // two trailing characters.
        if (selectFont == 0) {
            // データ文字列作成
            szDataCommand = String.format("%1$cRC%2$03d;%3$s%4$c%5$c", cTop, m_ObjID, m_szIssData2, cLast1, cLast2);
        } else {
            // データ文字列作成
            szDataCommand = String.format("%1$cRV%2$02d;%3$s%4$c%5$c", cTop, m_ObjID, m_szIssData2, cLast1, cLast2);
        }

        // データ出力
        byte byterray[] = null;
        try {
            // The string is encoded with the encoding from GetCurrentEncoding. If that encoding is
            // unsupported, the method returns false without appending anything.
            byterray = szDataCommand.getBytes(GetCurrentEncoding().name());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return false;
        }

        int lOffset = 0;
        byte[] byDestBlock;
        TRANSBLOCK block = null;

        // The encoded bytes are split into pieces of at most COMMANDSIZE bytes, each appended to
        // the block that GetTransBlock returns for its length. For example, 250 bytes with
        // COMMANDSIZE 100 go out as 100, 100 and 50.
        while (byterray.length > lOffset) {
            byDestBlock = new byte[Math.min(pComStruct.COMMANDSIZE, (byterray.length - lOffset))];

            block = pComStruct.GetTransBlock(byDestBlock.length);

            System.arraycopy(byterray, lOffset, byDestBlock, 0, byDestBlock.length);
            // Each piece is appended after the block's current BlockSize, which then grows by the
            // piece length. The block's buffer must have room for it.
            System.arraycopy(byDestBlock, 0, block.pBlock, block.BlockSize, byDestBlock.length);
            block.BlockSize += byDestBlock.length;

            lOffset += byDestBlock.length;
        }

        return true;
    }

    /**
     * GenRtAPI::GetSendFormatSize<br>
     * フォーマットコマンド送信バッファサイズ取得
     * @return フォーマットコマンド送信バッファサイズ
     */
    @Override
    public int GetSendFormatSize() {
        // ラスタフォントの場合
        if (selectFont == 0) {
            // Fixed sizes, not measured from the built command: 60 bytes for raster and 75 for
            // outline.
            return 60;
        }
        return 75;
    }

    /**
     * GenRtAPI::GetSendDataSize<br>
     * データコマンド送信バッファサイズ取得
     * @return データコマンド送信バッファサイズ
     */
    @Override
    public int GetSendDataSize() {
        byte byterray[] = null;
        try {
            // Measures m_szIssData2, so the result reflects the decorated and trimmed text from
            // the last SetDataCommand. If the encoding fails, the text counts as 0 bytes.
            byterray = m_szIssData2.getBytes(GetCurrentEncoding().name());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        if (byterray == null) {
            byterray = new byte[0];
        }

        // ラスタフォントの場合
        if (selectFont == 0) {
            // The overhead counts cTop, the two command letters, the ID digits, ';' and the two
            // trailing characters as one byte each. That is 1+2+3+1+2 = 9 for RC with its
            // three-digit ID, and 8 for RV with its two-digit ID.
            return 9 + byterray.length;
        }
        return 8 + byterray.length;
    }

    /**
     * Builds the PC command. In every branch, y is written with four digits up to 9999 and with
     * five above that. Interval is written as a sign plus two digits, Increment as a sign plus ten
     * digits, and DrawFlag + 1 follows "P".
     */
    protected boolean RasterFontFormat(int x, int y, TRANSBLOCK pBlock) {
        String str = "";

        // 背景大きさ
        if ((BackWidth == 0) && (BackHeight == 0)) {
            // yが9999を超える場合
            if (y > 9999) {
                // With no background size, only the Back character is written before the J
                // double-strike field.
                str = String.format("%1$cPC%2$03d;%3$04d,%4$05d,%5$s,%6$s,%7$s,%8$c%9$02d,%10$d%11$d,%12$c,J%13$02d%14$02d,%15$c%16$010d,P%17$d%18$c%19$c", cTop, m_ObjID, x, y, xSize, ySize, Font,
                        (Interval < 0) ? '-' : '+', Math.abs(Interval), RotateChar, RotateString, Back, xDoubleStrike, yDoubleStrike, (Increment >= 0) ? '+' : '-', Math.abs(Increment), DrawFlag + 1, cLast1, cLast2);
            } else {
                str = String.format("%1$cPC%2$03d;%3$04d,%4$04d,%5$s,%6$s,%7$s,%8$c%9$02d,%10$d%11$d,%12$c,J%13$02d%14$02d,%15$c%16$010d,P%17$d%18$c%19$c", cTop, m_ObjID, x, y, xSize, ySize, Font,
                        (Interval < 0) ? '-' : '+', Math.abs(Interval), RotateChar, RotateString, Back, xDoubleStrike, yDoubleStrike, (Increment >= 0) ? '+' : '-', Math.abs(Increment), DrawFlag + 1, cLast1, cLast2);
            }
        } else {
            // 'C' writes only BackWidth, as two digits, right after the Back character.
            if (Back == 'C') {
                // yが9999を超える場合
                if (y > 9999) {
                    str = String.format("%1$cPC%2$03d;%3$04d,%4$05d,%5$s,%6$s,%7$s,%8$c%9$02d,%10$d%11$d,%12$c%13$02d,J%14$02d%15$02d,%16$c%17$010d,P%18$d%19$c%20$c", cTop, m_ObjID, x, y, xSize, ySize, Font,
                            (Interval < 0) ? '-' : '+', Math.abs(Interval), RotateChar, RotateString, Back, BackWidth, xDoubleStrike, yDoubleStrike, (Increment >= 0) ? '+' : '-', Math.abs(Increment), DrawFlag + 1, cLast1, cLast2);
                } else {
                    str = String.format("%1$cPC%2$03d;%3$04d,%4$04d,%5$s,%6$s,%7$s,%8$c%9$02d,%10$d%11$d,%12$c%13$02d,J%14$02d%15$02d,%16$c%17$010d,P%18$d%19$c%20$c", cTop, m_ObjID, x, y, xSize, ySize, Font,
                            (Interval < 0) ? '-' : '+', Math.abs(Interval), RotateChar, RotateString, Back, BackWidth, xDoubleStrike, yDoubleStrike, (Increment >= 0) ? '+' : '-', Math.abs(Increment), DrawFlag + 1, cLast1, cLast2);
                }
            } else if (Back == 'B') {
                // yが9999を超える場合
                if (y > 9999) {
                    // 'B' writes no size, the same as the no-background case.
                    str = String.format("%1$cPC%2$03d;%3$04d,%4$05d,%5$s,%6$s,%7$s,%8$c%9$02d,%10$d%11$d,%12$c,J%13$02d%14$02d,%15$c%16$010d,P%17$d%18$c%19$c", cTop, m_ObjID, x, y, xSize, ySize, Font,
                            (Interval < 0) ? '-' : '+', Math.abs(Interval), RotateChar, RotateString, Back, xDoubleStrike, yDoubleStrike, (Increment >= 0) ? '+' : '-', Math.abs(Increment), DrawFlag + 1, cLast1, cLast2);
                } else {
                    str = String.format("%1$cPC%2$03d;%3$04d,%4$04d,%5$s,%6$s,%7$s,%8$c%9$02d,%10$d%11$d,%12$c,J%13$02d%14$02d,%15$c%16$010d,P%17$d%18$c%19$c", cTop, m_ObjID, x, y, xSize, ySize, Font,
                            (Interval < 0) ? '-' : '+', Math.abs(Interval), RotateChar, RotateString, Back, xDoubleStrike, yDoubleStrike, (Increment >= 0) ? '+' : '-', Math.abs(Increment), DrawFlag + 1, cLast1, cLast2);
                }
            } else {
                // yが9999を超える場合
                if (y > 9999) {
                    // Any other Back character writes BackWidth and BackHeight as two digits each,
                    // for example width 5 and height 12 give "0512".
                    str = String.format("%1$cPC%2$03d;%3$04d,%4$05d,%5$s,%6$s,%7$s,%8$c%9$02d,%10$d%11$d,%12$c%13$02d%14$02d,J%15$02d%16$02d,%17$c%18$010d,P%19$d%20$c%21$c", cTop, m_ObjID, x, y, xSize, ySize, Font,
                            (Interval < 0) ? '-' : '+', Math.abs(Interval), RotateChar, RotateString, Back, BackWidth, BackHeight, xDoubleStrike, yDoubleStrike, (Increment >= 0) ? '+' : '-', Math.abs(Increment), DrawFlag + 1, cLast1, cLast2);
                } else {
                    str = String.format("%1$cPC%2$03d;%3$04d,%4$04d,%5$s,%6$s,%7$s,%8$c%9$02d,%10$d%11$d,%12$c%13$02d%14$02d,J%15$02d%16$02d,%17$c%18$010d,P%19$d%20$c%21$c", cTop, m_ObjID, x, y, xSize, ySize, Font,
                            (Interval < 0) ? '-' : '+', Math.abs(Interval), RotateChar, RotateString, Back, BackWidth, BackHeight, xDoubleStrike, yDoubleStrike, (Increment >= 0) ? '+' : '-', Math.abs(Increment), DrawFlag + 1, cLast1, cLast2);
                }
            }
        }

        // 送信コマンド作成
        byte[] byterray = GetBytes(str, str.length(), null);

        // コマンドバッファに格納
        System.arraycopy(byterray, 0, pBlock.pBlock, pBlock.BlockSize, byterray.length);
        // The command is appended at the current BlockSize and the size then advanced, so several
        // commands can share one block. The buffer must have room for them.
        pBlock.BlockSize += byterray.length;

        return true;
    }

    /**
     * Builds the PV command. Width and height come straight from xSize and ySize, with no swap for
     * rotation, and stay 0 when the text does not parse.
     */
    protected boolean OutLineFontFormat(int x, int y, TRANSBLOCK pBlock) {
        String str = "";

        int width  = 0;
        int height = 0;

        try {
            // 縦、横の文字幅の設定
            width = Integer.parseInt(xSize);
        } catch (NumberFormatException e) {
        }

        try {
            // 縦、横の文字高の設定
            height = Integer.parseInt(ySize);
        } catch (NumberFormatException e) {
        }

        // Font "!" with selectFont 1 selects the font-file form. It writes the file type, name and
        // drive, a fixed 'B' and OtfDirection, with y always as four digits and no Increment or P
        // field.
        if ((selectFont == 1) && Font.equals("!")) {
            // フォント指定が「!」の場合
            str = String.format("%1$cPV%2$02d;%3$04d,%4$04d,%5$04d,%6$04d,%7$d,%8$s,%9$d,%10$c%11$03d,%12$d%13$d,B,%14$d%15$c%16$c", cTop, m_ObjID, x, y, width, height, OtfFileExt, OtfFileName, OtfDrive,
                    (Interval >= 0) ? '+' : '-', Math.abs(Interval), RotateChar, RotateString, OtfDirection, cLast1, cLast2);
        } else {
            // 背景大きさ
            if ((BackWidth == 0) && (BackHeight == 0)) {
                // yが9999を超える場合
                if (y > 9999) {
                    // Apart from the missing J double-strike field and the three-digit Interval,
                    // the Back and y rules match the raster builder.
                    str = String.format("%1$cPV%2$02d;%3$04d,%4$05d,%5$04d,%6$04d,%7$s,%8$c%9$03d,%10$d%11$d,%12$c,%13$c%14$010d,P%15$d%16$c%17$c", cTop, m_ObjID, x, y, width, height, Font,
                            (Interval < 0) ? '-' : '+', Math.abs(Interval), RotateChar, RotateString, Back, (Increment >= 0) ? '+' : '-', Math.abs(Increment), DrawFlag + 1, cLast1, cLast2);
                } else {
                    str = String.format("%1$cPV%2$02d;%3$04d,%4$04d,%5$04d,%6$04d,%7$s,%8$c%9$03d,%10$d%11$d,%12$c,%13$c%14$010d,P%15$d%16$c%17$c", cTop, m_ObjID, x, y, width, height, Font,
                            (Interval < 0) ? '-' : '+', Math.abs(Interval), RotateChar, RotateString, Back, (Increment >= 0) ? '+' : '-', Math.abs(Increment), DrawFlag + 1, cLast1, cLast2);
                }
            } else {
                if (Back == 'C') {
                    // yが9999を超える場合
                    if (y > 9999) {
                        // 'C' writes only BackWidth, as two digits, after the Back character.
                        str = String.format("%1$cPV%2$02d;%3$04d,%4$05d,%5$04d,%6$04d,%7$s,%8$c%9$03d,%10$d%11$d,%12$c%13$02d,%14$c%15$010d,P%16$d%17$c%18$c", cTop, m_ObjID, x, y, width, height, Font,
                                (Interval < 0) ? '-' : '+', Math.abs(Interval), RotateChar, RotateString, Back, BackWidth, (Increment >= 0) ? '+' : '-', Math.abs(Increment), DrawFlag + 1, cLast1, cLast2);
                    } else {
                        str = String.format("%1$cPV%2$02d;%3$04d,%4$04d,%5$04d,%6$04d,%7$s,%8$c%9$03d,%10$d%11$d,%12$c%13$02d,%14$c%15$010d,P%16$d%17$c%18$c", cTop, m_ObjID, x, y, width, height, Font,
                                (Interval < 0) ? '-' : '+', Math.abs(Interval), RotateChar, RotateString, Back, BackWidth, (Increment >= 0) ? '+' : '-', Math.abs(Increment), DrawFlag + 1, cLast1, cLast2);
                    }
                } else if (Back == 'B') {
                    // yが9999を超える場合
                    if (y > 9999) {
                        str = String.format("%1$cPV%2$02d;%3$04d,%4$05d,%5$04d,%6$04d,%7$s,%8$c%9$03d,%10$d%11$d,%12$c,%13$c%14$010d,P%15$d%16$c%17$c", cTop, m_ObjID, x, y, width, height, Font,
                                (Interval < 0) ? '-' : '+', Math.abs(Interval), RotateChar, RotateString, Back, (Increment >= 0) ? '+' : '-', Math.abs(Increment), DrawFlag + 1, cLast1, cLast2);
                    } else {
                        str = String.format("%1$cPV%2$02d;%3$04d,%4$04d,%5$04d,%6$04d,%7$s,%8$c%9$03d,%10$d%11$d,%12$c,%13$c%14$010d,P%15$d%16$c%17$c", cTop, m_ObjID, x, y, width, height, Font,
                                (Interval < 0) ? '-' : '+', Math.abs(Interval), RotateChar, RotateString, Back, (Increment >= 0) ? '+' : '-', Math.abs(Increment), DrawFlag + 1, cLast1, cLast2);
                    }
                } else {
                    // yが9999を超える場合
                    if (y > 9999) {
                        // Any other Back character writes BackWidth and BackHeight as two digits
                        // each.
                        str = String.format("%1$cPV%2$02d;%3$04d,%4$05d,%5$04d,%6$04d,%7$s,%8$c%9$03d,%10$d%11$d,%12$c%13$02d%14$02d,%15$c%16$010d,P%17$d%18$c%19$c", cTop, m_ObjID, x, y, width, height, Font,
                                (Interval < 0) ? '-' : '+', Math.abs(Interval), RotateChar, RotateString, Back, BackWidth, BackHeight, (Increment >= 0) ? '+' : '-', Math.abs(Increment), DrawFlag + 1, cLast1, cLast2);
                    } else {
                        str = String.format("%1$cPV%2$02d;%3$04d,%4$04d,%5$04d,%6$04d,%7$s,%8$c%9$03d,%10$d%11$d,%12$c%13$02d%14$02d,%15$c%16$010d,P%17$d%18$c%19$c", cTop, m_ObjID, x, y, width, height, Font,
                                (Interval < 0) ? '-' : '+', Math.abs(Interval), RotateChar, RotateString, Back, BackWidth, BackHeight, (Increment >= 0) ? '+' : '-', Math.abs(Increment), DrawFlag + 1, cLast1, cLast2);
                    }
                }
            }
        }

        // 送信コマンド作成
        byte[] byterray = GetBytes(str, str.length(), null);

        // コマンドバッファに格納
        System.arraycopy(byterray, 0, pBlock.pBlock, pBlock.BlockSize, byterray.length);
        // Appends at the current BlockSize, the same as the raster builder.
        pBlock.BlockSize += byterray.length;

        return true;
    }

    /**
     * Finds the print anchor in two steps. First, rotayLine picks the field edge to measure along,
     * and DrawFlag picks the start, midpoint or end of that edge. Second, rotaChar offsets the
     * point by the character width or height. The results are written into the two IntRef holders,
     * and negative values are clamped to 0 at the end.
     */
    protected void CharTurnPos(IntRef sourcex, IntRef sourcey, int sourceXSize, int sourceYSize) {
        switch (rotayLine) {
        case 0:
            int xX = 0;

            switch (DrawFlag) {
            case 1: // 中央割り
                // Measured along the top edge from the left. For example, left 100 and right 300
                // give a midpoint of 200.
                xX = mFieldRect.getLeft() + ((mFieldRect.getRight() - mFieldRect.getLeft()) / 2);
                break;
            case 2: // 右詰め
                xX = mFieldRect.getRight();
                break;
            case 3: // 中央揃え
                xX = mFieldRect.getLeft() + ((mFieldRect.getRight() - mFieldRect.getLeft()) / 2);
                break;
            default: // 前詰め
                xX = mFieldRect.getLeft();
                break;
            }

            switch (rotaChar) {
            case 0:
                // With left 100, right 300, top 50, DrawFlag 1 and height 40, the anchor is x 200
                // and y 90.
                sourcex.setIntValue(xX);
                sourcey.setIntValue(mFieldRect.getTop() + sourceYSize);
                break;
            case 1:
                sourcex.setIntValue(xX + sourceYSize);
                sourcey.setIntValue(mFieldRect.getTop());
                break;
            case 2:
                sourcex.setIntValue(xX - sourceXSize);
                sourcey.setIntValue(mFieldRect.getTop() + sourceYSize);
                break;
            default:
                sourcex.setIntValue(xX + (sourceXSize * 2));
                sourcey.setIntValue(mFieldRect.getTop() + sourceYSize);
                break;
            }
            break;
        case 1:
            int xY = 0;

            switch (DrawFlag) {
            case 1: // 中央割り
                // With rotayLine 1 the anchor runs down from the top, and x sits near the right or
                // left edge depending on rotaChar.
                xY = mFieldRect.getTop() + ((mFieldRect.getBottom() - mFieldRect.getTop()) / 2);
                break;
            case 2: // 右詰め
                xY = mFieldRect.getBottom();
                break;
            case 3: // 中央揃え
                xY = mFieldRect.getTop() + ((mFieldRect.getBottom() - mFieldRect.getTop()) / 2);
                break;
            default: // 前詰め
                xY = mFieldRect.getTop();
                break;
            }

            switch (rotaChar) {
            case 0:
                sourcex.setIntValue(mFieldRect.getRight() - sourceYSize);
                sourcey.setIntValue(xY + (sourceXSize * 2));
                break;
            case 1:
                sourcex.setIntValue(mFieldRect.getRight() - sourceYSize);
                sourcey.setIntValue(xY);
                break;
            case 2:
                sourcex.setIntValue(mFieldRect.getLeft() + sourceYSize);
                sourcey.setIntValue(xY);
                break;
            default:
                sourcex.setIntValue(mFieldRect.getLeft() + sourceXSize);
                sourcey.setIntValue(xY + sourceYSize);
                break;
            }
            break;
        case 2:
            int yX = 0;

            switch (DrawFlag) {
            case 1: // 中央割り
                // With rotayLine 2 the anchor is measured back from the right edge, so "right"
                // alignment lands on the left edge and y sits at or above the bottom.
                yX = mFieldRect.getRight() - ((mFieldRect.getRight() - mFieldRect.getLeft()) / 2);
                break;
            case 2: // 右詰め
                yX = mFieldRect.getLeft();
                break;
            case 3: // 中央揃え
                yX = mFieldRect.getRight() - ((mFieldRect.getRight() - mFieldRect.getLeft()) / 2);
                break;
            default: // 前詰め
                yX = mFieldRect.getRight();
                break;
            }

            switch (rotaChar) {
            case 0:
                sourcex.setIntValue(yX - sourceYSize);
                sourcey.setIntValue(mFieldRect.getBottom());
                break;
            case 1:
                sourcex.setIntValue(yX - (sourceXSize * 2));
                sourcey.setIntValue(mFieldRect.getBottom() - sourceYSize);
                break;
            case 2:
                sourcex.setIntValue(yX);
                sourcey.setIntValue(mFieldRect.getBottom() - sourceYSize);
                break;
            default:
                sourcex.setIntValue(yX);
                sourcey.setIntValue(mFieldRect.getBottom());
                break;
            }
            break;
        case 3:
            int yY = 0;

            switch (DrawFlag) {
            case 1: // 中央割り
                // With rotayLine 3 the anchor is measured up from the bottom, and x sits at the
                // left edge, offset by the height for rotaChar 2 and above.
                yY = mFieldRect.getBottom() - ((mFieldRect.getBottom() - mFieldRect.getTop()) / 2);
                break;
            case 2: // 右詰め
                yY = mFieldRect.getTop();
                break;
            case 3: // 中央揃え
                yY = mFieldRect.getBottom() - ((mFieldRect.getBottom() - mFieldRect.getTop()) / 2);
                break;
            default: // 前詰め
                yY = mFieldRect.getBottom();
                break;
            }

            switch (rotaChar) {
            case 0:
                sourcex.setIntValue(mFieldRect.getLeft());
                sourcey.setIntValue(yY);
                break;
            case 1:
                sourcex.setIntValue(mFieldRect.getLeft());
                sourcey.setIntValue(yY - sourceYSize);
                break;
            case 2:
                sourcex.setIntValue(mFieldRect.getLeft() + sourceYSize);
                sourcey.setIntValue(yY - (sourceXSize * 2));
                break;
            default:
                sourcex.setIntValue(mFieldRect.getLeft() + sourceYSize);
                sourcey.setIntValue(yY);
                break;
            }
            break;
        // Any other rotayLine leaves both holders as they were.
        default:
            break;
        }

        // 負の座標は0に補正
        if (sourcex.getIntValue() < 0) {
            // For example, rotayLine 0 with rotaChar 2, left 10, DrawFlag 0 and width 30 gives x
            // -20, which becomes 0.
            sourcex.setIntValue(0);
        }
        if (sourcey.getIntValue() < 0) {
            sourcey.setIntValue(0);
        }
    }

    /**
     * Edits m_szIssData2 in a fixed order: cut at the first CRLF, zero suppression, fixed
     * characters, decimal point, commas, then the backslash prefix. The decimal point must come
     * before the commas so the comma step can find it.
     */
    protected boolean DecorateCharField() {
        String buf = "";
        String buf2 = "";

        // 改行コードがあった場合は、それ以降の文字は削除する。
        int lIndex = m_szIssData2.indexOf("\r\n");
        if (lIndex != -1) {
            m_szIssData2 = m_szIssData2.substring(0, lIndex);
        }

        // ゼロサプレス
        if (ZeroSup != 0) {
            char ch;
            // Leading '0' and ' ' are removed one at a time, but at least one character always
            // remains. "0007" becomes "7", " 12" becomes "12" and "000" becomes "0".
            while (true) {
                ch = m_szIssData2.charAt(0);
                if (ch == '0' || ch == ' ') {
                    lIndex = m_szIssData2.length() - 1;
                    if (lIndex <= 0) break;
                    m_szIssData2 = m_szIssData2.substring(1, lIndex + 1);
                } else {
                    break;
                }
            }
        }

        // 固定文字
        if (cData != '\0') {
            // The fixed character is inserted before the last 2 characters and then before the
            // last 5. "123456" with '/' becomes "1234/56" and then "12/34/56". A position at 0 or
            // below stops the loop, so "12" stays unchanged and "123" becomes "1/23".
            for (int i = 0; i < 2; i++) {
                lIndex = m_szIssData2.length() - (2 + (i * 3));
                if (lIndex <= 0) break;
                buf = m_szIssData2.substring(0, lIndex);
                buf2 = m_szIssData2.substring(m_szIssData2.length() - (2 + (i * 3)));
                m_szIssData2 = buf + cData + buf2;
            }
        }

        // 小数点
        if (iDecimal != 0) {
            buf = m_szIssData2;
            lIndex = m_szIssData2.length();
            if (lIndex <= iDecimal) {
                // A text no longer than iDecimal is padded to "0." plus zeros. With iDecimal 2,
                // "5" becomes "0.05" and "12" becomes "0.12", while "1234" takes the other branch
                // and becomes "12.34".
                m_szIssData2 = "0." + new String(new char[iDecimal - lIndex]).replace('\0', '0');
                m_szIssData2 = m_szIssData2 + buf;
            } else {
                m_szIssData2 = m_szIssData2.substring(0, lIndex - iDecimal) + "." + m_szIssData2.substring(m_szIssData2.length() - iDecimal);
            }
        }

        // カンマ
        if (iDelimita != 0) {

            // 最後の「.」のインデックスを取得する
            lIndex = m_szIssData2.length();
            // Scans from the end for the last '.'. lIndex ends as its 1-based position, or 0 when
            // there is none.
            while (lIndex > 0) {
                if ((m_szIssData2.charAt(lIndex - 1) == '.') && (m_szIssData2.charAt(lIndex - 1) != ' ')) {
                    break;
                }
                lIndex--;
            }

            if (lIndex == 0) {
                // With no dot, a comma goes in every three digits from the right. "1234567"
                // becomes "1234,567" and then "1,234,567", and "123" is unchanged.
                for (int i = 0; ; i++) {
                    lIndex = m_szIssData2.length() - (3 + (i * 4));
                    if (lIndex <= 0) break;
                    m_szIssData2 = m_szIssData2.substring(0, lIndex) + "," + m_szIssData2.substring(m_szIssData2.length() - (3 + (i * 4)));
                }
            } else {
                // 「.」の位置（1始まり）
                int lDot = lIndex;
                for (int i = 0; ; i++) {
                    // With a dot, the count starts left of it. "1234567.89" (lDot 8) gives
                    // "1234,567.89" and then "1,234,567.89". lDot stays valid because every comma
                    // lands left of the dot.
                    lIndex = m_szIssData2.length() - (3 + (m_szIssData2.length() - lDot + 1)) - (i * 3);
                    if (lIndex <= 0) break;
                    m_szIssData2 = m_szIssData2.substring(0, lIndex) + "," + m_szIssData2.substring(m_szIssData2.length() - (3 + (m_szIssData2.length() - lDot + 1)) - (i * 3));
                }
            }
        }

        // ￥
        if (cTop1 != '\0') {
            // The prefix is added last, after the commas, for example "\1,234".
            m_szIssData2 = String.valueOf(cTop1) + m_szIssData2 ;
        }

        return true;
    }

    /**
     * Keeps characters while the running byte count stays within charlen, stopping at the first
     * character that would overflow. A character counts 1 byte when the platform default charset
     * encodes it in one byte or when it lies in U+FF61..U+FF9F, and 2 bytes otherwise. With
     * DrawFlag 2 the scan runs from the end, so charlen 5 turns "ABCDEFG" into "CDEFG" instead of
     * "ABCDE".
     */
    protected void SetCharPosition() {
        int lLength = m_szIssData2.length();

        // バイト数に応じてデータの長さが変わるので
        // 設定されている文字数を超えたら終了する。
        int lCount = 0;
        StringBuilder stringBuilder = new StringBuilder();
        int bytelen = 0;
        for (int i = 0;i < lLength; i++) {
            int j;
            if (DrawFlag == 2){
               j = lLength -i -1;
            } else {
                j = i;
            }
            // 1文字のバイト取得
            char ch = m_szIssData2.charAt(j);
            if (String.valueOf(ch).getBytes().length <= 1) {
                bytelen = 1;
            } else {
               bytelen = 2;
            }
            // 半角カナだけ1バイトに変更
            if (bytelen == 2 && String.valueOf(ch).matches("^[\\uFF61-\\uFF9F]+$")) {
                bytelen = 1;
            }
            // バイト数カウント
            lCount += bytelen;
            if (lCount > charlen) {
                break;
            }
            if (DrawFlag == 2){
                // Inserting at the front keeps the original order while the scan runs backwards.
                stringBuilder.insert(0, ch);
            }else {
                stringBuilder.append(ch);
            }
        }
        m_szIssData2 = stringBuilder.toString();
    }

    /**
     * The empty override means any finalize in Figure is not run for this class.
     */
    @Override
    protected void finalize() {
    }
}
