/*
 * Tests Vulkan driver import from HomeActivity end to end. Synthetic ELF headers and in-memory
 * ZIPs are fed through the document picker result. The tests then check the install status and the
 * selection stored by VulkanDriver, and inspect a started GameActivity for the driver directories
 * it exports as environment variables. Bad packages must fail with their own message and leave
 * nothing installed or selected.
 */
package org.elravex.nativeandroid

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.system.Os
import android.view.View
import android.widget.Button
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A shared object's first bytes: 64-bit little-endian ELF of the given machine (183 AArch64, 62 x86-64). */
internal fun elf(machine: Int = 183) = ByteArray(64).also {
    byteArrayOf(0x7f, 0x45, 0x4c, 0x46, 2, 1, 1).copyInto(it)
    it[16] = 3
    // Only the low byte of machine is written, so values above 255 would be truncated; 183 and 62
    // both fit.
    it[18] = machine.toByte()
}

internal fun zip(vararg entries: Pair<String, ByteArray>): ByteArray {
    val bytes = java.io.ByteArrayOutputStream()
    // Each pair becomes one entry, in argument order. Closing the ZipOutputStream through use
    // finishes the archive before the bytes are read back.
    ZipOutputStream(bytes).use { zip -> entries.forEach { (name, data) -> zip.putNextEntry(ZipEntry(name)); zip.write(data); zip.closeEntry() } }
    return bytes.toByteArray()
}

@RunWith(RobolectricTestRunner::class)
class DriverImportTest {
    /**
     * Writes the bytes to a temp file in the cache and taps the import button for kind. It then
     * answers the picker that tap started with the file's URI, waits for the install worker and
     * returns the status DriverInstall recorded. The !! fails the test when no status was
     * recorded.
     */
    private fun HomeActivity.import(kind: String, bytes: ByteArray): DriverInstall.Status {
        val file = File.createTempFile("driver", ".bin", cacheDir).apply { writeBytes(bytes) }
        root.button(getString(R.string.import_kind, kind)).performClick()
        val picker = shadowOf(this).nextStartedActivity
        shadowOf(this).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        settle()
        return DriverInstall.status!!
    }

    /**
     * Finds the row's label and returns the first Button among its parent's views, which is the
     * row's action button in the hub dialog.
     */
    private fun View.row(name: String): Button = (text(name).parent as View).views().filterIsInstance<Button>().first()

    @Test
    fun importedDriversInstallSelectAndReachTheRace() {
        gpu("Adreno (TM) 730")
        savedGame()
        val home = launchHome().get()
        assertEquals("Turnip importado instalado e selecionado.", home.import("Turnip", elf()).message)
        assertEquals("local", VulkanDriver.selected(app, DriverKind.TURNIP))
        home.root.text(home.getString(R.string.driver_selected, "Turnip importado") + "\nTurnip importado instalado e selecionado.")
        // meta.json names the library to take, so libother.so in the same package is ignored. The
        // check below finds the trailing "named" bytes in the installed file.
        val packaged = zip("meta.json" to """{"libraryName":"lib/libvulkan_freedreno.so","minApi":30}""".toByteArray(),
            "lib/libvulkan_freedreno.so" to elf() + "named".toByteArray(), "lib/libother.so" to elf())
        assertTrue(home.import("Turnip", packaged).message.endsWith("instalado e selecionado."))
        assertTrue(File(app.filesDir, "turnip/libpiston_turnip.so").readText().endsWith("named"))
        home.root.button(home.getString(R.string.open_kind_hub, "Turnip")).performClick()
        // Choosing the stock driver row clears the Turnip selection but keeps the imported driver
        // listed, so it can be activated again.
        latestDialog.root.row(home.getString(R.string.stock_driver)).performClick()
        settle()
        assertNull(VulkanDriver.selected(app, DriverKind.TURNIP))
        home.root.button(home.getString(R.string.open_kind_hub, "Turnip")).performClick()
        val installed = latestDialog.root.row("Turnip importado")
        assertEquals(home.getString(R.string.activate), installed.text)
        installed.performClick()
        val launch = home.play()!!
        assertEquals(listOf("TURNIP", "local"), listOf(launch.getStringExtra("driver_kind"), launch.getStringExtra("driver_id")))
        val game = Robolectric.buildActivity(GameActivity::class.java, launch).setup().get()
        // Each directory is exported with a trailing slash. The hooks path is the app's native
        // library directory, and the PanVK variable stays unset for a Turnip launch.
        assertEquals(File(app.filesDir, "turnip").path + "/", Os.getenv("PISTON_TURNIP_DIR"))
        assertEquals(game.applicationInfo.nativeLibraryDir + "/", Os.getenv("PISTON_DRIVER_HOOKS"))
        assertNull(Os.getenv("PISTON_PANVK_DIR"))
    }

    @Test
    fun panvkImportReachesThePanvkDirectory() {
        gpu("Mali-G57 MC2")
        savedGame()
        val home = launchHome().get()
        home.import("PanVK", zip("drivers/libvulkan_panfrost.so" to elf()))
        Robolectric.buildActivity(GameActivity::class.java, home.play()).setup()
        // A PanVK package with its library nested under drivers/ installs into panvk-drivers/local
        // rather than the turnip directory.
        assertEquals(File(app.filesDir, "panvk-drivers/local").path + "/", Os.getenv("PISTON_PANVK_DIR"))
        assertNull(Os.getenv("PISTON_TURNIP_DIR"))
    }

    @Test
    fun badPackagesFailWithTheirOwnMessageAndSelectNothing() {
        gpu("Adreno (TM) 730")
        val home = launchHome().get()
        // Each package is refused at a different check: two candidate libraries and no meta.json,
        // only an x86-64 library, a bare x86-64 .so, and a minApi above the test's Android level.
        val failures = mapOf(
            zip("a/libvulkan_one.so" to elf(), "b/libvulkan_two.so" to elf()) to "O pacote contém mais de uma biblioteca Vulkan ARM64 sem uma seleção clara.",
            zip("readme.txt" to "x".toByteArray(), "libvulkan_x86.so" to elf(62)) to "O pacote não contém uma biblioteca Vulkan ARM64 compatível.",
            elf(62) to "Selecione um Turnip ARM64 para Android em formato ZIP, ADPKG ou .so.",
            zip("meta.json" to """{"libraryName":"libvulkan.so","minApi":99}""".toByteArray(), "libvulkan.so" to elf()) to "O driver exige uma versão mais recente do Android.",
        )
        failures.forEach { (bytes, message) ->
            val status = home.import("Turnip", bytes)
            assertTrue(status.failed)
            assertEquals("Falha ao instalar Turnip importado. $message", status.message)
            // No failure may leave a selection, and after all four attempts no driver is listed.
            assertNull(VulkanDriver.selected(app, DriverKind.TURNIP))
        }
        assertTrue(VulkanDriver.list(app, DriverKind.TURNIP).isEmpty())
    }
}
