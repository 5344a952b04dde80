/*
 * Subclasses FileProvider without overriding anything, and adds static fields that name the one
 * file on offer for sharing. Both stay null until set elsewhere.
 */
package com.gallenex.androidbus;

import androidx.core.content.FileProvider;

import java.io.File;

/*
 * Content provider at authority com.gallenex.androidbus that serves the shared route file.
 * The paths it may serve come from its FILE_PROVIDER_PATHS meta-data in the manifest;
 * MainActivity.shareSelectedRoute builds the URI with FileProvider.getUriForFile.
 */
public class FileShareProvider extends FileProvider {

	// The file being shared: shareDirectory/shareFileName
	public static File shareDirectory = null;
	public static String shareFileName = null;
}
