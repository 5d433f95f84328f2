// Stand-in for Google Cast's application metadata (a cast device can't be had here): the app only
// passes it along in a cast listener callback, so it carries nothing.
package com.google.android.gms.cast;

public class ApplicationMetadata {
}
