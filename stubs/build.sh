#!/bin/bash
# Builds the native stand-ins into stubs/target/lib (libNCSEcw.so, liblti_dsdk_cdll.so, libddeserver.so and
# libddeclient.so, and libPGFCodec.so over Debian's libpgf-dev) and the test tool stubs/target/bin/pgfenc.
set -euo pipefail
cd "$(dirname "$0")"
mkdir -p target/lib target/bin
gcc -O2 -shared -fPIC -o target/lib/libNCSEcw.so ecw/ecw.c
gcc -O2 -shared -fPIC -o target/lib/liblti_dsdk_cdll.so mrsid/mrsid.c
gcc -O2 -shared -fPIC -o target/lib/libddeserver.so dde/native/dde.c
gcc -O2 -shared -fPIC -o target/lib/libddeclient.so dde/native/dde.c
g++ -O2 -shared -fPIC -I/usr/include/libpgf -o target/lib/libPGFCodec.so pgf/PGFCodec.cpp -lpgf
g++ -O2 -I/usr/include/libpgf -o target/bin/pgfenc pgf/pgfenc.cpp -lpgf
