package version

/** The server's answer to the version check. */
data class AppVersionData(val updateAvailable: Boolean?, val latestVersion: String?)
