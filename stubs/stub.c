/* Stand-in for the engine's native libraries that the SDK loads by path (libffmpeg.so,
 * libBratetixPlayer.so): an empty shared object, so that System.load succeeds. The engine's
 * work is done by the Robolectric shadows in stubs/java. */
int bratetix_stub_loaded(void) { return 1; }
