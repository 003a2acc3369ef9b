/*
 * Lists driver packages from GitHub releases and installs one, choosing repositories by the
 * detected GPU's driver kind and Mali model or Adreno family. fetch keeps only the repositories
 * sourcesFor allows, reads one page of releases, and filters each asset by that source's name
 * rule, its size and its download URL. install streams the chosen Entry to a cache file, checks
 * length and SHA-256, and passes it to VulkanDriver.install. Both network paths go through open,
 * which follows redirects itself and checks every hop against a host list.
 */
package org.elravex.nativeandroid

import android.content.Context
import java.io.File
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import org.json.JSONArray

/** Lists driver packages published in GitHub releases and installs the chosen one. */
internal object DriverCatalog {
    /**
     * Largest advertised asset size fetch accepts (128 MiB); install then holds the download to
     * the Entry's own size.
     */
    private const val DRIVER_LIMIT = 128 * 1024 * 1024
    /**
     * Cap on the releases JSON body; fetch reads one byte past it to tell "exactly at the limit"
     * from "too large".
     */
    private const val CATALOG_LIMIT = 6 * 1024 * 1024
    /**
     * Used with matches, so the whole asset name must fit: Turnip-v, digits and dots, an
     * eight-digit group, then -r and a number, in any letter case.
     */
    private val bannersAndroid = Regex("Turnip-v[\\d.]+-\\d{8}-r\\d+\\.zip", RegexOption.IGNORE_CASE)
    /**
     * Mali model sets shared by supportsMali and panvkCompatible; mineGraph alone is the whole
     * rule for Source.MINEGRAPH.
     */
    private val bifrost = setOf(31, 51, 52, 71, 72, 76)
    private val valhall = setOf(57, 68, 77, 78)
    private val mineGraph = setOf(610, 615, 710, 715, 720)

    /**
     * kind defaults to TURNIP, so only sources that pass DriverKind.PANVK serve Mali GPUs; label
     * becomes Entry.source.
     */
    enum class Source(val label: String, val repo: String, val kind: DriverKind = DriverKind.TURNIP) {
        STEVEN("AlderStone", "AlderStone/Adreno-Tools-Drivers"),
        PURPLE("Mesa Cobalt", "CobaltFern/cobalt-turnip"),
        ADRENO_TOOLS("AdrenoTools", "QuillHarbor/AdrenoToolsDrivers"),
        BANNERS("MapleRidge Turnip", "MapleRidge/MapleRidge-Turnip"),
        ZENITHBLUE("Northwind", "northwind-oss/panvk-kbase-android", DriverKind.PANVK),
        JIMVULKAN("OrchardGfx", "OrchardGfx/mali-panvk", DriverKind.PANVK),
        MINEGRAPH("TidalForge", "TidalForge/panvk-Android", DriverKind.PANVK),
        SOULEXIT("emberlane", "emberlane/panvk-bifrost-emberlane", DriverKind.PANVK),
        FRIST_ONE("BrightCove", "BrightCove/BrightCove-Panvk-Driver", DriverKind.PANVK),
    }

    /**
     * id is "github-" plus the asset id, name is the file name without its last extension, digest
     * is GitHub's raw value and may be empty, and date is the updated_at text used for sorting.
     */
    data class Entry(
        val id: String, val name: String, val source: String, val url: String,
        val size: Long, val digest: String, val date: String, val kind: DriverKind,
    )

    /**
     * A null driver kind yields no sources, so fetch rejects every source for that GPU.
     */
    fun sourcesFor(gpu: GpuInfo): List<Source> = when (gpu.driverKind) {
        DriverKind.TURNIP -> Source.entries.filter { it.kind == DriverKind.TURNIP }
        DriverKind.PANVK -> Source.entries.filter { source ->
            source.kind == DriverKind.PANVK && supportsMali(source, gpu.maliModel)
        }
        null -> emptyList()
    }

    /** Whether a PanVK source publishes packages for the given Mali model. */
    private fun supportsMali(source: Source, model: Int?): Boolean = when (source) {
        // A null model is in none of these sets, so no PanVK source is offered when the model is
        // unknown.
        Source.ZENITHBLUE -> model in bifrost || model in valhall || model in mineGraph ||
            model in setOf(310, 510, 620, 625, 725, 925, 1)
        Source.JIMVULKAN -> model in bifrost || model in valhall || model in mineGraph ||
            model in setOf(925, 1)
        Source.MINEGRAPH -> model in mineGraph
        Source.SOULEXIT -> model in setOf(52, 72, 76)
        Source.FRIST_ONE -> model in valhall
        else -> false
    }

