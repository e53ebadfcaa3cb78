/*
 * Two ways a list entry's name can be shown: full path or relative.
 */
package com.prilaren.utility;

/**
 * How FileBrowserView names its list entries: by full path or relative to the current directory.
 */
enum PathMode {
    ABSOLUTE,
    RELATIVE
}
