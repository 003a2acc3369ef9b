/*
 * Validates a folder picked through the storage access framework by mapping its tree URI to a
 * filesystem path, requiring a readable eboot.bin with a fixed SHA-256 digest plus four
 * subfolders, then saving the path in an AtomicFile under the app files directory. current reads
 * that saved path back and rechecks only that eboot.bin exists, so it returns null until
 * selectFolder has succeeded once.
 */
package ro.cymerel.fexdroid

import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import android.util.AtomicFile
import java.io.File
import java.io.IOException
import java.security.MessageDigest

// Remembers the game folder selected by the user. Only folders from the external storage provider
// that map to a local path (primary storage or /storage/<volume>) are accepted.
internal object PistonSource {
    private const val STORAGE_PROVIDER = "com.android.externalstorage.documents"
    private const val EBOOT_SHA256 = "56d27cc83b7fe34921fb07413dd7c8fb255daf357a3f81c2d882969f001ff654"
    private val volumeId = Regex("[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}")

    /**
     * Both current and selectFolder go through this helper, so reads and writes use the same
     * piston-source.txt.
     */
    private fun selected(files: File): AtomicFile = AtomicFile(File(files, "piston-source.txt"))

    /**
     * Any failure, including the file not existing yet, becomes null through getOrNull.
     */
    fun current(files: File): File? = runCatching {
        val folder = File(selected(files).readFully().toString(Charsets.UTF_8))
        // A folder with any ancestor named elravex-imports is not reported, even if eboot.bin
        // is present.
        val insideImport = generateSequence(folder) { it.parentFile }.any { it.name == "elravex-imports" }
        folder.takeIf { !insideImport && File(it, "eboot.bin").isFile }
    }.getOrNull()

    fun selectFolder(ctx: Context, uri: Uri): File {
        if (uri.authority != STORAGE_PROVIDER) throw IllegalStateException("Escolha a pasta no armazenamento interno ou no cartão SD.")
        // A tree id such as "primary:Games/X" splits into volume "primary" and relative path
        // "Games/X"; limit 2 keeps any later colons inside the path.
        val volume = DocumentsContract.getTreeDocumentId(uri).split(':', limit = 2)
        if (volume.size != 2) throw IllegalStateException("Não consegui identificar o caminho dessa pasta.")
        val root = (if (volume[0] == "primary") Environment.getExternalStorageDirectory()
        else if (volumeId.matches(volume[0])) File("/storage", volume[0])
        else throw IllegalStateException("Esse volume de armazenamento não tem um caminho local compatível."))
        val base = root.canonicalFile
        // Canonicalizing resolves ".." segments, so the startsWith check below rejects paths that
        // leave the volume root.
        val folder = File(base, volume[1]).canonicalFile
        if (!folder.toPath().startsWith(base.toPath()) || !folder.isDirectory || !folder.canRead())
            throw IllegalStateException("Não consegui ler essa pasta. Verifique a permissão de armazenamento.")
        val eboot = File(folder, "eboot.bin")
        if (!eboot.isFile || !eboot.canRead()) throw IllegalStateException("Selecione a pasta que contém o eboot.bin.")
        listOf("assets", "bundles", "sce_module", "sce_sys").forEach { dir ->
            val source = File(folder, dir)
            if (!source.isDirectory || !source.canRead()) throw IllegalStateException("Falta acesso à pasta $dir do jogo.")
        }
        val digest = MessageDigest.getInstance("SHA-256")
        eboot.inputStream().use { input ->
            val buffer = ByteArray(1 shl 20)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Masking with 0xff makes each byte two lowercase hex digits, so byte -1 becomes "ff".
        if (digest.digest().joinToString("") { "%02x".format(it.toInt() and 0xff) } != EBOOT_SHA256)
            throw IllegalStateException("O eboot.bin precisa ser da versão CUSA07027 v01.00.")
        val atomic = selected(ctx.filesDir)
        val output = atomic.startWrite()
        // failWrite drops the partial write so the earlier selection stays, and the error is
        // rethrown.
        try { output.write(folder.path.toByteArray(Charsets.UTF_8)); atomic.finishWrite(output) }
        catch (error: IOException) { atomic.failWrite(output); throw error }
        return folder
    }
}