    fun fetch(source: Source, gpu: GpuInfo): List<Entry> {
        require(source in sourcesFor(gpu)) { "Esta fonte não oferece pacotes para a GPU detectada." }
        val entries = ArrayList<Entry>()
        // Only the first page of up to 30 releases is read.
        open("https://api.github.com/repos/${source.repo}/releases?per_page=30", setOf("api.github.com")) { input ->
            val body = input.readNBytes(CATALOG_LIMIT + 1)
            require(body.size <= CATALOG_LIMIT) { "Catálogo grande demais." }
            val releases = JSONArray(String(body, Charsets.UTF_8))
            for (index in 0 until releases.length()) {
                val release = releases.getJSONObject(index)
                // Drafts and prereleases never produce entries.
                if (release.optBoolean("draft") || release.optBoolean("prerelease")) continue
                val assets = release.optJSONArray("assets") ?: continue
                for (assetIndex in 0 until assets.length()) {
                    val asset = assets.getJSONObject(assetIndex)
                    val name = asset.optString("name")
                    val url = asset.optString("browser_download_url")
                    val size = asset.optLong("size")
                    val isMatch = if (source.kind == DriverKind.PANVK) {
                        panvkCompatible(source, name.lowercase(), gpu.maliModel)
                    } else {
                        // Turnip sources need a known Adreno family; a null one throws and aborts
                        // the whole fetch.
                        val family = requireNotNull(gpu.adrenoFamily)
                        when (source) {
                            Source.PURPLE -> purpleCompatible(name, release.optString("body"), family)
                            Source.BANNERS -> family in 6..7 && bannersAndroid.matches(name)
                            else -> compatible(name, family)
                        }
                    }
                    // A missing size reads as 0 and is rejected; the URL must lie under this
                    // repository's own release download path.
                    if (isMatch && size in 1..DRIVER_LIMIT &&
                        url.startsWith("https://github.com/${source.repo}/releases/download/")) {
                        val assetId = asset.optLong("id")
                        // A missing asset id reads as 0 and the asset is skipped, since the id
                        // builds Entry.id.
                        if (assetId <= 0L) continue
                        entries.add(
                            Entry("github-$assetId", name.substringBeforeLast('.'), source.label, url,
                                size, asset.optString("digest"), asset.optString("updated_at"), source.kind))
                    }
                }
            }
        }
        // Sorting compares updated_at as text; for GitHub's ISO-8601 UTC timestamps that is
        // chronological order, newest first, and at most 20 remain.
        return entries.distinctBy { it.id }.sortedByDescending { it.date }.take(20)
    }

    /** Matches lower-case asset names to the packages each PanVK source publishes for the given Mali model. */
    private fun panvkCompatible(source: Source, name: String, model: Int?): Boolean = when (source) {
        Source.ZENITHBLUE -> name.endsWith(".adpkg.zip") &&
            (name.startsWith("mesa-panvk-android-") ||
             (model == 615 && name.startsWith("panvk-kbase-android-")))
        Source.JIMVULKAN -> {
            // Names not fitting jimRevision count as revision 0 and are rejected;
            // "mali-panvk-x-r8.zip" gives 8, offered unless the model is 925 or 1.
            val revision = jimRevision.matchEntire(name)?.groupValues?.get(1)?.toIntOrNull() ?: 0
            revision >= 9 ||
            (revision == 8 && model !in setOf(925, 1)) ||
            // Revisions 1 to 4 are only offered to Bifrost models.
            (revision in 1..4 && model in bifrost)
        }
        Source.MINEGRAPH -> name.startsWith("mesa") && name.contains("panvk") && name.endsWith(".zip")
        Source.SOULEXIT -> soulexitName.matches(name)
        // fristModern needs "v." followed by 3 to 9 and another dot, so
        // "panvk-brightcove-v.4.1.zip" matches and "v.2.0" does not.
        Source.FRIST_ONE -> fristModern.matches(name) || (model == 57 && name.startsWith("panvk-mali-g57-") && name.endsWith(".zip"))
        else -> false
    }

    private val jimRevision = Regex("mali-panvk-.*-r(\\d+)\\.zip")
    private val soulexitName = Regex("emberlane-panvk-[\\d.]+\\.zip")
    private val fristModern = Regex("panvk-brightcove-v\\.([3-9])\\..+\\.zip")

    private fun purpleCompatible(name: String, notes: String, family: Int): Boolean {
        val lower = name.lowercase()
        if (!lower.startsWith("turnip") || (!lower.endsWith(".adpkg") && !lower.endsWith(".zip"))) {
            return false
        }
        val mark = "a${family}xx"
        // The first notes line containing "unified:" decides alone: for family 7 it must contain
        // "a7xx", and if it does not, the asset is rejected with no fallback.
        return notes.lineSequence().firstOrNull { it.lowercase().contains("unified:") }
            ?.lowercase()?.contains(mark)
            // Without a declared "unified:" line, fall back to the asset name.
            ?: compatible(lower.removeSuffix(".adpkg") + if (lower.endsWith(".adpkg")) ".zip" else "", family)
    }

