"""Builds the resource packs: runs define(pack) of every tools/chunks_*.py module (sorted by
name, chunks_common first) and writes src/main/resources/res/*.bin.

    python3 tools/build_data.py [--list] [--dump N]

--list prints every chunk (id, pack files, slot count); --dump N prints the slots of chunk N.
Afterwards `mvn -B -q package -DskipTests` copies the packs into target/classes/res.
"""

import glob
import importlib
import os
import sys

HERE = os.path.dirname(os.path.abspath(__file__))
ROOT = os.path.dirname(HERE)
OUT = os.path.join(ROOT, 'src', 'main', 'resources', 'res')
sys.path.insert(0, HERE)
try:
    import PIL  # noqa: F401
except ImportError:  # python3-pil of the system Python (apt-get install -y python3-pil)
    sys.path.append('/usr/lib/python3/dist-packages')

from resources import Pack, chunk_id  # noqa: E402


def modules():
    names = sorted(os.path.basename(p)[:-3] for p in glob.glob(os.path.join(HERE, 'chunks_*.py')))
    if 'chunks_common' in names:
        names.remove('chunks_common')
        names.insert(0, 'chunks_common')
    return names


def build():
    pack = Pack()
    for name in modules():
        mod = importlib.import_module(name)
        if hasattr(mod, 'define'):
            mod.define(pack)
    return pack


def main(argv):
    pack = build()
    if '--dump' in argv:
        n = int(argv[argv.index('--dump') + 1])
        for (rid, lang), c in sorted(pack.chunks.items(), key=lambda kv: str(kv[0])):
            if rid == chunk_id(n):
                print('chunk %d lang %s' % (n, lang))
                for i, v in enumerate(c.slots):
                    if v is not None:
                        print('  %3d %r' % (i, getattr(v, '__dict__', v)))
        return
    sizes = pack.write(OUT)
    if '--list' in argv:
        for name, entries in sorted(pack.files().items()):
            for c, lang in entries:
                n = c.id // 8193 if c.id % 8193 == 0 and c.id >= 0 else c.id
                print('%-11s chunk %-11s slots %d' % (name, n, len(c.slots)))
    for name in sorted(sizes):
        print('%-11s %8d bytes' % (name, sizes[name]))


if __name__ == '__main__':
    main(sys.argv[1:])
