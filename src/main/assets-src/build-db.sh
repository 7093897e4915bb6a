#!/bin/sh
# Rebuilds the bundled base database src/main/assets/nikooga.db from base.sql.
set -e
cd "$(dirname "$0")"
mkdir -p ../assets
rm -f ../assets/nikooga.db
python3 -c 'import sqlite3, sys
c = sqlite3.connect(sys.argv[2])
c.executescript(open(sys.argv[1], encoding="utf-8").read())
c.commit()
c.execute("VACUUM")
c.close()' base.sql ../assets/nikooga.db
