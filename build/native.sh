#!/bin/bash
# Compiles the native library cmcc (src/main/jni) with gcc into target/native/libcmcc.so, for
# the host JVM (run with -Djava.library.path=target/native). JAVA_HOME, when unset or without
# JNI headers, is found from javac.
set -e
cd "$(dirname "$0")/.."
if [ ! -f "$JAVA_HOME/include/jni.h" ]; then
	JAVA_HOME=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
fi
mkdir -p target/native
gcc -shared -fPIC -O2 -Wall -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
	-o target/native/libcmcc.so src/main/jni/*.c -lpthread
