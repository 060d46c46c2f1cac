/* Stand-in for the Windows DDE layer's native libraries (ddeserver.dll, ddeclient.dll): built as
   libddeserver.so and libddeclient.so, the files that toolx's DDEServer and DDEClient load through
   the LIBPATH setting. The conversations run in the Java stand-in (../java); this library only
   tells the JVM the JNI version it needs (JNI_VERSION_1_8). */
int JNI_OnLoad(void *vm, void *reserved) {
    return 0x00010008;
}
