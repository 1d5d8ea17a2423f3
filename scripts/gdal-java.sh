#!/usr/bin/env bash
# Builds GDAL's Java binding (Java sources and the JNI library libgdalalljni.so) from Debian's
# GDAL source of the same version as the installed libgdal, into .gdal/ (git-ignored).
# Idempotent: it does nothing when .gdal/ already holds a build for the installed version.
set -euo pipefail
cd "$(dirname "$0")/.."
top=$(pwd)
out=$top/.gdal

export DEBIAN_FRONTEND=noninteractive
if ! dpkg -s libgdal-dev swig xz-utils g++ >/dev/null 2>&1; then
    apt-get update
    apt-get install -y libgdal-dev swig xz-utils g++
fi
version=$(dpkg-query -W -f='${source:Version}' libgdal-dev)
if [ -f "$out/lib/libgdalalljni.so" ] && [ "$(cat "$out/version" 2>/dev/null)" = "$version" ]; then
    echo "GDAL Java binding $version is built"
    exit 0
fi

# deb-src entries for the suites that apt already uses
if [ -f /etc/apt/sources.list.d/debian.sources ]; then
    sed 's/^Types: deb$/Types: deb-src/' /etc/apt/sources.list.d/debian.sources > /etc/apt/sources.list.d/gdal-src.sources
elif [ -f /etc/apt/sources.list ]; then
    sed -n 's/^deb /deb-src /p' /etc/apt/sources.list > /etc/apt/sources.list.d/gdal-src.list
fi
apt-get update

rm -rf "$out"
mkdir -p "$out/src" "$out/java" "$out/lib"
cd "$out/src"
# only the upstream tarball: the interface files and the headers that they include
read -r uri file size hash < <(apt-get source --print-uris "gdal=$version" | grep "\.orig\.tar\.")
/usr/lib/apt/apt-helper download-file "${uri//\'/}" "$file" "$hash"
tar -xf "$file" --strip-components=1

for module in gdalconst gdal ogr osr; do
    mkdir -p "$out/java/org/gdal/$module"
    if [ "$module" = gdalconst ]; then cxx=""; wrap=gdalconst_wrap.c; else cxx=-c++; wrap=${module}_wrap.cpp; fi
    swig -Iswig/include -Iswig/include/java -I. -java $cxx -package "org.gdal.$module" \
        -outdir "$out/java/org/gdal/$module" -o "$wrap" "swig/include/$module.i"
done

jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
flags="-fPIC -O1 -I/usr/include/gdal -I$jdk/include -I$jdk/include/linux"
gcc $flags -c gdalconst_wrap.c -o gdalconst_wrap.o
for module in gdal ogr osr; do
    g++ $flags -c "${module}_wrap.cpp" -o "${module}_wrap.o"
done
g++ -shared -o "$out/lib/libgdalalljni.so" gdalconst_wrap.o gdal_wrap.o ogr_wrap.o osr_wrap.o -lgdal
echo "$version" > "$out/version"
cd "$top"
rm -rf "$out/src"
echo "GDAL Java binding $version built in .gdal"
