/*
 * Reads, searches and rewrites line-oriented UTF-8 text files, addressed by plain string
 * concatenation of `dirName + fileName`, so `dirName` must already end with a path separator. The
 * public methods are `@Synchronized` on this object, so calls to them are serialized within the
 * process. The regex search maps the file into memory and decodes it with the shared `utf8Decoder`
 * field, which needs that serialization. The update and delete methods read the whole file into a
 * buffer, keep or replace lines, and then overwrite the file through `writeToFile`.
 */
package jp.evvetro.android.util

import android.content.Context
import android.os.Environment
import android.text.TextUtils
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.nio.CharBuffer
import java.nio.channels.FileChannel
import java.nio.charset.Charset
import java.nio.charset.CharsetDecoder
import java.util.regex.Matcher
import java.util.regex.Pattern

/**
 * ファイル操作に関するユーティリティークラス
 */
internal object FileUtil {
    /**
     * アプリの  Internal ストレージパスを取得する
     *
     * @param dirName 取得したいディレクトリ名
     * @return アプリのデータディレクトリ（ApplicationInfo.dataDir）配下のパス
     */
    fun getAppDataPath(
        context: Context,
        dirName: String
    ): String {
        // `dirName` is appended with no separator, so it should start with one: for example
        // `"/data/data/app" + "/logs/"` gives `"/data/data/app/logs/"`.
        return context.applicationInfo.dataDir + dirName
    }

    /**
     * アプリの External ストレージパスを取得する
     *
     * @param dirName 取得したいディレクトリ名
     * @return 外部ストレージ配下のパス（外部ストレージがエミュレートされていない場合は null）
     */
    fun getExternalStoragePath(dirName: String): String? {
        // When external storage is not emulated, the caller gets null instead of a path.
        if (Environment.isExternalStorageEmulated()) {
            return Environment.getExternalStorageDirectory().path + dirName
        }
        return null
    }

    /**
     * 指定されたファイルから、指定された単語を含む行を出力する（grepと同等）
     *
     * @param fileName   処理対象のファイル名
     * @param dirName    処理対象のファイルのあるディレクトリ名
     * @param searchWord 検索に利用するパターン
     * @return 検索対象を含んだ行
     */
    @Synchronized
    fun grepWordFromFile(fileName: String, dirName: String, searchWord: String): String? {
        // Any empty argument gives null, the same result as a file with no matching line.
        if (TextUtils.isEmpty(searchWord) || TextUtils.isEmpty(fileName) || TextUtils.isEmpty(dirName)) {
            return null
        }

        // `"/x/logs/" + "a.txt"` gives `/x/logs/a.txt`; a `dirName` without a trailing separator
        // yields `/x/logsa.txt`.
        val file = File(dirName + fileName)
        if (!file.exists() || !file.isFile || !file.canRead()) {
            LogUtil.logInfo("[PPFileUtil][grepWordFromFile] ファイル読み取り系エラー : $dirName$fileName")
            return null
        }

        // `searchWord` is compiled as a regular expression, so characters such as `.` or `(` keep
        // their regex meaning here, unlike the literal `contains` checks in the other methods.
        val pattern = Pattern.compile(searchWord)
        LogUtil.logInfo("[PPFileUtil][grepWordFromFile] 検索パターン: $pattern")

        // Only the first matching line is returned, including its line terminator.
        return grepFile(file, pattern)
    }

    /**
     * パターンを含む行を記録ファイルから読み取る
     *
     * @param file    指定するファイル
     * @param pattern パターン
     * @return マッチ結果を含む行
     */
    private fun grepFile(
        file: File,
        pattern: Pattern
    ): String? {
        try {
            FileInputStream(file).use { fileInputStream ->
                val channel = fileInputStream.channel
                val byteBuffer = channel.map(
                    FileChannel.MapMode.READ_ONLY, 0, channel.size().toInt().toLong()
                )

                // `CharsetDecoder` holds state and is not thread-safe, and this one is shared
                // through a field, so this path relies on the caller being synchronized. Malformed
                // UTF-8 throws `CharacterCodingException`, an `IOException`, which lands in the
                // catch below.
                val charBuffer = utf8Decoder.decode(byteBuffer)
                // Returning inside `use` still closes the stream, and the channel with it.
                return findMatchingLine(charBuffer, pattern)
            }
        } catch (error: IOException) {
            // A read or decode error is logged and reported as null.
            LogUtil.logException("[PPFileUtil][grep] : " + error.message, error)
        }

        return null
    }

