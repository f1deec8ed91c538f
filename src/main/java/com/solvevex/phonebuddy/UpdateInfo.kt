/*
 * Result of a manifest check, built by UpdateApi.check().
 */
package com.solvevex.phonebuddy

data class UpdateInfo(val latestCode: Int, val latestName: String, val apkUrl: String, val notes: List<String>)
