#!/usr/bin/env bash
# Installs the Debian packages the Maven build needs (aapt1 + framework-res.apk, and ffmpeg for the stand-ins). Run as root once per machine.
set -euo pipefail
if command -v aapt >/dev/null && command -v ffmpeg >/dev/null && [ -f /usr/share/android-framework-res/framework-res.apk ]; then exit 0; fi
if [ "$(id -u)" != 0 ]; then echo "need root to apt-get install aapt android-framework-res ffmpeg" >&2; exit 1; fi
export DEBIAN_FRONTEND=noninteractive
apt-get update -q
apt-get install -y -q aapt android-framework-res ffmpeg
