/*
 * Manages frame-generation assets inside a profile directory: a user-picked Lossless.dll and the
 * MAKO-FG model pinned to one revision. importDll streams the picked file into a temporary part
 * file and renames it into place. installMako downloads each listed file, checks its SHA-256,
 * stages it, then renames the staging directory into place.
 */
package org.elravex.nativeandroid

import android.content.Context
import android.net.Uri
import java.io.File
import java.net.URL
import java.nio.file.Files
import java.security.MessageDigest

object FrameGenAssets {
    private const val makoRevision = "18d7d690515a658c993f84029b245cb710cb83f2"
    private const val modelBase = "https://huggingface.co/example-user/MAKO-FG/resolve/"
    private const val maxModelFile = 512 * 1024
    /**
     * Maps each model path, relative to the revision folder, to its expected lowercase hex
     * SHA-256, and linkedMapOf keeps download order.
     */
    private val files = linkedMapOf(
        "LICENSE" to "e990112837dcd5af880065d292f22f394f87c69912f957eabc54dc0285c6a7fc",
        "model/weights.bin" to "08ed3acfefa71a6d29a208e9a64c73d6593bfc2e83eb0230fe4f8d62ff7ea781",
        "model/transport.spv" to "d2285a08b046fcb40ef63254589df3e1defa43e11e8f1026dd9a10c922db992d",
        "model/ops.spv" to "431ec6d0224111435a62e9e1235d844cc9180083e9e5c79461b47d46a2b950ea",
        "model/mixture.spv" to "f5395a370e03783273c68295c1b11215e8c0c7c978e07299b68d7e843d6c0e8e",
    )

    fun lossless(profile: File) = File(profile, "Lossless.dll")
    private fun makoRoot(profile: File) = File(profile, "mako-$makoRevision")
    fun mako(profile: File) = File(makoRoot(profile), "model")
    fun makoInstalled(profile: File) = files.keys.all { File(makoRoot(profile), it).isFile }

    fun importDll(context: Context, profile: File, uri: Uri) {
        profile.mkdirs()
        val temp = File.createTempFile("lossless-", ".part", profile)
        try {
            context.contentResolver.openInputStream(uri)?.buffered()?.use { input ->
                // A Windows DLL starts with the "MZ" signature.
                val first = input.read(); val second = input.read()
                require(first == 'M'.code && second == 'Z'.code) { "Selecione o arquivo Lossless.dll." }
                temp.outputStream().use { output ->
                    output.write(byteArrayOf('M'.code.toByte(), 'Z'.code.toByte()))
                    val buffer = ByteArray(65536)
                    // Starts at 2 because the signature bytes were already consumed and written
                    // back. The 64 MiB cap of 67108864 bytes is checked after each chunk, before
                    // that chunk is written.
                    var copied = 2L
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        copied += read
                        require(copied <= 64L * 1024 * 1024) { "Arquivo Lossless.dll grande demais." }
                        output.write(buffer, 0, read)
                    }
                }
            } ?: error("Falha ao abrir o arquivo.")
            // The rename runs only after a complete copy. After a successful rename the part file
            // no longer exists, and on any failure the finally removes it.
            check(temp.renameTo(lossless(profile))) { "Falha ao guardar a Lossless.dll." }
        } finally {
            temp.delete()
        }
    }

    fun installMako(profile: File) {
        if (makoInstalled(profile)) return
        profile.mkdirs()
        val staging = Files.createTempDirectory(profile.toPath(), "mako-").toFile()
        try {
            files.forEach { (name, hash) ->
                // Reading one byte past the limit makes oversized files fail the hash check.
                val bytes = URL(modelBase + makoRevision + "/" + name).openConnection().run {
                    connectTimeout = 12_000; readTimeout = 20_000
                    getInputStream().use { it.readNBytes(maxModelFile + 1) }
                }
                // Each byte is masked to 0–255 and formatted as two hex digits, so 0x0A becomes
                // "0a", matching the stored hashes.
                val digest = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") {
                    "%02x".format(it.toInt() and 0xff)
                }
                require(digest == hash) { "A integridade do modelo MAKO-FG não confere." }
                File(staging, name).apply { parentFile?.mkdirs() }.writeBytes(bytes)
            }
            // The revision folder appears only after every file has passed its hash. Any failed
            // download or check throws, and the finally then deletes the partial staging
            // directory.
            check(staging.renameTo(makoRoot(profile))) { "Falha ao guardar o modelo MAKO-FG." }
        } finally {
            staging.deleteRecursively()
        }
    }
}
