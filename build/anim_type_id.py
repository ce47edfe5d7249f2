#!/usr/bin/env python3
"""Moves the app's anim resources to type id 0x01 in an aapt-built resource package.

The committed R.java holds anim ids 0x7f01xxxx, but Debian's aapt keeps type 0x01 for attr and
refuses public ids there. res/values/public.xml therefore gives the anims type 0x02 with R.java's
entry numbers, and this step swaps the two types' ids and names (the app defines no attr), so each
anim answers at the id R.java holds. Usage: anim_type_id.py PACKAGE.ap_
"""
import struct, sys, zipfile

RES_TABLE_PACKAGE, RES_TABLE_TYPE, RES_TABLE_TYPE_SPEC = 0x0200, 0x0201, 0x0202


def rename_type(data, pool, index, name):
    """Writes name over the type name at index of the pool; both names are four letters."""
    _, header_size, _, _, _, flags, strings_start, _ = struct.unpack_from('<HHIIIIII', data, pool)
    off = pool + strings_start + struct.unpack_from('<I', data, pool + header_size + 4 * index)[0] + 2
    encoded = name.encode('utf-8' if flags & 0x100 else 'utf-16-le')
    data[off:off + len(encoded)] = encoded


def fix(arsc):
    data = bytearray(arsc)
    pos = struct.unpack_from('<H', data, 2)[0]
    while pos < len(data):
        ctype, header_size, size = struct.unpack_from('<HHI', data, pos)
        if ctype == RES_TABLE_PACKAGE:
            pool = pos + struct.unpack_from('<I', data, pos + 268)[0]
            rename_type(data, pool, 0, 'anim')
            rename_type(data, pool, 1, 'attr')
            inner = pos + header_size
            while inner < pos + size:
                itype, _, isize = struct.unpack_from('<HHI', data, inner)
                if itype in (RES_TABLE_TYPE, RES_TABLE_TYPE_SPEC) and data[inner + 8] in (1, 2):
                    data[inner + 8] = 3 - data[inner + 8]
                inner += isize
        pos += size
    return bytes(data)


def main(path):
    with zipfile.ZipFile(path) as z:
        entries = [(info, z.read(info.filename)) for info in z.infolist()]
    with zipfile.ZipFile(path, 'w') as z:
        for info, body in entries:
            z.writestr(info, fix(body) if info.filename == 'resources.arsc' else body)


if __name__ == '__main__':
    main(sys.argv[1])
