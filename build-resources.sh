#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied to
# target/aar, puts their classes into target/classes, links src/main/res with their resources
# into target/happy.ap_ (the resource file Robolectric loads) and compiles their R classes.
# The app's own R.java is hand-written and stays; aapt's copy of it is dropped.
set -euo pipefail
t=target
rm -rf $t/aar-x $t/r && mkdir -p $t/aar-x $t/r $t/classes
res=() pkgs=()
for aar in $t/aar/*.aar; do
    d=$t/aar-x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d $t/classes
    done
    if [ -d "$d/res" ]; then
        find "$d/res" -path '*/values*' -name '*.xml' \
            -exec sed -i 's/<id name=/<item type="id" name=/g; s#</id>#</item>#g' {} +
        res+=(-S "$d/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -F $t/happy.ap_ -J $t/r \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
rm $t/r/com/welreria/happy/R.java
javac -nowarn -d $t/classes $(find $t/r -name R.java)
