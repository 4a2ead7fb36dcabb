/*
 * Cuts the stored path at its last path separator and its last extension separator.
 */
package com.milevo.SKPLANET;

/**
 * Splits a full file path into its folder, base name and extension.
 */
public class Filename {

	private String mFullPath;
	private char mPathSeparator;
	private char mExtensionSeparator;

	public Filename(String str, char sep, char ext) {
		mFullPath = str;
		mPathSeparator = sep;
		mExtensionSeparator = ext;
	}

	public String extension() {
		int dot = mFullPath.lastIndexOf(mExtensionSeparator);
		// For "a/b.txt" with '/' and '.', dot is 3 and this gives "txt"; with no '.', dot is -1
		// and the whole path comes back.
		return mFullPath.substring(dot + 1);
	}

	public String filename() {
		int dot = mFullPath.lastIndexOf(mExtensionSeparator);
		int sep = mFullPath.lastIndexOf(mPathSeparator);
		// For "a/b.txt", sep is 1 and dot is 3, giving "b".
		return mFullPath.substring(sep + 1, dot);
	}

	public String path() {
		int sep = mFullPath.lastIndexOf(mPathSeparator);
		// For "a/b.txt", sep is 1, giving "a".
		return mFullPath.substring(0, sep);
	}
}
