#!/usr/bin/env python3
"""Writes the game's data into src/main/resources in its plainest working form.

Run from the project root: python3 tools/genres.py
Art is blank: each image is one flat colour, of the size the drawing code cuts it into, stored
in the game's .p image form. Animations (.n), tables (.tbd), maps, minimaps (.sm, gzip) and
scripts (.s) hold just the frames, rows and lines the game reads.
"""
import gzip
import os
import struct
import zlib

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")


def write(path, data):
    full = os.path.join(ROOT, path.lstrip("/"))
    os.makedirs(os.path.dirname(full), exist_ok=True)
    with open(full, "wb") as f:
        f.write(data)


def png(width, height, rgba):
    """A PNG of one flat RGBA colour."""
    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body))
    row = b"\0" + bytes(rgba) * width
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(row * height)) + chunk(b"IEND", b""))


def image(path, width, height, rgba=(60, 60, 70, 255)):
    """A .p image: the PNG without its signature, IHDR header and IEND chunk, the body stored as
    its short tail followed by its 100-byte blocks from the last to the first."""
    body = png(width, height, rgba)[16:-12]
    tail = len(body) % 100
    blocks = [body[i:i + 100] for i in range(0, len(body) - tail, 100)]
    write(path, struct.pack(">I", len(body)) + body[len(body) - tail:] + b"".join(reversed(blocks)))


def main():
    image("/pic/back.p", 30, 16)


if __name__ == "__main__":
    main()