    private fun findMatchingLine(
        charBuffer: CharBuffer,
        pattern: Pattern
    ): String? {
        // The pattern matches text up to and including each `\n`, with an optional `\r` before it,
        // so only lines terminated by a newline are visited.
        val matcherLine = lineEndPattern.matcher(charBuffer)
        var matcher: Matcher? = null // 一行目用に null で初期化

        while (matcherLine.find()) {
            // ファイルから一行ずつ読み取る（一行ずつ読み取りなので、一行目以降は null ではない）
            val line = matcherLine.group() // 行末の改行コードも含む
            // One `Matcher` is created for the first line and reused with `reset` for every later
            // line, so no new matcher is allocated per line.
            matcher = matcher?.apply { reset(line) } ?: pattern.matcher(line)

            // `find` succeeds on a match anywhere in the line, so the pattern does not have to
            // cover the whole line.
            if (matcher.find()) {
                // この行にパターンにマッチした文字列があるのでこの行は出力
                return line;
            }

            // バッファの終わりに到達したら終了
            if (matcherLine.end() == charBuffer.limit()) {
                // The loop stops once the last line match ends exactly at the end of the decoded
                // text.
                break
            }
        }

        return null
    }

    /**
     * ファイルへ書き込み
     *
     * @param fileName 出力するファイル名（フルパス）
     * @param text     書き込む文字列
     * @param append   記録ファイルに追記するならtrue、上書きならfalse
     */
    private fun writeToFile(fileName: String, text: String, append: Boolean) = try {
        // With `append` false the file is truncated first. `toByteArray()` encodes as UTF-8,
        // matching the readers in this file.
        FileOutputStream(fileName, append).use {
            it.write(text.toByteArray())
            it.flush()
        }
        // The call reports success as true and any `IOException` as false, so callers see a
        // Boolean rather than an exception.
        true
    } catch (error: IOException) {
        LogUtil.logException("[PPFileUtil][writeToFile] : " + error.message, error)
        false
    }

    /**
     * ファイルから文字列を読み取る
     *
     * @param fileName 処理対象のファイル名
     * @param dirName  処理対象のファイルのあるディレクトリ名
     * @return 読み込んだ文字列
     */
    @Synchronized
    fun loadAllFileData(fileName: String, dirName: String): List<String>? {
        if (TextUtils.isEmpty(fileName) || TextUtils.isEmpty(dirName)) {
            return null
        }

        // ファイルオブジェクトを作成
        val file = File(dirName + fileName)
        if (!file.exists() || !file.isFile) {
            return null
        }

        val lines = ArrayList<String>()
        try {
            // `lineSequence` strips line terminators, so `"a\nb\n"` gives `["a", "b"]`.
            BufferedReader(InputStreamReader(FileInputStream(file), Charsets.UTF_8), 8192).use {
                it.lineSequence().forEach { line ->
                    lines.add(line)
                }
            }
        } catch (error: Exception) {
            LogUtil.logException("[PPFileUtil][loadAllFileData] : " + error.message, error)
            // On any exception the method returns null, which callers can tell apart from the
            // empty list an empty file produces.
            return null
        }

        return lines
    }

    /**
     * ファイルの指定行を更新
     *
     * @param fileName      処理対象のファイル名
     * @param dirName       処理対象のファイルのあるディレクトリ名
     * @param searchWord    検索対象の文字列
     * @param updateRowData 更新後の値
     * @return 更新成功=true 失敗=false
     */
    @Synchronized
    fun updateFileRowData(
        fileName: String,
        dirName: String,
        searchWord: String,
        updateRowData: String
    ): Boolean {
        if (TextUtils.isEmpty(fileName) || TextUtils.isEmpty(dirName) || TextUtils.isEmpty(
                searchWord
            )
        ) {
            return false
        }

        // ファイルオブジェクトを作成
        val file = File(dirName + fileName)
        // The file must be both readable and writable, because it is read in full and then
        // overwritten.
        if (!file.exists() || !file.isFile || !file.canWrite() || !file.canRead()) {
            return false
        }

        val textBuffer = StringBuffer("")
        try {
            BufferedReader(
                InputStreamReader(FileInputStream(file), Charsets.UTF_8), 8192
            ).use {
                // The check is a literal substring test, and every line containing `searchWord` is
                // replaced, not just the first.
                it.lineSequence().forEach { line ->
                    if (line.contains(searchWord)) {
                        textBuffer.append(updateRowData)
                    } else {
                        textBuffer.append(line)
                    }
                    // Every kept line ends with `"\n"`, so `"a\r\nb"` is rewritten as `"a\nb\n"`.
                    textBuffer.append("\n")
                }
            }
        } catch (error: Exception) {
            LogUtil.logException("[PPFileUtil][updateFileRowData] : " + error.message, error)
            return false
        }

        // The rebuilt text overwrites the file; if this write fails, the file may be left
        // truncated or partly written.
        return writeToFile(dirName + fileName, textBuffer.toString(), false)
    }

