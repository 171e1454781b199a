"""Writes the three stand-in models beside this file (run with Debian's /usr/bin/python3, python3-onnx).

Made-up small models with the input and output contracts of the trained ones; every output is
computed from the image by the graph. DRAWING.md says how to draw an input that they read.
  yolo.onnx              float [1,3,320,320] RGB 0..1 -> [1,5,N] rows cx, cy, w, h, conf (0..1 of the input)
  cct_xs_v2_global.onnx  uint8 [1,64,128,3] RGB -> [1,8,37] slot scores over ALPHABET ('_' = blank slot)
  car_color.onnx         float [1,64,64,3] RGB -1..1 -> [1,14] closeness of the mean colour to each colour
"""
import os
import numpy as np
import onnx
from onnx import TensorProto, helper, numpy_helper

ALPHABET = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_"

# The block font: 5 columns x 7 rows per glyph, '#' = ink, rows top to bottom.
FONT = {
    "0": "##### #...# #..## #.#.# ##..# #...# #####",
    "1": "..#.. .##.. ..#.. ..#.. ..#.. ..#.. .###.",
    "2": ".###. #...# ....# ...#. ..#.. .#... #####",
    "3": "####. ....# ....# .###. ....# ....# ####.",
    "4": "...#. ..##. .#.#. #..#. ##### ...#. ...#.",
    "5": "##### #.... ####. ....# ....# #...# .###.",
    "6": "..##. .#... #.... ####. #...# #...# .###.",
    "7": "##### ....# ...#. ..#.. .#... .#... .#...",
    "8": ".###. #...# .#.#. ..#.. .#.#. #...# .###.",
    "9": ".###. #...# #...# .#### ....# ...#. .##..",
    "A": "..#.. .#.#. #...# #...# ##### #...# #...#",
    "B": "####. #...# #...# ####. #...# #...# ####.",
    "C": ".#### #.... #.... #.... #.... #.... .####",
    "D": "###.. #..#. #...# #...# #...# #..#. ###..",
    "E": "##### #.... #.... ####. #.... #.... #####",
    "F": "##### #.... #.... ###.. #.... #.... #....",
    "G": ".#### #.... #.... #..## #...# #...# .####",
    "H": "#...# #...# #...# ##### #...# #...# #...#",
    "I": "##### ..#.. ..#.. ..#.. ..#.. ..#.. #####",
    "J": "..### ....# ....# ....# ....# #...# .###.",
    "K": "#...# #..#. #.#.. ##... #.#.. #..#. #...#",
    "L": "#.... #.... #.... #.... #.... #.... #####",
    "M": "#...# ##.## #.#.# #.#.# #.#.# #...# #...#",
    "N": "#...# ##..# ##..# #.#.# #..## #..## #...#",
    "O": ".###. #...# #...# #...# #...# #...# .###.",
    "P": "####. #...# #...# #...# ####. #.... #....",
    "Q": ".###. #...# #...# #...# #.#.# #..#. .##.#",
    "R": "####. #...# #...# ####. #.#.. #..#. #...#",
    "S": ".#### #.... #.... .###. ....# ....# ####.",
    "T": "##### ..#.. ..#.. ..#.. ..#.. ..#.. ..#..",
    "U": "#...# #...# #...# #...# #...# #...# .###.",
    "V": "#...# #...# #...# #...# .#.#. .#.#. ..#..",
    "W": "#...# #...# #...# #.#.# #.#.# ##.## #...#",
    "X": "#...# .#.#. ..#.. ..#.. ..#.. .#.#. #...#",
    "Y": "#...# .#.#. ..#.. ..#.. ..#.. ..#.. ..#..",
    "Z": "##### ....# ...#. ..#.. .#... #.... #####",
}

# Plate layout in OCR input pixels (the crop stretched to 128 x 64, i.e. 1/128 of the plate's width and
# 1/64 of its height): 8 slots, the glyph of slot i at x = 5 + 15 i, y = 11, each font cell 2.5 wide and
# 6 high (glyph 12.5 x 42, one cell between glyphs).
SLOTS, PITCH, GX, GY, CW, CH = 8, 15, 5, 11, 2.5, 6
# The crop may be a little off the plate: the glyphs are looked for on the row of slots x = GX + a + p i
# (a in SHIFTS, p in PITCHES) that matches best, each within 1 px across and DY px up or down.
# The glyphs may also be a little shorter or taller: cell heights ROW_HEIGHTS are tried.
SHIFTS, PITCHES, DY, ROW_HEIGHTS = range(-6, 7), np.arange(14, 16.01, 0.25), 5, (5.5, 6, 6.5)
PAD_W, OCR_SCALE, INK_GAIN = 0.85, 10.0, 2.0

