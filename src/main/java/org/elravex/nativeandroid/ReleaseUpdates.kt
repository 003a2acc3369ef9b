/*
 * Asks the hosting service's latest-release API whether a newer build exists: check fetches the
 * JSON with a size cap and findUpdate decides. findUpdate skips drafts and prereleases and
 * compares the tag's three numbers with the installed version. It then returns the first arm64 APK
 * asset whose reported download address equals the one built from the tag and name. Rejected cases
 * return null, while I/O and JSON parse failures propagate from check.
 */
package org.elravex.nativeandroid

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONException
import org.json.JSONObject

object ReleaseUpdates {
    const val releasesPage = "https://github.com/example-owner/ElraVex-Android/releases"
    private const val endpoint = "https://api.github.com/repos/example-owner/ElraVex-Android/releases/latest"
    /**
     * Body size cap in bytes. Larger responses are rejected, not truncated.
     */
    private const val responseLimit = 262_144
    private val versionTag = Regex("v?(\\d{1,6})\\.(\\d{1,6})\\.(\\d{1,6})", RegexOption.IGNORE_CASE)
    private val apkName = Regex("ElraVex-Android-[A-Za-z0-9_.-]*arm64[A-Za-z0-9_.-]*\\.apk", RegexOption.IGNORE_CASE)

    data class Update(val version: String, val download: String)

    @Throws(IOException::class, JSONException::class)
    fun check(currentVersion: String): Update? {
        val connection = URL(endpoint).openConnection() as HttpURLConnection
        try {
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 8000
            connection.readTimeout = 10_000
            connection.setRequestProperty("User-Agent", "ElraVex-Android")
            connection.setRequestProperty("Accept", "application/vnd.github+json")
            // Redirects are disabled, so a 3xx reply also lands here and yields null.
            if (connection.responseCode != HttpURLConnection.HTTP_OK) return null
            // Reading one byte past the cap lets a body of exactly the cap pass, while anything
            // larger is detected on the next line.
            val body = connection.inputStream.use { it.readNBytes(responseLimit + 1) }
            if (body.size > responseLimit) return null
            return findUpdate(JSONObject(body.decodeToString()), currentVersion)
        } finally {
            connection.disconnect()
        }
    }

    private fun version(tag: String): List<Int>? =
        versionTag.matchEntire(tag)?.groupValues?.drop(1)?.map(String::toInt)

    fun findUpdate(release: JSONObject, currentVersion: String): Update? {
        if (release.optBoolean("draft") || release.optBoolean("prerelease")) return null
        val tag = release.optString("tag_name")
        val offered = version(tag) ?: return null
        val installed = version(currentVersion) ?: return null
        // The first differing position decides. For tag 1.4.0 and installed 1.3.9, the pair (4,3)
        // is offered-newer. Identical versions give null and return below.
        val difference = offered.zip(installed).firstOrNull { (latest, current) -> latest != current }
        if (difference == null || difference.first < difference.second) return null
        val assets = release.optJSONArray("assets") ?: return null
        for (index in 0 until assets.length()) {
            val asset = assets.optJSONObject(index) ?: continue
            val name = asset.optString("name")
            // The asset is accepted only if its reported address equals this one, built from this
            // release's tag and the asset's own name.
            val download = "https://github.com/example-owner/ElraVex-Android/releases/download/$tag/$name"
            if (name.matches(apkName) &&
                asset.optString("state") == "uploaded" &&
                asset.optLong("size") > 0 &&
                asset.optString("browser_download_url") == download
            ) return Update(offered.joinToString("."), download)
        }
        return null
    }
}
