/*
 * Stores imported Vulkan driver libraries in app-private folders and tracks the selected one per
 * driver kind in shared preferences. An install reads either a bare ELF library or a ZIP package,
 * picks the single AArch64 library in it (guided by an optional meta.json), writes it atomically
 * and then selects it. Listing and selection only report ids whose folder still holds the kind's
 * library file.
 */
package org.elravex.nativeandroid

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.util.AtomicFile
import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import org.json.JSONObject

object VulkanDriver {
    data class Installed(val id: String, val name: String)

    /**
     * Byte cap (134,217,728) for the temporary ZIP copy, the extracted library and the accepted
     * ZIP entry size.
     */
    private const val LIMIT = 128L * 1024L * 1024L
    private fun root(context: Context, kind: DriverKind) = File(context.filesDir, if (kind == DriverKind.TURNIP) "drivers" else "panvk-drivers")
    fun directory(context: Context, kind: DriverKind, id: String): File {
        // Only "local" or "github-" plus digits pass, so an id can never carry a path separator;
        // anything else throws IllegalArgumentException.
        require(id.matches(Regex("local|github-\\d+")))
        // The local Turnip driver lives in its own "turnip" folder; every other id, including
        // PanVK's "local", is a subfolder of the root.
        return if (id == "local" && kind == DriverKind.TURNIP) File(context.filesDir, "turnip") else File(root(context, kind), id)
    }
    private fun preferences(context: Context, kind: DriverKind) = context.getSharedPreferences(if (kind == DriverKind.TURNIP) "vulkan" else "panvk", Context.MODE_PRIVATE)
    fun selected(context: Context, kind: DriverKind?): String? {
        if (kind == null) return null
        val preferences = preferences(context, kind)
        // With no stored id, a true "turnip" flag makes "local" the default.
        val fallback = if (kind == DriverKind.TURNIP && preferences.getBoolean("turnip", false)) "local" else ""
        val id = preferences.getString("driver_id", fallback).orEmpty()
        // An empty id, or one whose library file is missing, yields null.
        return id.takeIf { it.isNotEmpty() && File(directory(context, kind, it), kind.library).isFile }
    }
    fun list(context: Context, kind: DriverKind?): List<Installed> = buildList {
        if (kind == null) return@buildList
        if (File(directory(context, kind, "local"), kind.library).isFile)
            add(Installed("local", "${kind.label} importado"))
        // Only numbered "github-" folders holding a library are listed, newest first; the label
        // falls back to the folder name when name.txt cannot be read.
        root(context, kind).listFiles().orEmpty()
            .filter { it.isDirectory && it.name != "local" && it.name.matches(Regex("local|github-\\d+")) && File(it, kind.library).isFile }
            .sortedByDescending { it.lastModified() }
            .forEach { add(Installed(it.name, runCatching { File(it, "name.txt").readText() }.getOrDefault(it.name))) }
    }
    /**
     * A null id is stored as an empty string, which selected() reads as no selection.
     */
    fun select(context: Context, kind: DriverKind, id: String?) =
        preferences(context, kind).edit().putString("driver_id", id.orEmpty()).apply()
    fun install(context: Context, kind: DriverKind, uri: Uri) {
        val stream = context.contentResolver.openInputStream(uri)
            ?: error("Não foi possível abrir o arquivo do driver.")
        install(context, kind, stream, "local", "${kind.label} importado")
    }
    /**
     * readFully throws EOFException for inputs shorter than four bytes.
     */
    @Synchronized fun install(context: Context, kind: DriverKind, input: InputStream, id: String, name: String) {
        val directory = directory(context, kind, id).apply { mkdirs() }
        val target = AtomicFile(File(directory, kind.library))
        // Buffering gives mark/reset, so the four header bytes are peeked and then re-read from
        // the start by either branch.
        input.buffered().use { stream ->
            stream.mark(4)
            val header = ByteArray(4)
            DataInputStream(stream).readFully(header)
            stream.reset()
            if (!header.contentEquals(byteArrayOf(0x50, 0x4b, 3, 4))) {
                installElf(stream, target, kind)
            } else {
                // ZipFile needs a real file, so the package is copied to the cache first and
                // deleted even when extraction fails.
                val temporary = File.createTempFile("vulkan-import-", ".zip", context.cacheDir)
                try {
                    FileOutputStream(temporary).use { copyLimited(stream, it) }
                    ZipFile(temporary).use { zip ->
                        zip.getInputStream(findLibrary(zip, kind)).use { installElf(it, target, kind) }
                    }
                } finally { temporary.delete() }
            }
        }
        // Only downloaded ids get name.txt; the new driver is then selected.
        if (id != "local") File(directory, "name.txt").writeText(name)
        select(context, kind, id)
    }
    private fun findLibrary(zip: ZipFile, kind: DriverKind): ZipEntry {
        val entries = zip.entries().asSequence().filterNot { it.isDirectory }.toList()
        // A top-level meta.json wins; otherwise exactly one nested one is used, and several mean
        // no metadata.
        val metadataEntry = entries.firstOrNull { it.name == "meta.json" }
            ?: entries.filter { it.name.substringAfterLast('/') == "meta.json" }.singleOrNull()
        val expected = metadataEntry?.let { entry ->
            require(entry.size in 1..65_536) { "O meta.json do driver é inválido." }
            JSONObject(zip.getInputStream(entry).bufferedReader().use { it.readText() })
                .also { require(it.optInt("minApi", 0) <= Build.VERSION.SDK_INT) { "O driver exige uma versão mais recente do Android." } }
                .optString("libraryName").trim().takeIf(String::isNotEmpty)
        }
        fun signature(entry: ZipEntry): ByteArray = zip.getInputStream(entry).use { stream ->
            stream.readNBytes(20)
        }
        fun isDeviceElf(entry: ZipEntry): Boolean = isArm64Elf(signature(entry))
        // For PanVK the file name must also mention panfrost or panvk. Each survivor must be 20
        // bytes to the cap and open with an AArch64 shared-object header.
        val matches = entries.filter { entry ->
            val fileName = entry.name.substringAfterLast('/')
            (kind != DriverKind.PANVK || fileName.contains("panfrost", true) || fileName.contains("panvk", true)) && when {
                expected != null -> fileName == expected.substringAfterLast('/')
                else -> fileName.endsWith(".so") && (fileName.startsWith("lib") || fileName.startsWith("vulkan."))
            }
        }.filter { it.size in 20..LIMIT && isDeviceElf(it) }
        if (expected != null) {
            // Example: "pkg/meta.json" naming "libx.so" yields "pkg/libx.so", preferred over
            // same-named files elsewhere.
            val relativePath = (metadataEntry?.name ?: "").substringBeforeLast('/', "") + "/" + expected
            matches.firstOrNull { it.name == relativePath.trimStart('/') || it.name == expected }?.let { return it }
        }
        // Without a path match, exactly one candidate is required.
        return matches.singleOrNull() ?: error(
            if (matches.isEmpty()) "O pacote não contém uma biblioteca Vulkan ARM64 compatível."
            else "O pacote contém mais de uma biblioteca Vulkan ARM64 sem uma seleção clara."
        )
    }
    // Checks the ELF identification bytes, a shared object type (3) and the AArch64 machine id (183).
    private fun isArm64Elf(header: ByteArray): Boolean =
        header.size == 20 && header.copyOfRange(0, 7).contentEquals(byteArrayOf(0x7f, 0x45, 0x4c, 0x46, 2, 1, 1)) &&
            header[16] == 3.toByte() && header[17] == 0.toByte() &&
            header[18] == 183.toByte() && header[19] == 0.toByte()
    private fun installElf(input: InputStream, target: AtomicFile, kind: DriverKind) {
        // A stream shorter than 20 bytes gives a short array that the ELF check rejects.
        val header = input.readNBytes(20)
        require(isArm64Elf(header)) {
            "Selecione um ${kind.label} ARM64 para Android em formato ZIP, ADPKG ou .so."
        }
        val output = target.startWrite()
        try {
            // The consumed header counts toward the cap; any failure rolls back, keeping the
            // previous library.
            output.write(header); copyLimited(input, output, LIMIT - header.size); target.finishWrite(output)
        } catch (failure: Exception) { target.failWrite(output); throw failure }
    }
    private fun copyLimited(input: InputStream, output: OutputStream, limit: Long = LIMIT) {
        val buffer = ByteArray(64 * 1024)
        var total = 0L
        while (true) {
            // The check runs before each write, so a chunk crossing the limit is never written.
            val read = input.read(buffer).takeIf { it >= 0 } ?: return
            total += read
            require(total <= limit) { "O arquivo do driver excede 128 MiB." }
            output.write(buffer, 0, read)
        }
    }
}