# Detector: plate-shaped anchors (height = width / 4, rounded) of these widths in input pixels, whose
# ring may reach PAD px past the input's edge; the best anchor of each CELL x CELL block is output.
DET_SIZE, PAD, CELL = 320, 16, 8
DET_WIDTHS = range(40, 97, 2)
# conf = product over the 4 sides of sigmoid(SIDE_K (mean inside - mean of the strip beside it - SIDE_T))
#   x sigmoid(TEX_K (mean |horizontal step| inside - TEX_T)) x sigmoid(TEX_K (PLAIN_T - the same in the strips))
SIDE_K, SIDE_T, TEX_K, TEX_T, PLAIN_T = 15.0, 0.25, 80.0, 0.0625, 0.04

# Colour model: reference colours (RGB 0..255) in label order, closeness exp(-d^2 / SIGMA2), d in 0..1 units.
COLOURS = [
    ("black", (0, 0, 0)), ("white", (255, 255, 255)), ("grey", (128, 128, 128)), ("silver", (192, 192, 192)),
    ("blue", (0, 0, 255)), ("red", (255, 0, 0)), ("green", (0, 128, 0)), ("brown", (139, 69, 19)),
    ("beige", (225, 200, 150)), ("gold", (212, 175, 55)), ("bordeaux", (128, 0, 32)), ("yellow", (255, 255, 0)),
    ("orange", (255, 140, 0)), ("violet", (148, 0, 211)),
]
SIGMA2 = 0.1


class Graph:
    """Collects nodes and constants; op() returns the name of a new node's (first) output."""

    def __init__(self):
        self.nodes, self.inits, self.consts, self.n = [], [], {}, 0

    def name(self):
        self.n += 1
        return "t%d" % self.n

    def const(self, value, dtype=np.float32):
        a = np.array(value, dtype=dtype)
        key = (a.dtype.str, a.shape, a.tobytes())
        if key not in self.consts:
            self.consts[key] = self.name()
            self.inits.append(numpy_helper.from_array(a, self.consts[key]))
        return self.consts[key]

    def op(self, op_type, *inputs, outputs=1, **attrs):
        outs = [self.name() for _ in range(outputs)]
        self.nodes.append(helper.make_node(op_type, list(inputs), outs, **attrs))
        return outs[0] if outputs == 1 else outs

    def slice(self, x, starts, ends, axes):
        i64 = np.int64
        return self.op("Slice", x, self.const(starts, i64), self.const(ends, i64), self.const(axes, i64))

    def save(self, path, inp, out, name):
        self.nodes[-1].output[0] = out[0]
        g = helper.make_graph(self.nodes, name, [inp], [out[1]], self.inits)
        model = helper.make_model(g, opset_imports=[helper.make_opsetid("", 17)], producer_name="make_models.py")
        model.ir_version = 8
        onnx.checker.check_model(model)
        onnx.save(model, path)


