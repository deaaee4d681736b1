"""Chunk 4 (id 32772): the sound table (AudioManager.track / play).

Slot 2k is the Integer sound id, slot 2k+1 the sound (MediaPlayer kind 3, Sound kind 1 = WAV).
Ids the code plays: -32 and -88, the effects GameLogic.keyRoll plays (audioManager().play) when
the dice are stopped.  The sounds are short generated tones (16-bit mono PCM WAV, 8 kHz).
"""

import io
import math
import struct
import wave

from resources import *

RATE = 8000


def tone(freqs, ms=160, volume=0.4):
    """WAV bytes: the frequencies one after the other, ms each, with a short fade in/out."""
    frames = bytearray()
    n = RATE * ms // 1000
    fade = max(1, n // 8)
    for f in freqs:
        for i in range(n):
            env = min(1.0, i / fade, (n - 1 - i) / fade)
            v = int(32767 * volume * env * math.sin(2 * math.pi * f * i / RATE))
            frames += struct.pack('<h', v)
    out = io.BytesIO()
    w = wave.open(out, 'wb')
    w.setnchannels(1)
    w.setsampwidth(2)
    w.setframerate(RATE)
    w.writeframes(bytes(frames))
    w.close()
    return out.getvalue()


SOUNDS = [
    (-32, tone([660])),            # dice stopped
    (-88, tone([660, 880])),       # dice stopped, level placed
]


def define(pack):
    slots = []
    for sid, data in SOUNDS:
        slots += [Int(sid), Sound(data, kind=1)]
    pack.chunk(4, slots)
