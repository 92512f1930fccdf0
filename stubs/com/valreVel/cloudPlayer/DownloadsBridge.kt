// TEMPORARY BRIDGE, not a deliverable: DownloadService's notifications open the Downloads screen by class,
// and DownloadsActivity.java extends BasePlayerActivity, which uses DownloadService (a cycle, issue [6/16]).
// Delete this class when DownloadsActivity.java compiles.
package com.valreVel.cloudPlayer

open class DownloadsActivity : BaseActivity()
