#!/bin/sh
# Stand-in for the outside scanner of the upload check (none on this machine): "scan.sh <file> <class path>"
# counts the lines of the file that hold the test marker UPLOAD-CHECK-THREAT, writes a scan report in the
# scanner's form ("Threats: <n>") and lets UploadCheckResultConverter answer "true" when there are none.
threats=$(grep -c 'UPLOAD-CHECK-THREAT' "$1")
printf 'Scanned files: 1\nThreats: %s\n' "${threats:-0}" > scan-report.txt
exec java -cp "$2" de.welreren.rs.workspace.util.UploadCheckResultConverter scan-report.txt