    private fun compatible(name: String, family: Int): Boolean {
        val lower = name.lowercase()
        if (!lower.startsWith("turnip") || !lower.endsWith(".zip")) return false
        // Generation 8 is tested first, so any gen8 mark limits the file to family 8 whatever else
        // it names; "turnip-a6xx-a7xx.zip" carries both 6 and 7 and falls to the shared case.
        val gen8 = "gen8" in lower || Regex("a8[0-9x]{2}").containsMatchIn(lower)
        val gen7 = "gen7" in lower || Regex("a7[0-9x]{2}").containsMatchIn(lower)
        val gen6 = "gen6" in lower || Regex("a6[0-9x]{2}").containsMatchIn(lower)
        return when {
            gen8 -> family == 8
            gen7 && !gen6 -> family == 7
            gen6 && !gen7 -> family == 6
            // No single generation mark: accept for A6 and A7.
            else -> family in 6..7
        }
    }

    fun install(context: Context, entry: Entry, report: (String) -> Unit) {
        // The temp file lives in the cache directory and is deleted in finally whether install
        // succeeds or throws.
        val temp = File.createTempFile("vulkan-download-", ".zip", context.cacheDir)
        try {
            val digest = MessageDigest.getInstance("SHA-256")
            var downloaded = 0L
            var lastAnnouncedPercent = 0
            open(entry.url, setOf("github.com", "release-assets.githubusercontent.com",
                "objects.githubusercontent.com", "github-releases.githubusercontent.com")) { input ->
                temp.outputStream().use { output ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        downloaded += read
                        // Fails as soon as the stream passes the advertised size, before the extra
                        // bytes are hashed or written.
                        require(downloaded <= entry.size) { "O download tem tamanho inesperado." }
                        digest.update(buffer, 0, read)
                        output.write(buffer, 0, read)
                        // Entries from fetch have size at least 1, so this cannot divide by zero;
                        // with size 1000, 57 bytes gives 5% and is reported, and the next report
                        // waits for 10%.
                        val percent = ((downloaded * 100) / entry.size).toInt()
                        if (percent >= lastAnnouncedPercent + 5) {
                            lastAnnouncedPercent = percent
                            report("Baixando ${entry.name} · $percent%")
                        }
                    }
                }
            }
            // A stream that ends early is rejected before any hash check or install.
            require(downloaded == entry.size) { "O download do driver está incompleto." }
            report("Verificando e instalando ${entry.name}…")
            // Lower-case hex of the digest, 64 characters, compared to GitHub's "sha256:" value
            // ignoring case.
            val hash = digest.digest().joinToString("") { "%02x".format(it.toInt() and 0xff) }
            // When GitHub gives no "sha256:" digest, only the length check above applies.
            if (entry.digest.startsWith("sha256:")) {
                require(entry.digest.equals("sha256:$hash", ignoreCase = true)) {
                    "O SHA-256 do driver não confere."
                }
            }
            temp.inputStream().use { VulkanDriver.install(context, entry.kind, it, entry.id, entry.name) }
        } finally {
            temp.delete()
        }
    }

    /**
     * Calls read once, only on an HTTP 200, then returns; any other status or a bad origin throws.
     */
    private fun open(address: String, allowedHosts: Set<String>, read: (InputStream) -> Unit) {
        var url = URL(address)
        repeat(5) { hop ->
            check(url.protocol == "https" && url.host in allowedHosts && url.userInfo == null &&
                url.port in listOf(-1, 443)) { "Origem do download inválida." }
            var connection: HttpURLConnection? = null
            try {
                connection = (url.openConnection() as HttpURLConnection).apply {
                    instanceFollowRedirects = false
                    connectTimeout = 12_000; readTimeout = 20_000
                    setRequestProperty("User-Agent", "ElraVex-Android")
                    // The body arrives unencoded, so the bytes counted and hashed are the asset's
                    // own bytes.
                    setRequestProperty("Accept-Encoding", "identity")
                }
                when (val code = connection.responseCode) {
                    in listOf(301, 302, 303, 307, 308) -> {
                        // A relative Location is resolved against the current URL; a missing
                        // header throws.
                        url = URL(url, connection.getHeaderField("Location")
                            ?: error("Redirecionamento inválido."))
                    }
                    200 -> { connection.inputStream.use(read); return }
                    else -> error("GitHub retornou HTTP $code.")
                }
            } finally {
                connection?.disconnect()
            }
            // Hops run 0 to 4; if the fifth response is still a redirect, its target is never
            // fetched and this error is thrown.
            if (hop == 4) error("Redirecionamentos demais no GitHub.")
        }
    }
}
