#!/usr/bin/env bash
# Builds the plug-in and starts the Eclipse IDE (4.31, from Maven Central bundles) with it installed.
#   ./run.sh [workspace]    the IDE on that workspace folder (default: target/workspace)
#   ./run.sh test           the tests, run inside the workbench on a new workspace (target/test-workspace);
#                           prints "N passed, N failed" and exits non-zero when a test fails or none ran
# Without a display, run it under xvfb-run -a. Environment: BUILD_DIR (default target),
# TESTS (test class names to run, comma separated), JSE_VMARGS (more JVM arguments for the IDE).
set -euo pipefail
cd "$(dirname "$0")"
root=$PWD
B=${BUILD_DIR:-$root/target}
mode=ide
if [ "${1:-}" = test ]; then mode=test; shift; fi

mvn -q -B package -DbuildDir="$B"

# Plain jars that the workbench needs as bundles get OSGi headers made by bnd: jar prefix, name, version.
wrap="batik-css-:org.apache.batik.css:1.17.0 batik-util-:org.apache.batik.util:1.17.0
batik-i18n-:org.apache.batik.i18n:1.17.0 batik-constants-:org.apache.batik.constants:1.17.0
batik-shared-resources-:org.apache.batik.shared.resources:1.17.0 xmlgraphics-commons-:org.apache.xmlgraphics:2.9.0
xml-apis-ext-:org.w3c.css.sac:1.3.0 commons-logging-:org.apache.commons.logging:1.0.4
commons-jxpath-:org.apache.commons.jxpath:1.3.0"
mkdir -p "$B/wrapped"
bundles=""
for jar in "$B"/bundles/*.jar; do
  base=$(basename "$jar")
  case "$base" in org.eclipse.osgi-[0-9]*) continue ;; esac
  out=$jar
  for w in $wrap; do
    prefix=${w%%:*}; rest=${w#*:}; bsn=${rest%%:*}; version=${rest#*:}
    case "$base" in "$prefix"[0-9]*)
      out=$B/wrapped/$bsn.jar
      if [ ! -f "$out" ]; then
        printf 'Export-Package: *;version=%s\nImport-Package: *;resolution:=optional\n' "$version" > "$B/wrapped/$bsn.bnd"
        java -jar "$B/tools/bnd.jar" wrap --bsn "$bsn" --version "$version" --properties "$B/wrapped/$bsn.bnd" \
          --output "$out" "$jar" > /dev/null
      fi ;;
    esac
  done
  if [ "$out" = "$jar" ] && ! unzip -p "$jar" META-INF/MANIFEST.MF 2>/dev/null | grep -c '^Bundle-SymbolicName' > /dev/null; then
    continue # no OSGi headers and not needed at run time
  fi
  case "$base" in
    org.apache.felix.scr-*) start=@2:start ;;
    org.eclipse.equinox.common-*|org.eclipse.equinox.event-*) start=@2:start ;;
    org.eclipse.core.runtime-*) start=@start ;;
    *) start= ;;
  esac
  bundles="$bundles,reference:file:$out$start"
done
bundles="$bundles,reference:file:$B/jseclipse-1.0.0.jar"
if [ $mode = test ]; then
  bundles="$bundles,reference:file:$B/jseclipse-1.0.0-tests.jar"
  ws=$B/test-workspace
  rm -rf "$ws" "$B/test-result.txt"
else
  ws=$(realpath -m "${1:-$B/workspace}")
fi

conf=$B/configuration-$mode
rm -rf "$conf" # a new configuration each start, so no cached extension registry outlives a build
mkdir -p "$conf"
framework=$(ls "$B"/bundles/org.eclipse.osgi-[0-9]*.jar)
cat > "$conf/config.ini" <<INI
osgi.framework=file:$framework
osgi.bundles=${bundles#,}
osgi.bundles.defaultStartLevel=4
eclipse.application=org.eclipse.ui.ide.workbench
osgi.configuration.cascaded=false
INI

status=0
java ${JSE_VMARGS:-} -Djseclipse.tests="${TESTS:-}" -Djseclipse.testResult="$B/test-result.txt" \
  -jar "$B/tools/launcher.jar" -install "$B" \
  -configuration "file:$conf/" -data "$ws" -clean -consoleLog -nosplash || status=$?
if [ $mode = test ]; then
  result=$(cat "$B/test-result.txt" 2>/dev/null || true)
  case "$result" in
    ""|"0 passed, 0 failed") echo "no test ran"; exit 1 ;;
    *" 0 failed") exit 0 ;;
    *) exit 1 ;;
  esac
fi
exit $status
