#!/bin/bash
# Stand-in for the host platform's launcher: starts every plug-in of the client, the host stand-in and the
# Eclipse workbench in Equinox, from the jars that `mvn install` gathered into stubs/launch/target/plugins.
# Under Xvfb when there is no display. Extra arguments go to the platform (e.g. -data <dir>).
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
plugins=$here/target/plugins
work=${OA_RUN_DIR:-$here/target/run}
[ -d "$plugins" ] || { echo "build first: mvn -B install -DskipTests" >&2; exit 1; }
rm -rf "$work/wrapped" "$work/plugins"; mkdir -p "$work/wrapped" "$work/configuration"
# a copy, so that a rebuild does not change the jars under a running program
cp -r "$plugins" "$work/plugins"; plugins=$work/plugins

# Jars that are not OSGi bundles become bundles exporting all their packages
# (the CSS engine needs batik and SAC by bundle name; the client's own libraries by package).
wrap() {  # jar symbolic-name version
  local jar=$1 bsn=$2 version=$3 out=$work/wrapped/$2.jar
  local pkgs
  # packages of classes, and of message files that a library's other jars look up (derby's)
  pkgs=$(unzip -Z1 "$jar" | awk '/\.class$/ || (/\/.*\.properties$/ && !/^META-INF\//)' | sed 's#/[^/]*$##' | sort -u | tr / . | sed "s/\$/;version=$version/" | paste -sd, - || true)
  python3 - "$work/m.mf" "$bsn" "$version" "$pkgs" <<'PY'
import sys
path, bsn, version, pkgs = sys.argv[1:]
lines = ["Bundle-ManifestVersion: 2", "Bundle-SymbolicName: " + bsn, "Bundle-Version: " + version,
         "DynamicImport-Package: *"] + (["Export-Package: " + pkgs] if pkgs else [])
# the activation framework finds the mail bundle's META-INF/mailcap (its MIME handlers) through the bundles wired to it
lines += ["Eclipse-BuddyPolicy: dependent"] if bsn == "activation" else []
def fold(l):
    out, l = [l[:70]], l[70:]
    while l:
        out.append(" " + l[:69]); l = l[69:]
    return "\n".join(out)
open(path, "w").write("\n".join(fold(l) for l in lines) + "\n")
PY
  cp "$jar" "$out" && (cd "$work" && zip -q -d "$out" 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' >/dev/null 2>&1 || true; jar ufm "$out" "$work/m.mf" 2>/dev/null || true)
}

bundles=() ; classpath=
for jar in "$plugins"/*.jar; do
  name=$(basename "$jar" .jar)
  case "$name" in
    org.eclipse.osgi-[0-9]*) classpath=$jar:$classpath; continue;;
    servlet-api-*|jsp-api-*|jdom-*|commons-logging-*) classpath=$classpath$jar:; continue;;
    osgi.annotation-*|animal-sniffer-*) continue;;
    xml-apis-[0-9]*) continue;;  # the JDK's own XML APIs: a second copy breaks the parsers' links
  esac
  # derby's own bundle hides the engine packages that its driver (in derbytools) loads, so it is wrapped too
  if [[ $name != derby-[0-9]* ]] && unzip -p "$jar" META-INF/MANIFEST.MF 2>/dev/null | grep '^Bundle-SymbolicName' >/dev/null; then
    bundles+=("$jar")
  else
    artifact=${name%-[0-9]*}; version=${name##*-}; version=$(echo "$version" | grep -oE '^[0-9]+(\.[0-9]+){0,2}' || true)
    case "$artifact" in
      batik-*) bsn=org.apache.batik.$(echo "${artifact#batik-}" | tr - .);;
      xmlgraphics-commons) bsn=org.apache.xmlgraphics;;
      xml-apis-ext) bsn=org.w3c.css.sac; version=1.3.0;;
      *) bsn=$artifact;;
    esac
    wrap "$jar" "$bsn" "${version:-0.0.0}"
    bundles+=("$work/wrapped/$bsn.jar")
  fi
done

list=
for b in "${bundles[@]}"; do
  entry="reference\\:file\\:$b"
  case "$(basename "$b")" in
    org.apache.felix.scr-*) entry="$entry@1:start";;
    org.eclipse.equinox.common-*|org.eclipse.equinox.event-*) entry="$entry@2:start";;
    org.eclipse.core.runtime-*) entry="$entry@start";;
  esac
  list="$list${list:+,}$entry"
done
cat > "$work/configuration/config.ini" <<INI
osgi.bundles=$list
osgi.bundles.defaultStartLevel=4
eclipse.application=stubs.host.application
osgi.parentClassloader=app
org.osgi.framework.system.packages.extra=javax.servlet,javax.servlet.http,javax.servlet.jsp,javax.servlet.jsp.el,javax.servlet.jsp.tagext,org.jdom,org.jdom.input,org.jdom.output,org.apache.commons.logging,org.apache.commons.logging.impl
eclipse.ignoreApp=false
INI

if [ -z "${DISPLAY:-}" ]; then
  export DISPLAY=:${OA_XVFB_DISPLAY:-77}
  Xvfb "$DISPLAY" -screen 0 1280x900x24 >/dev/null 2>&1 &
  xvfb=$!; trap 'kill $xvfb 2>/dev/null' EXIT; sleep 1
fi
# the host restores no window state: the workbench model that a run leaves in the workspace is dropped;
# the accounts stand-in clears the credentials that java.net keeps when an account changes (its package exported)
java ${OA_JAVA_OPTS:-} --add-exports java.base/sun.net.www.protocol.http=ALL-UNNAMED -cp "$classpath" "$here/Start.java" \
  -configuration "$work/configuration" -data "${OA_DATA:-$work/workspace}" -consoleLog -nosplash -clean -clearPersistedState "$@"
