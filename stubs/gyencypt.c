/* Stand-in for the maker's native library "gyencypt" that MainActivity loads: empty, so that
 * System.loadLibrary succeeds on the host JVM under Robolectric. */
