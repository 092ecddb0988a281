#!/usr/bin/env bash
# Writes the app's bundled Runner release into the directory given as $1: manifest.json, manifest.sig,
# keyring.json and zenlato-runner-linux-amd64 / -arm64, in the form verifyRunnerReleaseMetadata
# (core/runner/RunnerRelease.kt) and BundledRunnerRelease check. The artifacts are copies of the
# stand-in runner beside this script with the release version and build stamped in; the manifest is
# signed with the development Ed25519 key dev-release-key.pem (raw 64-byte signature over the exact
# manifest bytes), and keyring.json lists only that key, as environment "development".
# Usage: make-runner-release.sh OUTPUT_DIR   (ZENLATO_RUNNER_VERSION overrides the version;
# SOURCE_DATE_EPOCH, if set, fixes createdAt). Needs bash, coreutils, sed and openssl 3.
set -euo pipefail
out=${1:?usage: make-runner-release.sh OUTPUT_DIR}
here=$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)
source="$here/zenlato-runner"
key="$here/dev-release-key.pem"
version=${ZENLATO_RUNNER_VERSION:-0.1.0}
# The build names the stand-in's exact source, so a changed stand-in is reinstalled on the server.
build="dev.$({ cat "$source"; printf '%s' "$version"; } | sha256sum | cut -c1-16)"
created=$(date -u ${SOURCE_DATE_EPOCH:+-d "@$SOURCE_DATE_EPOCH"} +%Y-%m-%dT%H:%M:%SZ)
public=$(openssl pkey -in "$key" -pubout -outform DER | tail -c 32 | base64 -w0)
key_id="dev-$(printf '%s' "$public" | base64 -d | sha256sum | cut -c1-16)"
mkdir -p "$out"
artifacts=
for arch in amd64 arm64; do
  name="zenlato-runner-linux-$arch"
  sed -e "s/@@RUNNER_VERSION@@/$version/" -e "s/@@RUNNER_BUILD@@/$build/" "$source" > "$out/$name"
  chmod 755 "$out/$name"
  size=$(stat -c %s "$out/$name")
  sha=$(sha256sum "$out/$name" | cut -d' ' -f1)
  artifacts+="${artifacts:+,}{\"os\":\"linux\",\"arch\":\"$arch\",\"size\":$size,\"sha256\":\"$sha\",\"fileName\":\"$name\"}"
done
printf '{"formatVersion":1,"releaseVersion":"%s","runnerBuild":"%s","protocolMin":1,"protocolMax":1,"createdAt":"%s","signingKeyId":"%s","artifacts":[%s]}\n' \
  "$version" "$build" "$created" "$key_id" "$artifacts" > "$out/manifest.json"
printf '{"formatVersion":1,"keys":[{"id":"%s","algorithm":"ed25519","environment":"development","publicKeyBase64":"%s"}]}\n' \
  "$key_id" "$public" > "$out/keyring.json"
openssl pkeyutl -sign -inkey "$key" -rawin -in "$out/manifest.json" -out "$out/manifest.sig"