def detector(path):
    g, S = Graph(), DET_SIZE
    x = g.op("ReduceMean", "images", axes=[1], keepdims=1)                       # brightness [1,1,S,S]
    step = g.op("Abs", g.op("Sub", g.slice(x, [1], [S], [3]), g.slice(x, [0], [S - 1], [3])))
    step = g.op("Pad", step, g.const([0, 0, 0, 0, 0, 0, 0, 1], np.int64))      # |x[y,x+1] - x[y,x]|

    def integral(t):  # black border of PAD, then a zero row and column in front, so box sums are 4 lookups
        t = g.op("Pad", t, g.const([0, 0, PAD, PAD, 0, 0, PAD, PAD], np.int64))
        t = g.op("CumSum", g.op("CumSum", t, g.const(2, np.int64)), g.const(3, np.int64))
        return g.op("Pad", t, g.const([0, 0, 1, 1, 0, 0, 0, 0], np.int64))

    ix, istep = integral(x), integral(step)
    rows, count, T = [], 0, S + 2 * PAD
    for w in DET_WIDTHS:
        h = (w + 2) // 4
        m = h // 2                             # width of the strips around the anchor
        ny, nx = T - h - 2 * m + 1, T - w - 2 * m + 1

        looks = {}

        def box(t, y0, x0, bh, bw):  # sums over every box of size bh x bw at (y0, x0) from an anchor's corner
            def at(y, x_):
                if (t, y, x_) not in looks:
                    looks[t, y, x_] = g.slice(t, [y, x_], [y + ny, x_ + nx], [2, 3])
                return looks[t, y, x_]
            a = g.op("Sub", at(y0 + bh, x0 + bw), at(y0, x0 + bw))
            return g.op("Add", g.op("Sub", a, at(y0 + bh, x0)), at(y0, x0))

        def mean(y, x_, bh, bw):
            return g.op("Mul", box(ix, y, x_, bh, bw), g.const(1.0 / (bh * bw)))
        inner = mean(m, m, h, w)
        # the plate must stand out against each strip beside it: above, below, left, right
        sides = [g.op("Sub", inner, mean(*strip)) for strip in ((0, m, m, w), (m + h, m, m, w), (m, 0, h, m), (m, m + w, h, m))]
        # steps inside the anchor (characters) and in the ring of strips around it (the surround is plain)
        tex = g.op("Mul", box(istep, m, m, h, w - 1), g.const(1.0 / (h * w)))
        ring = g.op("Sub", box(istep, 0, 0, h + 2 * m, w + 2 * m), box(istep, m, m - 1, h, w + 1))
        ring = g.op("Mul", ring, g.const(1.0 / ((h + 2 * m) * (w + 2 * m) - h * (w + 1))))
        conf = g.op("Mul", g.op("Sigmoid", g.op("Mul", g.op("Sub", tex, g.const(TEX_T)), g.const(TEX_K))),
                    g.op("Sigmoid", g.op("Mul", g.op("Sub", g.const(PLAIN_T), ring), g.const(TEX_K))))
        for side in sides:
            conf = g.op("Mul", conf, g.op("Sigmoid", g.op("Mul", g.op("Sub", side, g.const(SIDE_T)), g.const(SIDE_K))))
        # best anchor of each cell, with its exact position
        conf, idx = g.op("MaxPool", conf, outputs=2, kernel_shape=[CELL, CELL], strides=[CELL, CELL])
        yi = g.op("Div", idx, g.const(nx, np.int64))
        xi = g.op("Sub", idx, g.op("Mul", yi, g.const(nx, np.int64)))

        def coord(i, off):
            return g.op("Add", g.op("Mul", g.op("Cast", i, to=TensorProto.FLOAT), g.const(1.0 / S)), g.const(off / S))
        shape = g.op("Shape", conf)
        wr, hr = (g.op("Expand", g.const([v / S]), shape) for v in (w, h))
        rows.append(g.op("Reshape", g.op("Concat", coord(xi, m - PAD + w / 2), coord(yi, m - PAD + h / 2), wr, hr, conf, axis=1),
                         g.const([1, 5, -1], np.int64)))
        count += (ny // CELL) * (nx // CELL)
    g.op("Concat", *rows, axis=2)
    g.save(path, helper.make_tensor_value_info("images", TensorProto.FLOAT, [1, 3, S, S]),
           ("output0", helper.make_tensor_value_info("output0", TensorProto.FLOAT, [1, 5, count])), "plate_detector")


def ocr(path):
    g = Graph()
    x = g.op("Cast", "image", to=TensorProto.FLOAT)
    gray = g.op("ReduceMean", g.op("Transpose", x, perm=[0, 3, 1, 2]), axes=[1], keepdims=1)   # [1,1,64,128]
    hi, lo = g.op("ReduceMax", gray, keepdims=1), g.op("ReduceMin", gray, keepdims=1)
    # ink: +1 towards the crop's darkest, -1 towards its brightest (0 for a crop without contrast)
    ink = g.op("Div", g.op("Sub", g.op("Add", hi, lo), g.op("Mul", gray, g.const(2.0))),
               g.op("Add", g.op("Sub", hi, lo), g.const(8.0)))
    ink = g.op("Clip", g.op("Mul", ink, g.const(INK_GAIN)), g.const(-1.0), g.const(1.0))
    # +-1 templates drawn at pixel resolution (a pixel half in a cell counts half), 1 = exact match; one set
    # for each cell height in ROW_HEIGHTS, centred on the same rows
    kh, kw, gh = int(np.ceil(7 * max(ROW_HEIGHTS))), int(np.ceil(5 * CW)), 7 * CH

    def cover(n, size, at, px):  # [n cells, px pixels]: how much of each pixel each cell covers
        lo = at + np.arange(n)[:, None] * size
        return np.clip(np.minimum(np.arange(px)[None] + 1, lo + size) - np.maximum(np.arange(px)[None], lo), 0, 1)
    glyphs = np.array([[[c == "#" for c in row] for row in FONT[ch].split()] for ch in ALPHABET[:36]]) * 2.0 - 1
    rows_in = np.array([cover(7, rh, (kh - 7 * rh) / 2, kh).T / (7 * rh * 5 * CW) for rh in ROW_HEIGHTS])   # [heights, kh, 7]
    w = g.op("MatMul", g.op("MatMul", g.const(rows_in[:, None]), g.const(glyphs)), g.const(cover(5, CW, 0, kw)))
    w = g.op("Reshape", w, g.const([-1, 1, kh, kw], np.int64))
    match = g.op("Conv", ink, w)                                                 # [1,3 x 36,19,116]
    nx, top = 64 * 2 - kw + 1, GY - (kh - gh) // 2
    match = g.op("MaxPool", g.slice(match, [top - DY], [top + DY + 1], [2]), kernel_shape=[2 * DY + 1, 3], pads=[0, 1, 0, 1])
    match = g.op("ReduceMax", g.op("Reshape", match, g.const([len(ROW_HEIGHTS), 36, nx], np.int64)), axes=[0], keepdims=0)
    slot_ink = g.op("AveragePool", g.slice(ink, [GY], [GY + gh], [2]), kernel_shape=[gh, kw])
    # the pad '_' scores high where a slot is blank (and above the glyphs where the crop has no contrast)
    pad = g.op("Add", g.op("Mul", g.op("Reshape", slot_ink, g.const([1, nx], np.int64)), g.const(-PAD_W)), g.const(0.1))
    rows = np.array([[GX + a + p * i for i in range(SLOTS)] for a in SHIFTS for p in PITCHES])
    rows = g.const(np.clip(np.round(rows), 0, nx - 1), np.int64)                   # [rows, 8] glyph x
    fit = g.op("ReduceSum", g.op("Gather", g.op("ReduceMax", match, axes=[0], keepdims=0), rows),
               g.const([1], np.int64), keepdims=0)                               # best glyphs' sum per row
    xs = g.op("Gather", rows, g.op("ArgMax", fit, keepdims=0))                     # [8] x of the best row
    scores = g.op("Concat", g.op("Gather", match, xs, axis=1), g.op("Gather", pad, xs, axis=1), axis=0)   # [37,8]
    g.op("Mul", g.op("Reshape", g.op("Transpose", scores), g.const([1, SLOTS, 37], np.int64)), g.const(OCR_SCALE))
    g.save(path, helper.make_tensor_value_info("image", TensorProto.UINT8, [1, 64, 128, 3]),
           ("output", helper.make_tensor_value_info("output", TensorProto.FLOAT, [1, SLOTS, 37])), "plate_ocr")


def colour(path):
    g = Graph()
    ref = np.array([c for _, c in COLOURS], np.float32).T / 255.0                  # [3,14]
    mean = g.op("ReduceMean", "input", axes=[1, 2], keepdims=0)                    # [1,3] in -1..1
    rgb = g.op("Mul", g.op("Add", mean, g.const(1.0)), g.const(0.5))
    # |c - r|^2 = |c|^2 - 2 c.r + |r|^2
    d2 = g.op("Add", g.op("ReduceSum", g.op("Mul", rgb, rgb), g.const([1], np.int64), keepdims=1),
              g.op("Add", g.op("MatMul", rgb, g.const(-2 * ref)), g.const((ref * ref).sum(0))))
    g.op("Exp", g.op("Mul", d2, g.const(-1.0 / SIGMA2)))
    g.save(path, helper.make_tensor_value_info("input", TensorProto.FLOAT, [1, 64, 64, 3]),
           ("output", helper.make_tensor_value_info("output", TensorProto.FLOAT, [1, 14])), "car_color")


if __name__ == "__main__":
    here = os.path.dirname(os.path.abspath(__file__))
    detector(os.path.join(here, "yolo.onnx"))
    ocr(os.path.join(here, "cct_xs_v2_global.onnx"))
    colour(os.path.join(here, "car_color.onnx"))
