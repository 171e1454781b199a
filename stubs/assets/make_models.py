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
DX, DY = 2, 4            # tolerated glyph shift (px) around its place
PAD_W, OCR_SCALE, INK_GAIN = 0.7, 10.0, 2.0

# Detector: plate-shaped anchors (height = width / 4, rounded) of these widths in input pixels, whose
# ring may reach PAD px past the input's edge; the best anchor of each CELL x CELL block is output.
DET_SIZE, PAD, CELL = 320, 16, 8
DET_WIDTHS = range(40, 97, 2)
RING_K, RING_T = 15.0, 0.3     # conf part 1: sigmoid(K (mean inside - mean of the brightest strip around - T))
TEX_K, TEX_T = 80.0, 0.0625    # conf part 2: sigmoid(K (mean |horizontal step| inside - T))

# Colour model: reference colours (RGB 0..255) in label order, closeness exp(-d^2 / SIGMA2), d in 0..1 units.
COLOURS = [
    ("black", (20, 20, 20)), ("white", (240, 240, 240)), ("grey", (128, 128, 128)),
    ("silver", (192, 192, 192)), ("blue", (30, 60, 200)), ("red", (200, 30, 30)),
    ("green", (30, 150, 50)), ("brown", (120, 70, 30)), ("beige", (225, 205, 160)),
    ("gold", (212, 175, 55)), ("bordeaux", (110, 15, 40)), ("yellow", (240, 220, 30)),
    ("orange", (240, 130, 20)), ("violet", (130, 50, 170)),
]
SIGMA2 = 0.1


class Graph:
    """Collects nodes and constants; op() returns the name of a new node's (first) output."""

    def __init__(self):
        self.nodes, self.inits, self.n = [], [], 0

    def name(self):
        self.n += 1
        return "t%d" % self.n

    def const(self, value, dtype=np.float32):
        t = self.name()
        self.inits.append(numpy_helper.from_array(np.array(value, dtype=dtype), t))
        return t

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

        area = float(h * w)
        inner = box(ix, m, m, h, w)
        # the plate must stand out against each of the four strips around it (above, below, left, right)
        sides = [g.op("Sub", g.op("Mul", inner, g.const(1.0 / area)), g.op("Mul", box(ix, y, x_, bh, bw), g.const(1.0 / (bh * bw))))
                 for y, x_, bh, bw in ((0, m, m, w), (m + h, m, m, w), (m, 0, h, m), (m, m + w, h, m))]
        p1 = g.op("Sigmoid", g.op("Mul", g.op("Sub", g.op("Min", *sides), g.const(RING_T)), g.const(RING_K)))
        tex = g.op("Mul", box(istep, m, m, h, w), g.const(1.0 / area))
        p2 = g.op("Sigmoid", g.op("Mul", g.op("Sub", tex, g.const(TEX_T)), g.const(TEX_K)))
        # best anchor of each cell, with its exact position
        conf, idx = g.op("MaxPool", g.op("Mul", p1, p2), outputs=2, kernel_shape=[CELL, CELL], strides=[CELL, CELL])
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
    # +-1 templates drawn at pixel resolution (a pixel half in a cell counts half), 1 = exact match
    kh, kw = 7 * CH, int(np.ceil(5 * CW))
    cover = np.clip(np.minimum(np.arange(kw)[None] + 1, (np.arange(5)[:, None] + 1) * CW)
                    - np.maximum(np.arange(kw)[None], np.arange(5)[:, None] * CW), 0, 1)   # [5 cells, kw px]
    w = np.zeros((36, 1, kh, kw), np.float32)
    for i, ch in enumerate(ALPHABET[:36]):
        cells = np.array([[c == "#" for c in row] for row in FONT[ch].split()], np.float32) * 2 - 1
        w[i, 0] = np.repeat(cells @ cover, CH, axis=0) / (kh * 5 * CW)
    match = g.op("Conv", ink, g.const(w))                                          # [1,36,23,116]
    match = g.slice(match, [GY - DY, GX - DX], [GY + DY + 1, 10 ** 6], [2, 3])
    best = g.op("MaxPool", match, kernel_shape=[2 * DY + 1, 2 * DX + 1], strides=[1, PITCH])   # [1,36,1,8]
    slot_ink = g.op("AveragePool", g.slice(ink, [GY, GX], [GY + kh, 10 ** 6], [2, 3]),
                    kernel_shape=[kh, kw], strides=[1, PITCH])                         # [1,1,1,8]
    pad = g.op("Mul", slot_ink, g.const(-PAD_W))                                   # blank slot scores high
    scores = g.op("Reshape", g.op("Concat", best, pad, axis=1), g.const([1, 37, SLOTS], np.int64))
    g.op("Mul", g.op("Transpose", scores, perm=[0, 2, 1]), g.const(OCR_SCALE))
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
