#!/usr/bin/env python3
"""Makes the stand-in server's placeholder images from the tables beside this script.

maps/<surface_cd>_<version>.png: each map drawn from the data (lines as coloured bands, a white
disc for a station, a white square for a bus stop) at the positions the server projects from
lat/lon, so a tap on a drawn station finds that station.
maps/base.png: the 8-byte PNG signature; the server sends each map without it and the app puts
its asset base.png in front again.
photos/*.png, flags/*.png: solid shapes. Run: python3 stubs/data/make_images.py
"""
import os, struct, zlib

HERE = os.path.dirname(os.path.abspath(__file__))
SIGNATURE = b"\x89PNG\r\n\x1a\n"


def table(name):
    rows, head = [], None
    for line in open(os.path.join(HERE, name), encoding="utf-8"):
        line = line.rstrip("\n")
        if not line.strip() or line.startswith("#"):
            continue
        cells = line.split("\t")
        if head is None:
            head = cells
        else:
            rows.append(dict(zip(head, cells)))
    return rows


class Image:
    def __init__(self, w, h, rgb):
        self.w, self.h = w, h
        self.px = bytearray(bytes(rgb) * (w * h))

    def rect(self, x0, y0, x1, y1, rgb):
        for y in range(max(0, y0), min(self.h, y1)):
            for x in range(max(0, x0), min(self.w, x1)):
                self.px[3 * (y * self.w + x):3 * (y * self.w + x) + 3] = bytes(rgb)

    def disc(self, cx, cy, r, rgb):
        for y in range(int(cy - r), int(cy + r) + 1):
            for x in range(int(cx - r), int(cx + r) + 1):
                if (x - cx) ** 2 + (y - cy) ** 2 <= r * r and 0 <= x < self.w and 0 <= y < self.h:
                    self.px[3 * (y * self.w + x):3 * (y * self.w + x) + 3] = bytes(rgb)

    def band(self, x0, y0, x1, y1, r, rgb):
        steps = int(max(abs(x1 - x0), abs(y1 - y0))) + 1
        for i in range(steps + 1):
            self.disc(x0 + (x1 - x0) * i / steps, y0 + (y1 - y0) * i / steps, r, rgb)

    def png(self):
        raw = b"".join(b"\0" + bytes(self.px[3 * y * self.w:3 * (y + 1) * self.w]) for y in range(self.h))

        def chunk(kind, data):
            return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
        return (SIGNATURE + chunk(b"IHDR", struct.pack(">IIBBBBB", self.w, self.h, 8, 2, 0, 0, 0))
                + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b""))


def hexrgb(s):
    return tuple(int(s[i:i + 2], 16) for i in (0, 2, 4))


def project(surface, lat, lon):
    x = (lon - float(surface["lon_w"])) / (float(surface["lon_e"]) - float(surface["lon_w"])) * int(surface["width"])
    y = (float(surface["lat_n"]) - lat) / (float(surface["lat_n"]) - float(surface["lat_s"])) * int(surface["height"])
    return round(x), round(y)


def save(path, image):
    with open(os.path.join(HERE, path), "wb") as f:
        f.write(image.png())


def main():
    stations = {s["station_cd"]: s for s in table("stations.tsv")}
    lines = table("lines.tsv")
    stops = table("stops.tsv")
    with open(os.path.join(HERE, "maps", "base.png"), "wb") as f:
        f.write(SIGNATURE)
    for surface in table("surfaces.tsv"):
        w, h = int(surface["width"]), int(surface["height"])
        img = Image(w, h, (245, 243, 235))
        img.rect(0, 0, w, 6, (120, 120, 120))
        img.rect(0, h - 6, w, h, (120, 120, 120))
        for line in lines:
            if line["country_cd"] != surface["country_cd"]:
                continue
            pts = [project(surface, float(stations[s["station_cd"]]["lat"]), float(stations[s["station_cd"]]["lon"]))
                   for s in stops if s["line_cd"] == line["line_cd"]]
            for (x0, y0), (x1, y1) in zip(pts, pts[1:]):
                img.band(x0, y0, x1, y1, 5 if line["kind"] == "20" else 8, hexrgb(line["color"]))
        for st in stations.values():
            if st["country_cd"] != surface["country_cd"]:
                continue
            x, y = project(surface, float(st["lat"]), float(st["lon"]))
            if st["kind"] == "20":
                img.rect(x - 9, y - 9, x + 10, y + 10, (40, 40, 40))
                img.rect(x - 6, y - 6, x + 7, y + 7, (255, 255, 255))
            else:
                img.disc(x, y, 13, (40, 40, 40))
                img.disc(x, y, 9, (255, 255, 255))
        save(os.path.join("maps", "%s_%s.%s" % (surface["surface_cd"], surface["version"], surface["file_ext"])), img)
    colours = [(144, 202, 249), (255, 204, 128), (165, 214, 167), (206, 147, 216), (128, 203, 196)]
    for i, photo in enumerate(table("photos.tsv")):
        img = Image(320, 240, colours[i % len(colours)])
        img.rect(0, 170, 320, 240, (96, 125, 139))
        img.disc(240, 70, 36, (255, 245, 157))
        img.rect(40 + 30 * i, 100, 120 + 30 * i, 170, (69, 90, 100))
        save(os.path.join("photos", photo["file"]), img)
    jp = Image(60, 40, (255, 255, 255))
    jp.disc(30, 20, 12, (188, 0, 45))
    save(os.path.join("flags", "JP.png"), jp)
    fr = Image(60, 40, (255, 255, 255))
    fr.rect(0, 0, 20, 40, (0, 35, 149))
    fr.rect(40, 0, 60, 40, (237, 41, 57))
    save(os.path.join("flags", "FR.png"), fr)


if __name__ == "__main__":
    main()
