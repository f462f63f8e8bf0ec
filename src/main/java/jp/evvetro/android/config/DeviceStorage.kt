/*
 * Reports free and total space of the device data partition in kilobytes, building a fresh StatFs
 * on each call so the values are current.
 */
package jp.evvetro.android.config

import android.os.Environment
import android.os.StatFs
import java.io.File

/**
 * 端末情報を取得するためのクラス
 */
object DeviceStorage {

    /**
     * StatFsのオブジェクトファクトリ
     * @return StatFs
     */
    private fun createStatFs(): StatFs {
        val dataDirectory: File = Environment.getDataDirectory()
        val dataDirectoryPath = dataDirectory.absolutePath
        return StatFs(dataDirectoryPath)
    }

    /**
     * 現在の空きストレージ容量を取得（KB）
      */
    fun getAvailableBytes(): Long {
        val fs = createStatFs()
        // Example: 1,000,000 blocks × 4096 bytes / 1024 = 4,000,000 KB. Calling toLong first keeps
        // the product from overflowing Int.
        return (fs.availableBlocks).toLong() * fs.blockSize / 1024
    }

    /**
     * 現在の全ストレージ容量を取得（KB）
     */
    fun getTotalBytes(): Long {
        val fs = createStatFs()
        return (fs.blockSize).toLong() * fs.blockCount / 1024
    }
}
