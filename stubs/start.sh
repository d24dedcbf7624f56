#!/usr/bin/env bash
# Starts every stand-in of stubs/ that is not running yet (see README); used by stubs/run.sh and before the tests.
set -euo pipefail
cd "$(dirname "$0")"
mkdir -p reader
bash truststore.sh
bash mariadb.sh
bash mail.sh
