#!/usr/bin/env bash
# Compiles every first-commit file (the excluded ones too) with the stand-ins and R, reporting
# errors in method bodies as well, and prints the error count per package.
set -uo pipefail
t=target
find src/main/java stubs $t/generated-sources/r -name '*.java' 2>/dev/null > $t/all-files.list
rm -rf $t/all-files && mkdir -p $t/all-files
javac -nowarn -encoding UTF-8 --release 17 -XDshould-stop.ifError=FLOW -Xmaxerrs 100000 \
  -proc:none -d $t/all-files -cp "$t/classes:$(cat $t/classpath.txt)" @$t/all-files.list \
  > $t/all-files.log 2>&1
grep -E '^[^ ]+\.java:[0-9]+: error' $t/all-files.log | sed -E 's#^(src/main/java/|stubs/)?##; s#/[^/]+\.java:.*##; s#/#.#g' \
  | sort | uniq -c | sort -k2 > $t/all-files.txt
echo "errors: $(grep -cE '^[^ ]+\.java:[0-9]+: error' $t/all-files.log)" >> $t/all-files.txt
cat $t/all-files.txt