    /**
     * 指定されたディレクトリ（無い場合は作成）の指定したファイルにテキストとして一行を書き込む
     *
     * @param fileName 出力するファイル名
     * @param dirName  出力するファイルのあるディレクトリ名
     * @param value    出力する値(改行は末尾に自動設定される)
     * @param append   記録ファイルに追記するならtrue、上書きならfalse
     * @return 更新成功=true 失敗=false
     */
    @Synchronized
    fun writeLineToFile(
        fileName: String,
        dirName: String,
        value: String,
        append: Boolean
    ): Boolean {
        // `fileName` is not checked here, so an empty name writes to the path `dirName` itself.
        if (TextUtils.isEmpty(value) || TextUtils.isEmpty(dirName)) {
            return false
        }

        // ファイルパスが無い場合作成する
        val file = File(dirName)
        if (!file.exists()) {
            // The result of `mkdirs` is not checked; a failure to create the directory surfaces as
            // false from the write below.
            file.mkdirs()
        }

        // Exactly one `"\n"` is appended, so a `value` that already ends in a newline produces an
        // empty line.
        return writeToFile(dirName + fileName, value + "\n", append)
    }

    /**
     * ファイルの指定行を削除
     *
     * @param fileName       処理対象のファイル名
     * @param dirName        処理対象のファイルのあるディレクトリ名
     * @param deleteLineList 削除対象の行（行番号は0スタート）
     * @return 更新成功=true 失敗=false
     */
    @Synchronized
    fun deleteFileRowsByLineNumber(
        fileName: String,
        dirName: String,
        deleteLineList: List<Int>
    ): Boolean {
        if (TextUtils.isEmpty(fileName) || TextUtils.isEmpty(dirName)) {
            return false
        }

        // ファイルオブジェクトを作成
        val file = File(dirName + fileName)
        if (!file.exists() || !file.isFile || !file.canWrite() || !file.canRead()) {
            return false
        }

        val textBuffer = StringBuffer("")
        try {
            BufferedReader(
                InputStreamReader(FileInputStream(file), Charsets.UTF_8), 8192
            ).use {
                // Line numbers start at 0.
                var lineNo = 0
                it.lineSequence().forEach { line ->
                    // 対象行以外を対象ファイルに記録
                    var isDeleteLine = false
                    // The whole list is scanned for each line, so duplicate or out-of-range
                    // indices have no extra effect: lines `a, b, c` with `[1, 1, 9]` leave
                    // `"a\nc\n"`.
                    deleteLineList.forEach { deleteLine ->
                        if (lineNo == deleteLine) {
                            isDeleteLine = true
                        }
                    }
                    if (!isDeleteLine) {
                        textBuffer.append(line).append("\n")
                    }
                    lineNo++
                }
            }
        } catch (error: IOException) {
            LogUtil.logException(
                "[PPFileUtil][deleteFileRowWithLineNumber] : " + error.message, error
            )
            return false
        }

        return writeToFile(dirName + fileName, textBuffer.toString(), false)
    }

    /**
     * 指定されたファイルを削除する
     *
     * @param fileName 処理対象のファイル名
     * @param dirName  処理対象のファイルのあるディレクトリ名
     * @return 削除成功=true 失敗=false
     */
    @Synchronized
    fun deleteFile(fileName: String, dirName: String): Boolean {
        if (TextUtils.isEmpty(fileName) || TextUtils.isEmpty(dirName)) {
            return false
        }

        val file = File(dirName + fileName)
        // A missing file gives false, the same result as a failed delete.
        return file.exists() && file.delete()
    }

    /**
     * ファイルの指定データを含む行を削除（パターンマッチの部分文字列ではなく、対象行を特定して削除）
     *
     * @param fileName   処理対象のファイル名
     * @param dirName    処理対象のファイルのあるディレクトリ名
     * @param searchWord 検索対象の文字列
     * @return 更新成功=true 失敗=false
     */
    @Synchronized
    fun deleteFileRowsContaining(fileName: String, dirName: String, searchWord: String): Boolean {
        if (TextUtils.isEmpty(searchWord) || TextUtils.isEmpty(fileName) || TextUtils.isEmpty(dirName)) {
            return false
        }

        // ファイルオブジェクトを作成
        val file = File(dirName + fileName)
        if (!file.exists() || !file.isFile || !file.canWrite() || !file.canRead()) {
            return false
        }

        val textBuffer = StringBuffer("")
        try {
            BufferedReader(
                InputStreamReader(FileInputStream(file), Charsets.UTF_8), 8192
            ).use {
                it.lineSequence().forEach { line ->
                    // 対象行以外を対象ファイルに記録
                    if (!line.contains(searchWord)) {
                        textBuffer.append(line).append("\n")
                    }
                }
            }
        } catch (error: IOException) {
            LogUtil.logException("[PPFileUtil][deleteFileRow] : " + error.message, error)
            return false
        }

        return writeToFile(dirName + fileName, textBuffer.toString(), false)
    }

    private val UTF8: Charset = Charset.forName("UTF-8")
    /**
     * This decoder is the only shared mutable state in the object and is used only by `grepFile`.
     */
    private val utf8Decoder: CharsetDecoder = UTF8.newDecoder()
    /**
     * `.` does not match line terminators, so each match is one line plus its `\r?\n` ending.
     */
    private val lineEndPattern = Pattern.compile(".*\r?\n")
}
