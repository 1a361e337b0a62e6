/*
 * Another name for version.AppVersionData, the body of getVersionInfo.
 */
package data.model.update

typealias UpdateInfo = version.AppVersionData
