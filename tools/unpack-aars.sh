#!/usr/bin/env bash
# Maven cannot put an AAR on a classpath: unpacks each AAR's classes.jar into target/classes,
# with an R class made from its R.txt under the package its manifest names.
set -e
cd "$1/aar"
mkdir -p ../classes ../r
for aar in *.aar; do
  dir=${aar%.aar}
  mkdir -p "$dir"
  (cd "$dir" && jar xf "../$aar" classes.jar R.txt AndroidManifest.xml)
  (cd ../classes && jar xf "../aar/$dir/classes.jar")
  [ -s "$dir/R.txt" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  mkdir -p "../r/${pkg//.//}"
  sort -s -k2,2 "$dir/R.txt" | awk -v pkg="$pkg" '
    BEGIN { print "package " pkg ";\npublic final class R {" }
    $2 != type { if (type) print "  }"; type = $2; print "  public static final class " type " {" }
    $1 == "int" { print "    public static final int " $3 " = " $4 ";" }
    $1 == "int[]" { v = $0; sub(/^[^{]*/, "", v); print "    public static final int[] " $3 " = " v ";" }
    END { if (type) print "  }"; print "}" }' > "../r/${pkg//.//}/R.java"
done
javac -nowarn -d ../classes $(find ../r -name R.java)
