"""Writers shared by the data generators: big-endian fields as DataInputStream reads them,
blank placeholder PNGs, and .anim files as AnimData.readAnimFile reads them."""
import os, struct, zlib

RES = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")


class Out:
    """Big-endian writer: b = signed/unsigned byte, h = short, i = int, utf = modified UTF-8."""
    def __init__(self):
        self.data = bytearray()

    def b(self, *vals):
        for v in vals:
            self.data += struct.pack(">B", v & 0xff)
        return self

    def h(self, *vals):
        for v in vals:
            self.data += struct.pack(">H", v & 0xffff)
        return self

    def i(self, *vals):
        for v in vals:
            self.data += struct.pack(">I", v & 0xffffffff)
        return self

    def utf(self, s):
        raw = s.encode("utf-8")  # no NUL or supplementary characters here, so equal to modified UTF-8
        self.h(len(raw))
        self.data += raw
        return self

    def save(self, name):
        write(name, bytes(self.data))


def write(name, data):
    path = os.path.join(RES, name.lstrip("/"))
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "wb") as f:
        f.write(data)


def png(name, w, h, rgba=(0, 0, 0, 0)):
    """A blank placeholder image of w x h, one colour (transparent unless told)."""
    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body) & 0xffffffff)
    row = b"\0" + bytes(rgba) * w
    raw = zlib.compress(row * h)
    write(name, b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 6, 0, 0, 0))
          + chunk(b"IDAT", raw) + chunk(b"IEND", b""))


def anim(name, regions, frames, sequences):
    """regions: [(x, y, w, h)]; frames: [[(flags, region, dx, dy)]]; sequences: [[(frame, ticks)]]."""
    o = Out().h(len(regions), len(frames), len(sequences))
    for r in regions:
        o.h(*r)
    for parts in frames:
        o.h(len(parts))
        for flags, region, dx, dy in parts:
            o.b(flags).h(region, dx, dy)
    for steps in sequences:
        o.h(len(steps))
        for frame, ticks in steps:
            o.h(frame).b(ticks)
    o.save(name)
