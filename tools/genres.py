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


def midi(path):
    """A MIDI file of one empty track: blank music."""
    track = b"\x00\xff\x2f\x00"
    write(path, b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", len(track)) + track)


def box(x, y, w, h):
    return struct.pack(">hhhh", x, y, w, h)


def anim(path, width, height, actions, reach=0):
    """An AnimSet (.n) of one frame, the whole of image 0, and the given actions. An action is a
    list of steps (dx, dy, attack, hittable), all showing that frame. In a frame the hit box
    reaches `reach` pixels further than the body; the attack box is the body."""
    clips = struct.pack(">h", 1) + box(0, 0, width, height)
    frame = (struct.pack(">h", 1) + struct.pack(">bhbhh", 0, 0, 0, 0, 0)
             + box(-reach, -reach, width + 2 * reach, height + 2 * reach) + box(0, 0, width, height)
             + box(0, 0, width, height))
    body = struct.pack(">hh", width, height) + clips + struct.pack(">h", 1) + frame + struct.pack(">h", len(actions))
    for steps in actions:
        body += struct.pack(">h", len(steps))
        for dx, dy, attack, hittable in steps:
            body += struct.pack(">hhh??", 0, dx, dy, attack, hittable)
    write(path, body)


def still(n, frames=4):
    """n actions that stand still, hittable, for `frames` frames each."""
    return [[(0, 0, False, True)] * frames for _ in range(n)]


DARK, PANEL, UI, SPRITE = (40, 40, 52, 255), (52, 60, 96, 255), (120, 110, 80, 255), (150, 120, 90, 255)


def startup():
    """The logo, the sound question, the cover menu, help, about and settings."""
    image("/logo/biaoti.p", 200, 60, UI)
    image("/logo/soundask.p", 220, 40, UI)
    image("/logo/logo13.p", 200, 24, UI)
    image("/logo/last.p", 200, 120, PANEL)
    image("/logo/bg.p", 176, 208, DARK)
    for i in range(6):
        image("/logo/logo%d.p" % i, 30, 30, UI)
    image("/logo/logo6.p", 40, 20, UI)
    image("/logo/logo7.p", 40, 20, UI)
    midi("/logosound.mid")
    midi("/fight2.mid")
    image("/pic/cover_0.p", 240, 320, DARK)
    image("/pic/option.p", 100, 7 * 20, UI)  # the 7 cover entries, stacked
    image("/action/mainhudie.p", 20, 20, SPRITE)
    anim("/action/m_hudie.n", 20, 20, still(2))
    image("/action/bg_2.p", 240, 100, DARK)
    anim("/action/bg_2.n", 240, 100, still(1))
    image("/pic/ui_9.p", 48, 8, PANEL)  # six 8x8 panel cells
    image("/pic/back.p", 30, 16, UI)
    image("/pic/menu_music.p", 36, 14, UI)  # four 9-wide volume cells
    image("/pic/menu_music_bg.p", 36, 14, DARK)
    image("/pic/arrow_0.p", 8, 10, UI)
    image("/pic/arrow_1.p", 8, 10, UI)
    image("/pic/zwj.p", 60, 80, SPRITE)
    for i in range(16):
        image("/pic/hua%d.p" % i, 8, 8, SPRITE)


def main():
    startup()


if __name__ == "__main__":
    main()
